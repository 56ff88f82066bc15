package com.galsaza.service.upnp.avtransport;

import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.meta.Device;

import java.util.Map;

/**
 * The speaker's AVTransport actions: transport control, seeking, track and media information,
 * and the alarm list that the speaker keeps with it.
 */
public class AVTransportActions {

    private static void run(Device device, String action, Map<String, Object> inputs, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.avTransport(device), action, inputs, callback);
    }

    private static void run(Device device, String action, ServiceCallback callback) {
        run(device, action, UpnpActionRunner.instanceInputs(), callback);
    }

    public static void play(Device device, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("Speed", "1");
        run(device, "Play", inputs, callback);
    }

    public static void stop(Device device, ServiceCallback callback) {
        run(device, "Stop", callback);
    }

    public static void pause(Device device, ServiceCallback callback) {
        run(device, "Pause", callback);
    }

    public static void next(Device device, ServiceCallback callback) {
        run(device, "Next", callback);
    }

    public static void previous(Device device, ServiceCallback callback) {
        run(device, "Previous", callback);
    }

    public static void seekForward(Device device, ServiceCallback callback) {
        run(device, "SeekForward", callback);
    }

    public static void seekBackward(Device device, ServiceCallback callback) {
        run(device, "SeekBackward", callback);
    }

    /** Seeks to target, a relative time "H:MM:SS". */
    public static void seek(String target, Device device, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("Unit", "REL_TIME");
        inputs.put("Target", target);
        run(device, "Seek", inputs, callback);
    }

    public static void getInfoEx(Device device, ServiceCallback callback) {
        run(device, "GetInfoEx", callback);
    }

    public static void getMediaInfo(Device device, ServiceCallback callback) {
        run(device, "GetMediaInfo", callback);
    }

    public static void getAlarms(Device device, ServiceCallback callback) {
        run(device, "GetAlarmQueue", callback);
    }

    public static void setAlarmSetting(Device device, String id, String day, String repeat, String time, String on,
                                       ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("AlarmID", id);
        inputs.put("Day", day);
        inputs.put("Repeat", repeat);
        inputs.put("Time", time);
        inputs.put("Enable", on);
        run(device, "SetAlarmSetting", inputs, callback);
    }
}
