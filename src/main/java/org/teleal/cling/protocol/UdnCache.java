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
public class UdnCache {

    private static final UdnCache INSTANCE = new UdnCache();

    private final Map<String, UdnInfo> entries = new HashMap<>();

    public static UdnCache getInstance() {
        return INSTANCE;
    }

    /**
     * Records (or replaces) the entry of a device the registry added.
     */
    public synchronized void add(RemoteDevice device) {
        RemoteDeviceIdentity identity = device.getIdentity();
        String local = identity.getDiscoveredOnLocalAddress() == null
                ? "" : identity.getDiscoveredOnLocalAddress().getHostAddress();
        entries.put(identity.getUdn().toString(),
                new UdnInfo("", String.valueOf(identity.getDescriptorURL()), local));
    }

    /** The entry of the UDN, or null. */
    public synchronized UdnInfo get(String udn) {
        return entries.get(udn);
    }

    /** Forgets the UDN. */
    public synchronized void remove(String udn) {
        entries.remove(udn);
    }

    /**
     * The local address the device was discovered on, or "" when the UDN has no entry.
     */
    public synchronized String getLocalAddress(String udn) {
        UdnInfo entry = entries.get(udn);
        return entry == null ? "" : entry.localAddress;
    }

    /** Whether the UDN has an entry. */
    public synchronized boolean contains(String udn) {
        return entries.containsKey(udn);
    }

    /** Whether a cached device's description URL names the given IP as its host. */
    public synchronized boolean containsHost(String ip) {
        for (UdnInfo entry : entries.values()) {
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
    public static class UdnInfo {
        private final String security;
        private final String location;
        private final String localAddress;

        public UdnInfo(String security, String location, String localAddress) {
            this.security = security;
            this.location = location;
            this.localAddress = localAddress;
        }

        /** The security mode used for the device's HTTP API ("" for the default). */
        public String getSecurity() {
            return security;
        }

        /** The description URL, which holds the device's IP. */
        public String getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return "a{security=" + security + ", location=" + location + ", localAddress=" + localAddress + "}";
        }
    }
}
