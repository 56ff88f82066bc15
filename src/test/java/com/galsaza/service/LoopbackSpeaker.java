package com.galsaza.service;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.service.callback.ServiceCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;
import org.teleal.cling.android.AndroidUpnpService;

/**
 * A speaker stand-in on 127.0.0.1: a jupnp LocalDevice with AVTransport, RenderingControl and the
 * speaker's PlayQueue service, served over HTTP by one UpnpService; a second UpnpService, the
 * phone's, reads its descriptors over loopback and holds it as a RemoteDevice, so actions travel as
 * SOAP. Each action arriving is recorded as "Action Arg=Value ..." in the order of its inputs.
 */
public class LoopbackSpeaker {

    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** GetInfoEx outputs, by name. */
    public final Map<String, String> infoEx = new ConcurrentHashMap<>();
    public volatile String currentQueue = "";
    public volatile String keyMapping = "";
    /** Actions that answer with a SOAP fault. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    private UpnpService speaker;
    private UpnpService phone;
    public RemoteDevice device;

    public LoopbackSpeaker() {
        for (String name : AVTransport.INFO_EX) {
            infoEx.put(name, "");
        }
    }

    private void record(String action, Object... nameValues) throws ActionException {
        if (failing.contains(action)) {
            throw new ActionException(ErrorCode.ACTION_FAILED, action + " refused");
        }
        StringBuilder sb = new StringBuilder(action);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append(' ').append(nameValues[i]).append('=').append(nameValues[i + 1]);
        }
        calls.add(sb.toString());
    }

    /** Starts both sides and returns the speaker as the phone sees it. */
    public RemoteDevice start() throws Exception {
        speaker = new UpnpServiceImpl(new LoopbackConfiguration(true));
        speaker.startup();
        LocalDevice local = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails("Loopback speaker", new ManufacturerDetails("test"), new ModelDetails("stand-in")),
                new LocalService[] {bind(AVTransport.class, new AVTransport()),
                        bind(RenderingControl.class, new RenderingControl()),
                        bind(PlayQueue.class, new PlayQueue())});
        speaker.getRegistry().addDevice(local);
        int port = speaker.getRouter().getActiveStreamServers(null).get(0).getPort();
        phone = new UpnpServiceImpl(new LoopbackConfiguration(false));
        phone.startup();
        UDN udn = local.getIdentity().getUdn();
        URL descriptor = new URL("http://127.0.0.1:" + port + "/dev/" + udn.getIdentifierString() + "/desc");
        new RetrieveRemoteDescriptors(phone, new RemoteDevice(new RemoteDeviceIdentity(
                udn, 1800, descriptor, null, InetAddress.getByName("127.0.0.1")))).run();
        device = phone.getRegistry().getRemoteDevice(udn, false);
        if (device == null) {
            throw new IllegalStateException("descriptor not read from " + descriptor);
        }
        return device;
    }

    /**
     * Starts the stand-in and makes it the app's current speaker, as the app holds one it found:
     * its renderer in the store, a DLNA provider under its uuid, the current device and service.
     */
    public DeviceItem select() throws Exception {
        RemoteDevice device = start();
        WAApplication.instance.upnpService = phoneService();
        DeviceModelStore.getInstance().addMediaRenderer(device);
        DeviceItem item = new DeviceItem();
        item.uuid = device.getIdentity().getUdn().toString();
        item.Name = "Loopback";
        item.pendSlave = "master";
        ServiceManager.getInstance().addProvider(item.uuid, new DlnaServiceProvider(item));
        WAApplication.instance.setDlnaService(ServiceManager.getInstance().getService(item.uuid));
        WAApplication.instance.currentDevice = item;
        return item;
    }

    /** A provider for device that only records each queue it is asked to create as "name|index|xml". */
    public static DlnaServiceProvider queueRecorder(DeviceItem device, List<String> queues) {
        return new DlnaServiceProvider(device) {
            @Override
            public void createQueue(String queueXml, String tracksXml, String queueName, int index) {
                queues.add(queueName + "|" + index + "|" + queueXml);
            }
        };
    }

    /** A callback that completes future with null on success, with the error on failure. */
    public static ServiceCallback outcomeInto(CompletableFuture<Throwable> future) {
        return new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                future.complete(null);
            }

            @Override
            public void onFailure(Throwable error) {
                future.complete(error);
            }
        };
    }

    /** The phone's UPnP stack as the app holds it. */
    public AndroidUpnpService phoneService() {
        return new AndroidUpnpService() {
            public UpnpService get() {
                return phone;
            }

            public UpnpServiceConfiguration getConfiguration() {
                return phone.getConfiguration();
            }

            public Registry getRegistry() {
                return phone.getRegistry();
            }

            public ControlPoint getControlPoint() {
                return phone.getControlPoint();
            }
        };
    }

    public void stop() {
        if (phone != null) {
            phone.shutdown();
        }
        if (speaker != null) {
            speaker.shutdown();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private LocalService bind(Class<?> type, final Object implementation) {
        LocalService service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager(service, type) {
            @Override
            protected Object createServiceInstance() {
                return implementation;
            }
        });
        ((Base) implementation).owner = this;
        return service;
    }

    /** Loopback only: no multicast, no SSDP; only the speaker side serves HTTP. */
    public static class LoopbackConfiguration extends DefaultUpnpServiceConfiguration {
        private final boolean serves;

        public LoopbackConfiguration(boolean serves) {
            super(0, 0, false);
            this.serves = serves;
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    return iface.isLoopback() && iface.isUp();
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    return address instanceof Inet4Address && address.isLoopbackAddress();
                }
            };
        }

        @Override
        public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
            return null;
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory factory) {
            return null;
        }

        @Override
        public StreamClient createStreamClient() {
            return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                    new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }

        @Override
        public StreamServer createStreamServer(NetworkAddressFactory factory) {
            return serves ? new JdkStreamServer(factory.getStreamListenPort()) : null;
        }
    }

    /** The speaker's HTTP side on the JDK's server: descriptors and SOAP control. */
    static class JdkStreamServer implements StreamServer<StreamServerConfiguration> {
        private final int port;
        private HttpServer server;

        JdkStreamServer(int port) {
            this.port = port;
        }

        @Override
        public void init(InetAddress bindAddress, final Router router) throws InitializationException {
            try {
                server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString(), e);
            }
            server.createContext("/", exchange -> new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                @Override
                protected Connection createConnection() {
                    return new Connection() {
                        public boolean isOpen() {
                            return true;
                        }

                        public InetAddress getRemoteAddress() {
                            return exchange.getRemoteAddress().getAddress();
                        }

                        public InetAddress getLocalAddress() {
                            return exchange.getLocalAddress().getAddress();
                        }
                    };
                }
            }.run());
        }

        @Override
        public int getPort() {
            return server.getAddress().getPort();
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return () -> port;
        }

        @Override
        public void run() {
            server.start();
        }

        @Override
        public void stop() {
            server.stop(0);
        }
    }

    abstract static class Base {
        LoopbackSpeaker owner;
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType(value = "AVTransport"))
    public static class AVTransport extends Base {
        static final String[] INFO_EX = {"CurrentTransportState", "TrackDuration", "RelTime", "TrackMetaData",
                "TrackURI", "LoopMode", "CurrentVolume", "TimeStamp", "CurrentChannel", "TrackSource", "PlayMedium",
                "SlaveList", "SlaveFlag", "InternetAccess"};

        @UpnpStateVariable(sendEvents = false, datatype = "ui4")
        private UnsignedIntegerFourBytes A_ARG_TYPE_InstanceID;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "Play")
        public void play(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Speed", stateVariable = "A_ARG_TYPE_String") String speed) throws ActionException {
            owner.record("Play", "InstanceID", id, "Speed", speed);
        }

        @UpnpAction(name = "Pause")
        public void pause(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Pause", "InstanceID", id);
        }

        @UpnpAction(name = "Stop")
        public void stop(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Stop", "InstanceID", id);
        }

        @UpnpAction(name = "Next")
        public void next(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Next", "InstanceID", id);
        }

        @UpnpAction(name = "Previous")
        public void previous(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("Previous", "InstanceID", id);
        }

        @UpnpAction(name = "Seek")
        public void seek(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                         @UpnpInputArgument(name = "Unit", stateVariable = "A_ARG_TYPE_String") String unit,
                         @UpnpInputArgument(name = "Target", stateVariable = "A_ARG_TYPE_String") String target) throws ActionException {
            owner.record("Seek", "InstanceID", id, "Unit", unit, "Target", target);
        }

        @UpnpAction(name = "GetInfoEx", out = {
                @UpnpOutputArgument(name = "CurrentTransportState", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentTransportState"),
                @UpnpOutputArgument(name = "TrackDuration", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackDuration"),
                @UpnpOutputArgument(name = "RelTime", stateVariable = "A_ARG_TYPE_String", getterName = "getRelTime"),
                @UpnpOutputArgument(name = "TrackMetaData", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackMetaData"),
                @UpnpOutputArgument(name = "TrackURI", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackURI"),
                @UpnpOutputArgument(name = "LoopMode", stateVariable = "A_ARG_TYPE_String", getterName = "getLoopMode"),
                @UpnpOutputArgument(name = "CurrentVolume", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentVolume"),
                @UpnpOutputArgument(name = "TimeStamp", stateVariable = "A_ARG_TYPE_String", getterName = "getTimeStamp"),
                @UpnpOutputArgument(name = "CurrentChannel", stateVariable = "A_ARG_TYPE_String", getterName = "getCurrentChannel"),
                @UpnpOutputArgument(name = "TrackSource", stateVariable = "A_ARG_TYPE_String", getterName = "getTrackSource"),
                @UpnpOutputArgument(name = "PlayMedium", stateVariable = "A_ARG_TYPE_String", getterName = "getPlayMedium"),
                @UpnpOutputArgument(name = "SlaveList", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveList"),
                @UpnpOutputArgument(name = "SlaveFlag", stateVariable = "A_ARG_TYPE_String", getterName = "getSlaveFlag"),
                @UpnpOutputArgument(name = "InternetAccess", stateVariable = "A_ARG_TYPE_String", getterName = "getInternetAccess")})
        public void getInfoEx(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id) throws ActionException {
            owner.record("GetInfoEx", "InstanceID", id);
        }

        public String getCurrentTransportState() { return owner.infoEx.get("CurrentTransportState"); }
        public String getTrackDuration() { return owner.infoEx.get("TrackDuration"); }
        public String getRelTime() { return owner.infoEx.get("RelTime"); }
        public String getTrackMetaData() { return owner.infoEx.get("TrackMetaData"); }
        public String getTrackURI() { return owner.infoEx.get("TrackURI"); }
        public String getLoopMode() { return owner.infoEx.get("LoopMode"); }
        public String getCurrentVolume() { return owner.infoEx.get("CurrentVolume"); }
        public String getTimeStamp() { return owner.infoEx.get("TimeStamp"); }
        public String getCurrentChannel() { return owner.infoEx.get("CurrentChannel"); }
        public String getTrackSource() { return owner.infoEx.get("TrackSource"); }
        public String getPlayMedium() { return owner.infoEx.get("PlayMedium"); }
        public String getSlaveList() { return owner.infoEx.get("SlaveList"); }
        public String getSlaveFlag() { return owner.infoEx.get("SlaveFlag"); }
        public String getInternetAccess() { return owner.infoEx.get("InternetAccess"); }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("RenderingControl"), serviceType = @UpnpServiceType(value = "RenderingControl"))
    public static class RenderingControl extends Base {
        @UpnpStateVariable(sendEvents = false, datatype = "ui4")
        private UnsignedIntegerFourBytes A_ARG_TYPE_InstanceID;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_Channel;
        @UpnpStateVariable(sendEvents = false, datatype = "ui2")
        private UnsignedIntegerTwoBytes Volume;
        @UpnpStateVariable(sendEvents = false, datatype = "boolean")
        private boolean Mute;

        @UpnpAction(name = "SetVolume")
        public void setVolume(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                              @UpnpInputArgument(name = "Channel", stateVariable = "A_ARG_TYPE_Channel") String channel,
                              @UpnpInputArgument(name = "DesiredVolume", stateVariable = "Volume") UnsignedIntegerTwoBytes volume) throws ActionException {
            owner.record("SetVolume", "InstanceID", id, "Channel", channel, "DesiredVolume", volume);
        }

        @UpnpAction(name = "SetMute")
        public void setMute(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_InstanceID") UnsignedIntegerFourBytes id,
                            @UpnpInputArgument(name = "Channel", stateVariable = "A_ARG_TYPE_Channel") String channel,
                            @UpnpInputArgument(name = "DesiredMute", stateVariable = "Mute") boolean mute) throws ActionException {
            owner.record("SetMute", "InstanceID", id, "Channel", channel, "DesiredMute", mute);
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId(namespace = "wiimu-com", value = "PlayQueue"),
            serviceType = @UpnpServiceType(namespace = "schemas-wiimu-com", value = "PlayQueue"))
    public static class PlayQueue extends Base {
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_QueueName;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_QueueContext;
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_Value;

        @UpnpAction(name = "SetQueueLoopMode")
        public void setQueueLoopMode(@UpnpInputArgument(name = "LoopMode", stateVariable = "A_ARG_TYPE_Value") String mode) throws ActionException {
            owner.record("SetQueueLoopMode", "LoopMode", mode);
        }

        @UpnpAction(name = "BrowseQueue", out = @UpnpOutputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext"))
        public String browseQueue(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name) throws ActionException {
            owner.record("BrowseQueue", "QueueName", name);
            return owner.currentQueue;
        }

        @UpnpAction(name = "PlayQueueWithIndex")
        public void playQueueWithIndex(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name,
                                       @UpnpInputArgument(name = "Index", stateVariable = "A_ARG_TYPE_Value") String index) throws ActionException {
            owner.record("PlayQueueWithIndex", "QueueName", name, "Index", index);
        }

        @UpnpAction(name = "ReplaceQueue")
        public void replaceQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("ReplaceQueue", "QueueContext", context);
        }

        @UpnpAction(name = "BackUpQueue")
        public void backUpQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("BackUpQueue", "QueueContext", context);
        }

        @UpnpAction(name = "DeleteQueue")
        public void deleteQueue(@UpnpInputArgument(name = "QueueName", stateVariable = "A_ARG_TYPE_QueueName") String name) throws ActionException {
            owner.record("DeleteQueue", "QueueName", name);
        }

        @UpnpAction(name = "GetKeyMapping", out = @UpnpOutputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext"))
        public String getKeyMapping() throws ActionException {
            owner.record("GetKeyMapping");
            return owner.keyMapping;
        }

        @UpnpAction(name = "SetKeyMapping")
        public void setKeyMapping(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_QueueContext") String context) throws ActionException {
            owner.record("SetKeyMapping", "QueueContext", context);
            owner.keyMapping = context;
        }
    }
}
