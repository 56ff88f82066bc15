/*
 * Sends the speaker's RenderingControl actions through UpnpActionRunner.run, each with InstanceID
 * 0 first from instanceInputs and its own inputs after it as text. Volume and mute address the
 * Master channel, while setChannel uses the Channel input for the channel number itself.
 */
package com.galsaza.service.upnp.renderingcontrol;

import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.meta.Device;

import java.util.Map;

/**
 * The speaker's RenderingControl actions: volume, mute, channel, group mode and its control
 * information.
 */
public class RenderingControlActions {

    private static void run(Device device, String action, Map<String, Object> inputs, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.renderingControl(device), action, inputs, callback);
    }

    /**
     * The volume is sent as decimal text without a range check, e.g. 35 becomes DesiredVolume
     * "35", and the limits are left to the speaker.
     */
    public static void setVolume(long volume, Device device, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("Channel", "Master");
        inputs.put("DesiredVolume", String.valueOf(volume));
        run(device, "SetVolume", inputs, callback);
    }

    public static void setMute(boolean mute, Device device, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("Channel", "Master");
        // Mute is sent as "1" or "0", not as true or false.
        inputs.put("DesiredMute", mute ? "1" : "0");
        run(device, "SetMute", inputs, callback);
    }

    /** Sets the speaker's output channel (0 stereo, 1 left, 2 right). */
    public static void setChannel(int channel, Device device, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        // Here Channel carries the chosen number, e.g. 1 becomes "1", instead of the Master name
        // used by setVolume and setMute.
        inputs.put("Channel", String.valueOf(channel));
        run(device, "SetChannel", inputs, callback);
    }

    /** Reads the speaker's control information (name, slaves, channel, volume, ...). */
    public static void queryDevice(Device device, ServiceCallback callback) {
        // The outputs arrive from the runner as a map from name to text.
        run(device, "GetControlDeviceInfo", UpnpActionRunner.instanceInputs(), callback);
    }

    public static void setDeviceGroupMode(Device device, int mode, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        // The mode number is sent as decimal text without checks.
        inputs.put("Mode", String.valueOf(mode));
        run(device, "SetDeviceMode", inputs, callback);
    }
}
