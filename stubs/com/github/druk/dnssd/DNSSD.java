package com.github.druk.dnssd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the dnssd library's DNSSD, the Java face of an mDNS daemon (the library ships
 * the daemon as native code, which is not available here). This stand-in has no daemon to ask
 * and sends nothing on the network: a browse runs, and is stopped, but finds no speaker; a
 * resolve or a query of a name reports that it failed. Running operations are kept until they
 * are stopped.
 */
public abstract class DNSSD {

    /** The DNS-SD code for a name that no responder answered. */
    public static final int NO_SUCH_NAME = -65538;

    private final Context context;
    private final List<DNSSDService> running = new ArrayList<DNSSDService>();

    protected DNSSD(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    /** Starts browsing for services of the type, such as "_linkplay._tcp". */
    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        if (regType == null || listener == null) {
            throw new DNSSDException(-65540, "bad param");
        }
        return start();
    }

    public DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                ResolveListener listener) throws DNSSDException {
        DNSSDService service = start();
        listener.operationFailed(service, NO_SUCH_NAME);
        return service;
    }

    public DNSSDService queryRecord(int flags, int ifIndex, String serviceName, int rrtype, int rrclass,
                                    QueryListener listener) throws DNSSDException {
        DNSSDService service = start();
        listener.operationFailed(service, NO_SUCH_NAME);
        return service;
    }

    /**
     * Asks the daemon to check that a record is still valid. No record is cached here, as no
     * daemon answers, so there is none to check.
     */
    public void reconfirmRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata) {
        // Nothing is cached, so nothing can be stale.
    }

    private DNSSDService start() {
        DNSSDService service = new DNSSDService() {
            @Override
            public void stop() {
                synchronized (running) {
                    running.remove(this);
                }
            }
        };
        synchronized (running) {
            running.add(service);
        }
        return service;
    }
}
