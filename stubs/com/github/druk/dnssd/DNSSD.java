package com.github.druk.dnssd;

import android.content.Context;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Stand-in for the dnssd library's DNSSD, the Java face of an mDNS daemon (the library ships the
 * daemon as native code, which is not available here). It hands the work on to jmdns, run on the
 * loopback interface (127.0.0.1): a browse reports each service of the type that appears or goes
 * away, a resolve gives its host, port and TXT record, and an address query (type A, class IN) of a
 * host name gives the IPv4 address that the host's resolve brought. Running operations are kept
 * until they are stopped; stopping a browse closes jmdns.
 */
public abstract class DNSSD {

    /** The DNS-SD code for a name that no responder answered. */
    public static final int NO_SUCH_NAME = -65538;

    /** How long a resolve waits for an answer, in milliseconds. */
    private static final long RESOLVE_TIMEOUT = 3000;

    private final Context context;
    private final List<DNSSDService> running = new ArrayList<DNSSDService>();
    /** IPv4 addresses of the host names that resolves answered. */
    private final Map<String, byte[]> addresses = new ConcurrentHashMap<String, byte[]>();
    private JmDNS jmdns;

    protected DNSSD(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    /** Starts browsing for services of the type, such as "_linkplay._tcp". */
    public DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException {
        if (regType == null || listener == null) {
            throw new DNSSDException(-65540, "bad param");
        }
        final String type = regType.endsWith(".") ? regType + "local." : regType + ".local.";
        final JmDNS mdns = jmdns();
        final ServiceListener[] browser = new ServiceListener[1];
        final DNSSDService service = start(new Runnable() {
            @Override
            public void run() {
                mdns.removeServiceListener(type, browser[0]);
                close();
            }
        });
        browser[0] = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                listener.serviceFound(service, 0, 0, event.getName(), typeOf(event), "local.");
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.serviceLost(service, 0, 0, event.getName(), typeOf(event), "local.");
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                // A browse reports only what appears and goes; resolve() asks for the rest.
            }
        };
        mdns.addServiceListener(type, browser[0]);
        return service;
    }

    /** The type without its domain, as the daemon reports it: "_linkplay._tcp.". */
    private static String typeOf(ServiceEvent event) {
        return event.getType().substring(0, event.getType().length() - "local.".length());
    }

    public DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType,
                                final String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS mdns = jmdns();
        final DNSSDService service = start(null);
        new Thread("dnssd-resolve") {
            @Override
            public void run() {
                ServiceInfo info = mdns.getServiceInfo(regType + domain, serviceName, RESOLVE_TIMEOUT);
                if (info == null || info.getInet4Addresses().length == 0) {
                    listener.operationFailed(service, NO_SUCH_NAME);
                    return;
                }
                addresses.put(info.getServer(), info.getInet4Addresses()[0].getAddress());
                Map<String, String> txt = new HashMap<String, String>();
                for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); ) {
                    String name = names.nextElement();
                    txt.put(name, info.getPropertyString(name));
                }
                listener.serviceResolved(service, 0, ifIndex, info.getQualifiedName(), info.getServer(),
                        info.getPort(), txt);
            }
        }.start();
        return service;
    }

    public DNSSDService queryRecord(int flags, int ifIndex, String serviceName, int rrtype, int rrclass,
                                    QueryListener listener) throws DNSSDException {
        DNSSDService service = start(null);
        byte[] address = addresses.get(serviceName);
        if (rrtype == 1 && rrclass == 1 && address != null) {
            listener.queryAnswered(service, 0, ifIndex, serviceName, rrtype, rrclass, address, 120);
        } else {
            listener.operationFailed(service, NO_SUCH_NAME);
        }
        return service;
    }

    /**
     * Asks the daemon to check that a record is still valid: the address is forgotten, so that the
     * next query needs a new resolve.
     */
    public void reconfirmRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata) {
        addresses.remove(fullName);
    }

    private synchronized JmDNS jmdns() throws DNSSDException {
        if (jmdns == null) {
            try {
                InetAddress loopback = Inet4Address.getByName("127.0.0.1");
                jmdns = JmDNS.create(loopback, "phone");
            } catch (IOException e) {
                throw new DNSSDException(DNSSDException.SERVICENOTRUNNING, e.toString());
            }
        }
        return jmdns;
    }

    private synchronized void close() {
        try {
            if (jmdns != null) {
                jmdns.close();
            }
        } catch (IOException e) {
            // Closing only ends this side's own queries.
        }
        jmdns = null;
    }

    private DNSSDService start(final Runnable onStop) {
        DNSSDService service = new DNSSDService() {
            @Override
            public void stop() {
                if (onStop != null) {
                    onStop.run();
                }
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
