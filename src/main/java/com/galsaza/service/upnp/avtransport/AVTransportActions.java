/*
 * Wraps the speaker's AVTransport actions so that callers pass only a Device and a
 * ServiceCallback. Most methods go through the private run overloads to UpnpActionRunner.run,
 * which finds the AVTransport service, sends the inputs and reports the outputs as text or the
 * failure to the callback. Every input map starts with InstanceID 0 from instanceInputs, and
 * action-specific inputs are added after it. The alarm list is fetched with GetAlarmQueue and its
 * AlarmContext XML is parsed here into AlarmInfo objects, while getAlarms executes a
 * GetPDADeviceInfo callback directly on the control point.
 */
package com.galsaza.service.upnp.avtransport;

import com.galsaza.app.WAApplication;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.teleal.cling.support.avtransport.callback.GetPDADeviceInfo;
import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The speaker's AVTransport actions: transport control, seeking, track and media information,
 * the alarm list that the speaker keeps with it, and its device info for the IoT cloud.
 */
public class AVTransportActions {

    /**
     * A null device, or one without AVTransport, gives a null service, which UpnpActionRunner.run
     * reports to the callback as a failure instead of throwing.
     */
    private static void run(Device device, String action, Map<String, Object> inputs, ServiceCallback callback) {
        UpnpActionRunner.run(UpnpActionRunner.avTransport(device), action, inputs, callback);
    }

    /**
     * For actions whose only input is InstanceID 0.
     */
    private static void run(Device device, String action, ServiceCallback callback) {
        run(device, action, UpnpActionRunner.instanceInputs(), callback);
    }

    public static void play(Device device, ServiceCallback callback) {
        // Play needs a Speed besides InstanceID, and "1" is the UPnP value for normal speed.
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
        // REL_TIME makes the speaker read Target as an offset into the current track, e.g.
        // "0:01:30" for ninety seconds in.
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

    /**
     * The speaker's device info for the IoT cloud, read with the GetPDADeviceInfo callback (its
     * AVTransport action of that name): the callback gets the outputs "GetDeviceInfo" (its endpoints,
     * as JSON), "UUID" and "MacAddress" as ActionArgumentValues, as DeviceRegistrar reads them.
     */
    public static void getAlarms(Device device, final ServiceCallback callback) {
        // This call bypasses UpnpActionRunner, so any exception thrown while setting it up, such
        // as one from a missing application instance or UPnP service, is caught below and passed
        // to onFailure.
        try {
            WAApplication.instance.upnpService.getControlPoint().execute(new GetPDADeviceInfo(UpnpActionRunner.avTransport(device)) {
                @Override
                public void success(ActionInvocation invocation) {
                    // The invocation's output map goes to the callback as is; unlike
                    // UpnpActionRunner.run, its values are not turned into text.
                    callback.onSuccess(invocation.getOutputMap());
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    callback.onFailure(new Exception(defaultMsg));
                }
            });
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /** The speaker's alarms: the callback gets "AlarmContext" as a list of AlarmInfo. */
    public static void requestAlarmList(Device device, final ServiceCallback callback) {
        run(device, "GetAlarmQueue", new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                // The outputs are copied so that AlarmContext can be replaced by the parsed list,
                // while every other output passes through unchanged.
                Map<String, Object> outputs = new HashMap<>(map);
                // When AlarmContext is absent, parseAlarms gets null and returns an empty list, so
                // this key always holds a List.
                outputs.put("AlarmContext", parseAlarms((String) map.get("AlarmContext")));
                callback.onSuccess(outputs);
            }

            @Override
            public void onFailure(Throwable error) {
                // Errors, including the runner's failure for a missing service or action, are
                // forwarded untouched.
                callback.onFailure(error);
            }
        });
    }

    /**
     * The alarms of an AlarmContext XML: each element holding an AlarmName, with the fields that
     * SetAlarmQueue sends (Enable, Trigger, Operation, Date, Time, Context, Volume).
     */
    static List<AlarmInfo> parseAlarms(String xml) {
        List<AlarmInfo> alarms = new ArrayList<>();
        try {
            // getElementsByTagName searches the whole document, so each AlarmName at any depth
            // marks one alarm, and its parent element is read as that alarm's record.
            NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getElementsByTagName("AlarmName");
            for (int i = 0; i < names.getLength(); i++) {
                Element e = (Element) names.item(i).getParentNode();
                AlarmInfo alarm = new AlarmInfo();
                alarm.setName(text(e, "AlarmName"));
                // Only the exact text Enable turns the alarm on; anything else, including a
                // missing field, leaves it null, which setAlarm sends back as empty text.
                alarm.setEnable("Enable".equals(text(e, "Enable")) ? AlarmInfo.AlarmEnable.Enable : null);
                // Only Once is recognised, and any other or missing trigger becomes EveryDay; in
                // the same way, any operation other than PlayKeyMap becomes PlayQueue.
                alarm.setTrigger("Once".equals(text(e, "Trigger")) ? AlarmInfo.AlarmTrigger.Once : AlarmInfo.AlarmTrigger.EveryDay);
                alarm.setMethod("PlayKeyMap".equals(text(e, "Operation")) ? AlarmInfo.AlarmMethod.PlayKeyMap : AlarmInfo.AlarmMethod.PlayQueue);
                alarm.setDaysSpecial(text(e, "Date"));
                alarm.setUTCTime(text(e, "Time"));
                alarm.setContext(text(e, "Context"));
                // Volume is set only when it is all digits: "40" becomes 40, while "" or "-5"
                // leaves it unset.
                if (text(e, "Volume").matches("\\d+")) {
                    alarm.setVolume(Integer.parseInt(text(e, "Volume")));
                }
                alarms.add(alarm);
            }
        } catch (Exception e) {
            // A parse failure, including one from null xml, returns the alarms built before it, so
            // malformed input gives a partial or empty list and never an exception.
            return alarms;
        }
        return alarms;
    }

    private static String text(Element alarm, String field) {
        NodeList nodes = alarm.getElementsByTagName(field);
        // Takes the first matching descendant and trims it, so a missing field reads as empty
        // text, which the checks above treat as the default case.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    public static void setAlarmSetting(Device device, String id, String day, String repeat, String time, String on,
                                       ServiceCallback callback) {
        // The alarm ID, day, repeat, time and enable flag are sent as the given strings,
        // unchecked, after InstanceID 0.
        Map<String, Object> inputs = UpnpActionRunner.instanceInputs();
        inputs.put("AlarmID", id);
        inputs.put("Day", day);
        inputs.put("Repeat", repeat);
        inputs.put("Time", time);
        inputs.put("Enable", on);
        run(device, "SetAlarmSetting", inputs, callback);
    }
}
