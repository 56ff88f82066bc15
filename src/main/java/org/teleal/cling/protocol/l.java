package org.teleal.cling.protocol;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the speakers seen on the network, keyed by UDN ("uuid:..."). The UPnP service adds an
 * entry for every remote device its registry adds; the device list removes it when the speaker
 * goes offline. Only devices with an entry are polled and torn down.
 */
public class l {

    private static final l INSTANCE = new l();

    private final Map<String, a> entries = new HashMap<>();

    public static l a() {
        return INSTANCE;
    }

    /**
     * Records (or replaces) the entry of a device the registry added.
     */
    public synchronized void a(RemoteDevice device) {
        RemoteDeviceIdentity identity = device.getIdentity();
        String local = identity.getDiscoveredOnLocalAddress() == null
                ? "" : identity.getDiscoveredOnLocalAddress().getHostAddress();
        entries.put(identity.getUdn().toString(),
                new a("", String.valueOf(identity.getDescriptorURL()), local));
    }

    /** The entry of the UDN, or null. */
    public synchronized a a(String udn) {
        return entries.get(udn);
    }

    /** Forgets the UDN. */
    public synchronized void b(String udn) {
        entries.remove(udn);
    }

    /**
     * The local address the device was discovered on, or "" when the UDN has no entry.
     */
    public synchronized String c(String udn) {
        a entry = entries.get(udn);
        return entry == null ? "" : entry.localAddress;
    }

    /** Whether the UDN has an entry. */
    public synchronized boolean e(String udn) {
        return entries.containsKey(udn);
    }

    /** Whether a cached device's description URL names the given IP as its host. */
    public synchronized boolean f(String ip) {
        for (a entry : entries.values()) {
            if (ip.equals(java.net.URI.create(entry.location).getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One cached device: its security mode, its description URL and the local address it was
     * discovered on.
     */
    public static class a {
        private final String security;
        private final String location;
        private final String localAddress;

        public a(String security, String location, String localAddress) {
            this.security = security;
            this.location = location;
            this.localAddress = localAddress;
        }

        /** The security mode used for the device's HTTP API ("" for the default). */
        public String a() {
            return security;
        }

        /** The description URL, which holds the device's IP. */
        public String d() {
            return location;
        }

        @Override
        public String toString() {
            return "a{security=" + security + ", location=" + location + ", localAddress=" + localAddress + "}";
        }
    }
}
