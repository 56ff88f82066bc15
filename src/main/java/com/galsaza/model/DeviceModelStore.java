package com.galsaza.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.jupnp.model.meta.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton store of the UPnP devices the registry found: the media renderers (the speakers),
 * keyed by their UDN text as DeviceItem.uuid holds it, and the media servers in the order found.
 */
public class DeviceModelStore {
    private static final DeviceModelStore instance = new DeviceModelStore();

    private Context context;
    private final Map<String, Device> renderers = new LinkedHashMap<String, Device>();
    private final List<Device> servers = new ArrayList<Device>();

    private DeviceModelStore() {
    }

    public static DeviceModelStore getInstance() {
        return instance;
    }

    /**
     * Keeps the application context for the adapters built later.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static String uuidOf(Device device) {
        return device.getIdentity().getUdn().toString();
    }

    public synchronized void addMediaRenderer(Device device) {
        renderers.put(uuidOf(device), device);
    }

    /**
     * A server found again replaces its older entry.
     */
    public synchronized void addMediaServer(Device device) {
        removeMediaServer(device);
        servers.add(device);
    }

    public synchronized void removeMediaServer(Device device) {
        String uuid = uuidOf(device);
        for (int i = servers.size() - 1; i >= 0; i--) {
            if (uuidOf(servers.get(i)).equals(uuid)) {
                servers.remove(i);
            }
        }
    }

    /**
     * The renderer with this uuid, or null.
     */
    public synchronized Device getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        return renderers.get(uuid);
    }

    /**
     * The renderer or, failing that, the media server with this uuid; null when neither is known.
     */
    public synchronized Device findDevice(String uuid) {
        Device device = getDevice(uuid);
        if (device != null || uuid == null) {
            return device;
        }
        for (Device d : servers) {
            if (uuidOf(d).equals(uuid)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Forgets the device with this uuid, renderer or server.
     */
    public synchronized void removeDevice(String uuid) {
        if (uuid == null) {
            return;
        }
        renderers.remove(uuid);
        for (int i = servers.size() - 1; i >= 0; i--) {
            if (uuidOf(servers.get(i)).equals(uuid)) {
                servers.remove(i);
            }
        }
    }

    /**
     * The number of media servers known.
     */
    public synchronized int getDeviceCount() {
        return servers.size();
    }

    /**
     * A new adapter over a copy of the media servers known now.
     */
    public synchronized ArrayAdapter<Device> getAdapter() {
        return new ArrayAdapter<Device>(context, android.R.layout.simple_list_item_1, new ArrayList<Device>(servers));
    }

    /**
     * Forgets the renderers.
     */
    public synchronized void clearCurrent() {
        renderers.clear();
    }

    /**
     * Forgets the media servers.
     */
    public synchronized void clearCache() {
        servers.clear();
    }
}
