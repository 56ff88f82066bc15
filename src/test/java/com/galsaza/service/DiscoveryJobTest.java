package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zentalia.bonjour.model.ZentaLiaService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.speaker.LoopbackSpeaker;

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
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
                public StreamClient createStreamClient() {
                    ExecutorService requests = Executors.newCachedThreadPool();
                    return JettyTransportConfiguration.INSTANCE.createStreamClient(requests, new StreamClientConfigurationImpl(requests));
                }
            };
        }
    }

    /** The speaker stand-in, served on 127.0.0.1 at once and announced by the test alone. */
    public static class Speaker extends LoopbackSpeaker {
        public Speaker(String udn, String statusUuid, String name) throws Exception {
            super(udn, statusUuid, name);
            serve(false);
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

    /**
     * The host's part at start (the androidx.startup provider made, the app's UPnP service bound)
     * with the speaker already answering searches on loopback; returns once the app's own search
     * has found and listed it.
     */
    public static ServiceController<LoopbackUpnpService> onTheNetwork(LoopbackSpeaker speaker) throws Exception {
        speaker.serve(true);
        System.setProperty("audiocast.speaker.port", String.valueOf(speaker.port()));
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.galsaza.AudioCast.androidx-startup").close();
        ServiceController<LoopbackUpnpService> upnp = bindUpnp();
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) != null));
        return upnp;
    }

    /** The speaker announced to the app's UPnP stack: jupnp fetches its description and registers it. */
    public static void announce(Speaker speaker) throws Exception {
        AndroidUpnpService upnp = WAApplication.instance.upnpService;
        RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(speaker.udn.substring(5)),
                1800, speaker.descriptor(), null, InetAddress.getByName("127.0.0.1")));
        new RetrieveRemoteDescriptors(upnp.get(), device).run();
    }

    /**
     * The main screen, once the app's own discovery (its UPnP service bound as at start) has listed
     * each speaker, served and advertising on loopback; the first-run tip dismissed as a user does.
     */
    public static MusicContentPagersActivity mainScreenListing(LoopbackSpeaker... speakers) throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.galsaza.AudioCast.androidx-startup").close();
        for (LoopbackSpeaker speaker : speakers) {
            speaker.serve(true);
        }
        System.setProperty("audiocast.speaker.port", String.valueOf(speakers[0].port()));
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        assertTrue(waitFor(() -> Arrays.stream(speakers).allMatch(s -> UpnpDeviceManager.getInstance().findDeviceByUuid(s.udn) != null)));
        main.findViewById(R.id.vimg_know).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The device list's row that shows name, once it does. */
    public static View row(MusicContentPagersActivity main, String name) throws InterruptedException {
        ListView list = main.findViewById(R.id.vdslv);
        View[] found = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.drag_handle_title);
                if (title != null && name.contentEquals(title.getText())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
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
