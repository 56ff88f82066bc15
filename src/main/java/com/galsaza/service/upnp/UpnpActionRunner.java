package com.galsaza.service.upnp;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.service.callback.ServiceCallback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDAServiceType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs one UPnP action of a speaker's service through the app's control point: the inputs by
 * argument name go in, and the callback gets the output arguments by name (values as text), or
 * the error.
 */
public class UpnpActionRunner {

    /** The speaker's own play queue service. */
    public static final String PLAY_QUEUE_ID = "urn:wiimu-com:serviceId:PlayQueue";

    public static Service avTransport(Device device) {
        return device == null ? null : device.findService(new UDAServiceType("AVTransport"));
    }

    public static Service renderingControl(Device device) {
        return device == null ? null : device.findService(new UDAServiceType("RenderingControl"));
    }

    public static Service playQueue(Device device) {
        return device == null ? null : device.findService(ServiceId.valueOf(PLAY_QUEUE_ID));
    }

    /** Runs an action of the play queue service of the app's current speaker. */
    public static void runOnCurrentSpeaker(String actionName, Map<String, Object> inputs, ServiceCallback callback) {
        Device device = null;
        if (WAApplication.instance.currentDevice != null) {
            device = DeviceModelStore.getInstance().getDevice(WAApplication.instance.currentDevice.uuid);
        }
        run(playQueue(device), actionName, inputs, callback);
    }

    /** The speaker answers in its "Result" argument, or in its only one. */
    public static String result(Map map) {
        Object result = map.get("Result");
        if (result == null && !map.isEmpty()) {
            result = map.values().iterator().next();
        }
        return result == null ? "" : result.toString();
    }

    /** A new input map holding InstanceID 0, the first input of AVTransport and RenderingControl. */
    public static Map<String, Object> instanceInputs() {
        Map<String, Object> inputs = new LinkedHashMap<>();
        inputs.put("InstanceID", "0");
        return inputs;
    }

    /** Inputs from name/value pairs, in order. */
    public static Map<String, Object> inputs(Object... nameValues) {
        Map<String, Object> inputs = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            inputs.put((String) nameValues[i], nameValues[i + 1]);
        }
        return inputs;
    }

    /**
     * Runs the action. A missing speaker, service, action or control point is reported to the
     * callback as a failure at once.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void run(Service service, String actionName, Map<String, Object> inputs, final ServiceCallback callback) {
        try {
            if (service == null) {
                throw new IllegalStateException("service not found for " + actionName);
            }
            Action action = service.getAction(actionName);
            if (action == null) {
                throw new IllegalStateException("action not found: " + actionName);
            }
            if (WAApplication.instance == null || WAApplication.instance.upnpService == null) {
                throw new IllegalStateException("UPnP service not connected");
            }
            ActionInvocation invocation = new ActionInvocation(action);
            if (inputs != null) {
                for (Map.Entry<String, Object> input : inputs.entrySet()) {
                    invocation.setInput(input.getKey(), input.getValue());
                }
            }
            WAApplication.instance.upnpService.getControlPoint().execute(new ActionCallback(invocation) {
                @Override
                public void success(ActionInvocation invocation) {
                    if (callback == null) {
                        return;
                    }
                    Map<String, String> outputs = new HashMap<>();
                    ActionArgumentValue[] values = invocation.getOutput();
                    if (values != null) {
                        for (ActionArgumentValue value : values) {
                            outputs.put(value.getArgument().getName(),
                                    value.getValue() == null ? "" : value.getValue().toString());
                        }
                    }
                    callback.onSuccess(outputs);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    if (callback != null) {
                        callback.onFailure(new Exception(defaultMsg));
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
