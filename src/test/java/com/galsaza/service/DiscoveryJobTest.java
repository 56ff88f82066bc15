/*
 * Tests speaker discovery, with LoopbackSpeaker instances on loopback answering a subclass of the
 * app's UPnP service that is limited to loopback IPv4. The public static helpers bind that service
 * through the app's own binder and wait on conditions; StartJobTest imports bindUpnp and waitFor.
 * Each test makes its speakers with speaker(), which records them for tearDown, binds the service,
 * and waits until both the device and service managers hold a speaker before checking the list,
 * the current device, an mDNS refresh or offline notice, or a speaker leaving. tearDown stops the
 * speakers, destroys the service, clears both device managers and clears the port property.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.protocol.UdnCache;

/**
 * Finding speakers: stand-in speakers on loopback answer the search of the app's UPnP service,
 * bound as at start; the registry listener asks each for its control info, and those of this
 * maker land in the device list, where one can be picked as the current speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobTest {

    /** The app's UPnP service, bound to loopback, which jupnp's own address rules leave out. */
    public static class LoopbackUpnpService extends AndroidUpnpServiceImpl {
        @Override
        protected UpnpServiceConfiguration createConfiguration() {
            // Ports of 0 let the system choose free ports.
            return new DefaultUpnpServiceConfiguration(0, 0, false) {
                @Override
                protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int multicastPort) {
                    return new NetworkAddressFactoryImpl(streamPort, multicastPort) {
                        @Override
                        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                            // Only loopback interfaces are used, which jupnp would otherwise skip.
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
                    // The same cached pool serves as the Jetty client's executor and is passed to
                    // its configuration.
                    ExecutorService requests = Executors.newCachedThreadPool();
                    return JettyTransportConfiguration.INSTANCE.createStreamClient(requests, new StreamClientConfigurationImpl(requests));
                }
            };
        }
    }

    /** Binds the app's UPnP service (on loopback) through the app's own binder, as at start. */
    public static ServiceController<LoopbackUpnpService> bindUpnp() {
        // The service is only created, not bound, because Robolectric does not bind it on its own.
        ServiceController<LoopbackUpnpService> upnp = Robolectric.buildService(LoopbackUpnpService.class).create();
        WAApplication app = WAApplication.instance;
        // Registers this service's binder under AndroidUpnpServiceImpl's component, so the app's
        // bind request for that component receives the loopback service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(null));
        app.serviceController.bindUpnpService();
        // Idling the main looper delivers the service connection to the app.
        shadowOf(Looper.getMainLooper()).idle();
        return upnp;
    }

    /**
     * The host's part at start (the androidx.startup provider made, the app's UPnP service bound)
     * with the speaker already answering searches on loopback; returns once the app's own search
     * has found and listed it.
     */
    public static ServiceController<LoopbackUpnpService> onTheNetwork(LoopbackSpeaker speaker) throws Exception {
        // The speaker serves before the bind, so the app's first search can already find it.
        speaker.serve(true);
        System.setProperty("audiocast.speaker.port", String.valueOf(speaker.port()));
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.galsaza.AudioCast.androidx-startup").close();
        ServiceController<LoopbackUpnpService> upnp = bindUpnp();
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) != null));
        return upnp;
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
        // Only the first speaker's port is published, even when several speakers are served.
        System.setProperty("audiocast.speaker.port", String.valueOf(speakers[0].port()));
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        // Waits until every given speaker is in the device list, up to waitFor's 15 s.
        assertTrue(waitFor(() -> Arrays.stream(speakers).allMatch(s -> UpnpDeviceManager.getInstance().findDeviceByUuid(s.udn) != null)));
        main.findViewById(R.id.vimg_know).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The device list's row that shows name, once it does. */
    public static View row(MusicContentPagersActivity main, String name) throws InterruptedException {
        // Each poll advances the main looper 100 ms, so the list lays out its rows. The last
        // matching child wins, and the result is null if no row shows the name within 15 s.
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

    /**
     * Polls for up to 15 s, idling the main looper and sleeping 20 ms between checks. The final
     * check runs again after the loop, so a condition that turns true at the deadline still
     * counts.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static ZentaLiaService mdns(String uuid) {
        // Builds an mDNS record that carries only the speaker's uuid beside the fixed type and
        // domain.
        return new ZentaLiaService.Builder(0, 1, "speaker", "_zentalia._tcp.", "local.").setUuid(uuid).build();
    }

    private final List<LoopbackSpeaker> speakers = new ArrayList<>();
    private ServiceController<LoopbackUpnpService> upnp;

    /** Marks this run's speakers apart from those of another run on the same machine. */
    private static final String RUN = Long.toHexString(System.nanoTime() & 0xFFFFFF).toUpperCase();

    /** A speaker on the network, answering searches; its status id starts with its maker's. */
    private LoopbackSpeaker speaker(String name, String maker) throws Exception {
        // For "Kitchen" and "FF31A" with RUN "ABC123", the udn is "uuid:disc-job-KitchenABC123"
        // and the status id is "FF31AABC123Kitchen".
        LoopbackSpeaker speaker = new LoopbackSpeaker("uuid:disc-job-" + name + RUN, maker + RUN + name, name).serve(true);
        speakers.add(speaker);
        return speaker;
    }

    /**
     * A speaker counts as listed only when both the device manager and the service manager hold
     * it.
     */
    private static boolean listed(LoopbackSpeaker speaker) {
        return UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) != null
                && ServiceManager.getInstance().getService(speaker.udn) != null;
    }

    /** Taps the speaker's row as the device list does: it becomes the current speaker. */
    private static void pick(DeviceItem item) {
        // A fresh main screen supplies the adapter's context for the pick.
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        new DeviceListAdapter2(main, null).showDevice(item, false, false);
    }

    @After
    public void tearDown() {
        // Stopping the speakers in parallel avoids waiting on each one in turn.
        speakers.parallelStream().forEach(LoopbackSpeaker::stop);
        if (upnp != null) {
            upnp.destroy();
        }
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    @Test
    public void speakerOnTheNetworkIsListedAndCanBePicked() throws Exception {
        LoopbackSpeaker kitchen = speaker("Kitchen", "FF31A");
        System.setProperty("audiocast.speaker.port", String.valueOf(kitchen.port()));
        upnp = bindUpnp();

        assertTrue(waitFor(() -> listed(kitchen)));
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        DeviceListAdapter2 adapter = new DeviceListAdapter2(main, null);
        DeviceItem row = null;
        // The row is found in the list as the adapter would display it.
        for (DeviceItem item : adapter.buildDisplayList()) {
            if (kitchen.udn.equals(item.uuid)) {
                row = item;
            }
        }
        assertEquals(kitchen.host(), row.IP);
        assertEquals("Kitchen", row.Name);

        adapter.showDevice(row, false, false);
        // The current device must be the very row object, not a copy.
        assertSame(row, WAApplication.instance.currentDevice);
        assertSame(ServiceManager.getInstance().getService(kitchen.udn), WAApplication.instance.getDlnaService());
    }

    @Test
    public void fourSpeakersTogetherAreListedButNotTheOtherMakers() throws Exception {
        LoopbackSpeaker study = speaker("Study", "FF31A");
        LoopbackSpeaker den = speaker("Den", "FF31A");
        LoopbackSpeaker loft = speaker("Loft", "FF31A");
        LoopbackSpeaker foreign = speaker("Foreign", "AB000");
        upnp = bindUpnp();

        // Waiting until the foreign speaker has been queried and left out of UdnCache means its
        // absence below follows from a decision, not from discovery not having reached it yet.
        assertTrue(waitFor(() -> listed(study) && listed(den) && listed(loft)
                && foreign.controlQueries.get() > 0 && !UdnCache.getInstance().contains(foreign.udn)));
        assertNull(UpnpDeviceManager.getInstance().findDeviceByUuid(foreign.udn));
        assertNull(ServiceManager.getInstance().getService(foreign.udn));
    }

    @Test
    public void speakerSeenAgainOverMdnsIsRefreshedAndGoneOverMdnsLeavesTheList() throws Exception {
        LoopbackSpeaker hall = speaker("Hall", "FF31A");
        upnp = bindUpnp();
        assertTrue(waitFor(() -> listed(hall)));

        // The status keeps the same id but gives a new name, so the refresh shows up as "Hallway".
        hall.status = LoopbackSpeaker.status("FF31A" + RUN + "Hall", "Hallway", 0, "");
        WAApplication.instance.onDeviceReady(mdns(hall.udn));
        assertTrue(waitFor(() -> "Hallway".equals(UpnpDeviceManager.getInstance().findDeviceByUuid(hall.udn).Name)));

        pick(UpnpDeviceManager.getInstance().findDeviceByUuid(hall.udn));
        // Going offline over mDNS removes the speaker from both managers and clears it as the
        // current device.
        WAApplication.instance.onDeviceOffline(mdns(hall.udn));
        assertNull(UpnpDeviceManager.getInstance().findDeviceByUuid(hall.udn));
        assertNull(ServiceManager.getInstance().getService(hall.udn));
        assertNull(WAApplication.instance.currentDevice);
    }

    @Test
    public void speakerLeavingTheNetworkIsDroppedAndAnotherCurrentStays() throws Exception {
        LoopbackSpeaker attic = speaker("Attic", "FF31A");
        LoopbackSpeaker porch = speaker("Porch", "FF31A");
        upnp = bindUpnp();
        assertTrue(waitFor(() -> listed(attic) && listed(porch)));
        pick(UpnpDeviceManager.getInstance().findDeviceByUuid(porch.udn));

        // Removed from the list so that tearDown does not stop it a second time.
        speakers.remove(attic);
        attic.stop();
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(attic.udn) == null));
        // The picked speaker stays current after the other one is dropped.
        assertEquals(porch.udn, WAApplication.instance.currentDevice.uuid);
    }
}
