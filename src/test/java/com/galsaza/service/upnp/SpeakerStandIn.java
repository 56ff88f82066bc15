package com.galsaza.service.upnp;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.teleal.cling.android.AndroidUpnpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * A stand-in speaker for tests: a jupnp LocalDevice holding the speaker's PlayQueue service with
 * the actions a test declares, made the app's current speaker. The app's control point runs each
 * action on the local service, which records the inputs and answers with the outputs the test
 * gives (or a failure when the answer is null).
 */
public class SpeakerStandIn {

    /** Each action the speaker ran: its name and its inputs by name. */
    public final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
    public final DeviceItem deviceItem = new DeviceItem();

    private final List<Action> actions = new ArrayList<>();
    private final Map<String, StateVariable> variables = new LinkedHashMap<>();
    private final Map<String, Function<Map<String, String>, Map<String, String>>> answers = new HashMap<>();

    /**
     * Declares an action: inputs as "Name" (string) or "Name:ui4", the output names, and the
     * answer made from the inputs (null answers with a failure).
     */
    public SpeakerStandIn action(String name, String inputs, String outputs,
                                 Function<Map<String, String>, Map<String, String>> answer) {
        List<ActionArgument> args = new ArrayList<>();
        for (String in : inputs.isEmpty() ? new String[0] : inputs.split(",")) {
            String[] p = in.split(":");
            args.add(new ActionArgument(p[0], variable(p[0], p.length > 1 ? p[1] : "string"), ActionArgument.Direction.IN));
        }
        for (String out : outputs.isEmpty() ? new String[0] : outputs.split(",")) {
            args.add(new ActionArgument(out, variable(out, "string"), ActionArgument.Direction.OUT));
        }
        actions.add(new Action(name, args.toArray(new ActionArgument[0])));
        answers.put(name, answer);
        return this;
    }

    private String variable(String arg, String type) {
        String name = "A_ARG_TYPE_" + arg;
        variables.putIfAbsent(name, new StateVariable(name, new StateVariableTypeDetails(
                Datatype.Builtin.getByDescriptorName(type).getDatatype())));
        return name;
    }

    /** Builds the device and makes it the current speaker, reached through the app's control point. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public SpeakerStandIn install() throws Exception {
        final ActionExecutor executor = invocation -> {
            Map<String, String> in = new LinkedHashMap<>();
            in.put("action", invocation.getAction().getName());
            for (Object v : invocation.getInput()) {
                org.jupnp.model.action.ActionArgumentValue value = (org.jupnp.model.action.ActionArgumentValue) v;
                in.put(value.getArgument().getName(), value.getValue() == null ? null : value.getValue().toString());
            }
            calls.add(in);
            Map<String, String> out = answers.get(invocation.getAction().getName()).apply(in);
            if (out == null) {
                invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "refused by the stand-in"));
                return;
            }
            for (Map.Entry<String, String> e : out.entrySet()) {
                invocation.setOutput(e.getKey(), e.getValue());
            }
        };
        LocalService service = new LocalService(new ServiceType("wiimu-com", "PlayQueue", 1),
                ServiceId.valueOf(UpnpActionRunner.PLAY_QUEUE_ID), actions.toArray(new Action[0]),
                variables.values().toArray(new StateVariable[0])) {
            @Override
            public ActionExecutor getExecutor(Action action) {
                return executor;
            }
        };
        LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(java.util.UUID.nameUUIDFromBytes("stand-in".getBytes()))),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Stand-in speaker"), service);
        deviceItem.uuid = device.getIdentity().getUdn().toString();
        deviceItem.Name = "Stand-in speaker";
        deviceItem.IP = "127.0.0.1";
        deviceItem.devInfoExt.setDeviceUUID(deviceItem.uuid);
        DeviceModelStore.getInstance().addMediaRenderer(device);
        ServiceManager.getInstance().putProvider(deviceItem.uuid, new DlnaServiceProvider(deviceItem));
        WAApplication.instance.currentDevice = deviceItem;
        WAApplication.instance.upnpService = new LocalControl();
        return this;
    }

    /** Takes the speaker away again. */
    public void uninstall() {
        DeviceModelStore.getInstance().removeDevice(deviceItem.uuid);
        ServiceManager.getInstance().removeProvider(deviceItem.uuid);
    }

    /** The inputs of the calls of the named action, in order. */
    public List<Map<String, String>> callsOf(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> call : calls) {
            if (action.equals(call.get("action"))) {
                found.add(call);
            }
        }
        return found;
    }

    /** The app's UPnP stack, narrowed to a control point that runs each action at once. */
    private static class LocalControl implements AndroidUpnpService, ControlPoint {
        public UpnpService get() { return null; }
        public UpnpServiceConfiguration getConfiguration() { return null; }
        public ProtocolFactory getProtocolFactory() { return null; }
        public Registry getRegistry() {
            return (Registry) java.lang.reflect.Proxy.newProxyInstance(Registry.class.getClassLoader(),
                    new Class[]{Registry.class}, (proxy, method, args) ->
                            method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        }
        public ControlPoint getControlPoint() { return this; }
        public void search() { }
        public void search(UpnpHeader searchType) { }
        public void search(int mxSeconds) { }
        public void search(UpnpHeader searchType, int mxSeconds) { }
        public void execute(SubscriptionCallback callback) { }

        public Future execute(ActionCallback callback) {
            callback.setControlPoint(this);
            callback.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
