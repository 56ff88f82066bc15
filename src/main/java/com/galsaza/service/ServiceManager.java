package com.galsaza.service;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link DlnaServiceProvider} of each known speaker, by the speaker's UUID.
 */
public class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();

    private final ConcurrentHashMap<String, DlnaServiceProvider> providers = new ConcurrentHashMap<>();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    /** The speaker's provider, null when there is none or uuid is null. */
    public DlnaServiceProvider getProvider(String uuid) {
        return uuid == null ? null : providers.get(uuid);
    }

    public DlnaServiceProvider getService(String uuid) {
        return getProvider(uuid);
    }

    public DlnaServiceProvider getServiceByUuid(String uuid) {
        return getProvider(uuid);
    }

    public DlnaServiceProvider getServiceProvider(String uuid) {
        return getProvider(uuid);
    }

    public DlnaServiceProvider findService(String uuid) {
        return getProvider(uuid);
    }

    /** Keeps the provider for the speaker, in place of any earlier one. */
    public void putProvider(String uuid, DlnaServiceProvider provider) {
        if (uuid != null && provider != null) {
            providers.put(uuid, provider);
        }
    }

    public void addProvider(String uuid, DlnaServiceProvider provider) {
        putProvider(uuid, provider);
    }

    /** Forgets the speaker's provider and stops its polling and pass-through connection. */
    public void removeProvider(String uuid) {
        DlnaServiceProvider provider = uuid == null ? null : providers.remove(uuid);
        if (provider != null) {
            provider.release();
        }
    }

    public void removeService(String uuid) {
        removeProvider(uuid);
    }

    public void removeServices(String uuid) {
        removeProvider(uuid);
    }

    /** Forgets every provider. */
    public void clearServices() {
        for (String uuid : providers.keySet()) {
            removeProvider(uuid);
        }
    }
}
