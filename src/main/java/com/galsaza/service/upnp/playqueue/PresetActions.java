package com.galsaza.service.upnp.playqueue;

import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.meta.Device;

/**
 * The speaker's preset keys through its PlayQueue service: read and write the key mapping (its
 * XML travels as QueueContext), and store the playing Spotify content on a key.
 */
public class PresetActions {

    public static void getKeyMapping(Device device, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.playQueue(device), "GetKeyMapping", null, callback);
    }

    public static void setKeyMapping(String keyMappingXml, Device device, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.playQueue(device), "SetKeyMapping",
                UpnpActionRunner.inputs("QueueContext", keyMappingXml), callback);
    }

    public static void setSpotifyPreset(Device device, int keyIndex, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.playQueue(device), "SetSpotifyPreset",
                UpnpActionRunner.inputs("KeyIndex", String.valueOf(keyIndex)), callback);
    }
}
