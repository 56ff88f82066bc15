package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.protocol.l;

/**
 * Finding speakers: a stand-in speaker on loopback is found the way jupnp finds one (its
 * description fetched), the registry listener asks it for its control info, and it lands in the
 * device list, where it can be picked as the current speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobTest {

    /** The app's UPnP service, bound to loopback, which jupnp's own address rules leave out. */
    public static class LoopbackUpnpService extends AndroidUpnpServiceImpl {
        @Override
        protected UpnpServiceConfiguration createConfiguration() {
            return new DefaultUpnpServiceConfiguration(0, 0, false) {
                @Override
                protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastPort) {
                    return new NetworkAddressFactoryImpl(streamPort, multicastPort) {
                        @Override
                        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                            return iface.isLoopback();
                        }

                        @Override
                        protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                            return address instanceof Inet4Address;
                        }
                    };
                }

                @Override
                public MulticastReceiver createMulticastReceiver(NetworkAddressFactory factory) {
                    return null;
                }

                @Override
                public StreamClient createStreamClient() {
                    return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                            new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
                }
            };
        }
    }

    /**
     * A speaker on 127.0.0.1: its UPnP description, its RenderingControl with GetControlDeviceInfo,
     * and its HTTP API, which records each command.
     */
    public static class Speaker {
        public final HttpServer server;
        public final String udn;
        public volatile String multiType = "1";
        public volatile String status;
        public volatile String slaveList = "{\"slaves\":0}";
        public final List<String> commands = new CopyOnWriteArrayList<>();
        public final AtomicInteger controlQueries = new AtomicInteger();

        public Speaker(String udn, String statusUuid, String name) throws Exception {
            this.udn = udn;
            this.status = status(statusUuid, name, 0, "");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::answer);
            server.start();
        }

        public static String status(String uuid, String name, int group, String masterUuid) {
            return "{\"uuid\":\"" + uuid + "\",\"DeviceName\":\"" + name + "\",\"GroupName\":\"" + name
                    + "\",\"ssid\":\"" + name + "\",\"project\":\"standin\",\"upnp_version\":\"1000\""
                    + ",\"group\":\"" + group + "\",\"master_uuid\":\"" + masterUuid + "\",\"WifiChannel\":\"6\"}";
        }

        public int port() {
            return server.getAddress().getPort();
        }

        public URL descriptor() throws Exception {
            return new URL("http://127.0.0.1:" + port() + "/d.xml");
        }

        public void stop() {
            server.stop(0);
        }

        private static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        private void answer(HttpExchange ex) throws java.io.IOException {
            String path = ex.getRequestURI().getPath();
            String type = "text/xml; charset=\"utf-8\"";
            String body;
            if (path.equals("/d.xml")) {
                body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                        + "<friendlyName>Stand-in</friendlyName><manufacturer>x</manufacturer>"
                        + "<modelName>x</modelName><UDN>" + udn + "</UDN><serviceList><service>"
                        + "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                        + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                        + "<SCPDURL>/rc.xml</SCPDURL><controlURL>/rc/ctl</controlURL>"
                        + "<eventSubURL>/rc/evt</eventSubURL></service></serviceList></device></root>";
            } else if (path.equals("/rc.xml")) {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList><action>"
                        + "<name>GetControlDeviceInfo</name><argumentList><argument><name>InstanceID</name>"
                        + "<direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>");
                for (String out : new String[]{"MultiType", "SlaveMask", "Status", "SlaveList"}) {
                    sb.append("<argument><name>").append(out).append("</name><direction>out</direction>"
                            + "<relatedStateVariable>A_ARG_TYPE_").append(out).append("</relatedStateVariable></argument>");
                }
                sb.append("</argumentList></action></actionList><serviceStateTable>"
                        + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_InstanceID</name><dataType>ui4</dataType></stateVariable>");
                for (String out : new String[]{"MultiType", "SlaveMask", "Status", "SlaveList"}) {
                    sb.append("<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_").append(out)
                            .append("</name><dataType>string</dataType></stateVariable>");
                }
                body = sb.append("</serviceStateTable></scpd>").toString();
            } else if (path.equals("/rc/ctl")) {
                controlQueries.incrementAndGet();
                body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                        + "<u:GetControlDeviceInfoResponse xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">"
                        + "<MultiType>" + multiType + "</MultiType><SlaveMask>0</SlaveMask>"
                        + "<Status>" + esc(status) + "</Status><SlaveList>" + esc(slaveList) + "</SlaveList>"
                        + "</u:GetControlDeviceInfoResponse></s:Body></s:Envelope>";
            } else {
                String query = ex.getRequestURI().getRawQuery();
                commands.add(query == null ? path : java.net.URLDecoder.decode(
                        query.substring(query.indexOf('=') + 1), "UTF-8"));
                type = "text/plain";
                body = "OK";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Binds the app's UPnP service (on loopback) through the app's own binder, as at start. */
    public static ServiceController<LoopbackUpnpService> bindUpnp() {
        ServiceController<LoopbackUpnpService> upnp = Robolectric.buildService(LoopbackUpnpService.class).create();
        WAApplication app = WAApplication.instance;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        app.serviceController.bindUpnpService();
        shadowOf(Looper.getMainLooper()).idle();
        return upnp;
    }

    /** The speaker announced to the app's UPnP stack: jupnp fetches its description and registers it. */
    public static void announce(Speaker speaker) throws Exception {
        AndroidUpnpService upnp = WAApplication.instance.upnpService;
        RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(speaker.udn.substring(5)),
                1800, speaker.descriptor(), null, InetAddress.getByName("127.0.0.1")));
        new RetrieveRemoteDescriptors(upnp.get(), device).run();
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static ZentaLiaService mdns(String uuid) {
        return new ZentaLiaService.Builder(0, 1, "speaker", "_zentalia._tcp.", "local.").setUuid(uuid).build();
    }

    private Speaker speaker;
    private Speaker other;
    private ServiceController<LoopbackUpnpService> upnp;

    @Before
    public void setUp() throws Exception {
        upnp = bindUpnp();
    }

    @After
    public void tearDown() {
        for (Speaker s : new Speaker[]{speaker, other}) {
            if (s != null) {
                s.stop();
            }
        }
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    @Test
    public void speakerOnTheNetworkIsListedAndCanBePicked() throws Exception {
        speaker = new Speaker("uuid:disc-job-kitchen", "FF31A0000001", "Kitchen");
        System.setProperty("audiocast.speaker.port", String.valueOf(speaker.port()));
        announce(speaker);

        assertTrue(waitFor(() -> ServiceManager.getInstance().getService(speaker.udn) != null));
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        DeviceListAdapter2 adapter = new DeviceListAdapter2(main, null);
        DeviceItem listed = null;
        for (DeviceItem item : adapter.buildDisplayList()) {
            if (speaker.udn.equals(item.uuid)) {
                listed = item;
            }
        }
        assertEquals("127.0.0.1", listed.IP);
        assertEquals("Kitchen", listed.Name);

        adapter.showDevice(listed, false, false);
        assertSame(listed, WAApplication.instance.currentDevice);
        assertSame(ServiceManager.getInstance().getService(speaker.udn), WAApplication.instance.getDlnaService());
    }

    @Test
    public void speakerSeenAgainOverMdnsIsRefreshedAndGoneOverMdnsLeavesTheList() throws Exception {
        speaker = new Speaker("uuid:disc-job-hall", "FF31A0000002", "Hall");
        announce(speaker);
        assertTrue(waitFor(() -> ServiceManager.getInstance().getService(speaker.udn) != null));

        speaker.status = Speaker.status("FF31A0000002", "Hallway", 0, "");
        WAApplication.instance.onDeviceReady(mdns(speaker.udn));
        assertTrue(waitFor(() -> "Hallway".equals(UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn).Name)));

        WAApplication.instance.currentDevice = UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn);
        WAApplication.instance.onDeviceOffline(mdns(speaker.udn));
        assertNull(UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn));
        assertNull(ServiceManager.getInstance().getService(speaker.udn));
        assertNull(WAApplication.instance.currentDevice);
    }

    @Test
    public void speakerLeavingTheNetworkIsDroppedAndAnotherCurrentStays() throws Exception {
        speaker = new Speaker("uuid:disc-job-attic", "FF31A0000003", "Attic");
        other = new Speaker("uuid:disc-job-porch", "FF31A0000004", "Porch");
        announce(speaker);
        announce(other);
        assertTrue(waitFor(() -> ServiceManager.getInstance().getService(speaker.udn) != null
                && ServiceManager.getInstance().getService(other.udn) != null));
        DeviceItem porch = UpnpDeviceManager.getInstance().findDeviceByUuid(other.udn);
        WAApplication.instance.currentDevice = porch;

        Registry registry = WAApplication.instance.upnpService.getRegistry();
        registry.removeDevice(registry.getRemoteDevice(UDN.valueOf(speaker.udn.substring(5)), true));
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) == null));
        assertSame(porch, WAApplication.instance.currentDevice);
    }

    @Test
    public void speakerOfAnotherMakerIsDroppedAndNotListed() throws Exception {
        speaker = new Speaker("uuid:disc-job-foreign", "AB0000000005", "Foreign");
        announce(speaker);
        assertTrue(waitFor(() -> speaker.controlQueries.get() > 0 && !l.a().e(speaker.udn)));
        assertNull(UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn));
        assertNull(ServiceManager.getInstance().getService(speaker.udn));
    }
}
