/*
 * Sends the speaker's setting actions through its RenderingControl service by way of
 * UpnpActionRunner.run, and every input map starts with InstanceID 0 from instanceInputs. setAlarm
 * flattens an AlarmInfo into the SetAlarmQueue inputs, whose names and enum texts match what
 * AVTransportActions.parseAlarms reads back.
 */
package com.galsaza.service.upnp.renderingcontrol;

import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.meta.Device;
import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

import java.util.Map;

/**
 * The speaker's settings through RenderingControl: read them, set properties, set an alarm.
 */
public class DeviceSettingActions {

    private static void run(Device device, String action, Map<String, Object> inputs, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.renderingControl(device), action, inputs, callback);
    }

    public static void getSettings(Device device, ServiceCallback callback) {
        run(device, "GetDeviceSetting", UpnpActionRunner.instanceInputs(), callback);
    }

    /** Sets the properties given as one text (as the speaker takes them). */
    public static void setDeviceProperty(Device device, String properties, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("Property", properties);
        run(device, "SetDeviceProperty", inputs, callback);
    }

    public static void setAlarm(Device device, AlarmInfo alarm, ServiceCallback callback) {
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("AlarmName", alarm.getName());
        // Enum fields go as their constant names, or as empty text when unset; an unset Enable
        // reads back from parseAlarms as null again, and Once or PlayKeyMap come back the same
        // way.
        inputs.put("Enable", alarm.getEnable() == null ? "" : alarm.getEnable().name());
        inputs.put("Trigger", alarm.getTrigger() == null ? "" : alarm.getTrigger().name());
        inputs.put("Operation", alarm.getMethod() == null ? "" : alarm.getMethod().name());
        inputs.put("Date", alarm.getDaysSpecial());
        inputs.put("Time", alarm.getUTCTime());
        inputs.put("Context", alarm.getContext());
        // Volume goes as the value getVolume returns and is not turned into text here.
        inputs.put("Volume", alarm.getVolume());
        run(device, "SetAlarmQueue", inputs, callback);
    }
}
