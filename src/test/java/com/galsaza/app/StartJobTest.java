/*
 * Drives the app's launch flow under Robolectric: SplashActivity hands on to Splash2Activity,
 * which starts both the main screen and the add-a-speaker page, and the add page finishes into the
 * main screen once discovery lists a speaker. The helpers share the speaker and UPnP service
 * controller fields, which stopTheSpeaker tears down. forgetSpeakers clears the device list,
 * first-run status and remembered play page on both sides of every test. Tests set the Wi-Fi state
 * before the splash starts, because the add page's LinkLoader extra and its shown step follow from
 * it. Started activities are read back through the shadow with started(), which polls for up to 5
 * s.
 */
package com.galsaza.app;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragMenuContentLT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PrivacyPolicyActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkInputPwd;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNoWifi;
import com.zentalia.registry.ObjectRegistry;


import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.speaker.LoopbackSpeaker;

/**
 * The start: splash, splash 2, then the main screen with "add a speaker" on top, which gives way
 * to the main screen when the app's own discovery finds a speaker (the stand-in from stubs/, on
 * this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /**
     * Null unless speakerOnTheNetwork ran, which is why stopTheSpeaker checks it before stopping.
     */
    private LoopbackSpeaker speaker;
    /**
     * The bound UPnP service, destroyed after each test that set it.
     */
    private ServiceController<LoopbackUpnpService> upnp;

    /**
     * Runs before and after, because the device manager is a singleton whose contents would
     * otherwise carry from one test into the next.
     */
    @Before
    @After
    public void forgetSpeakers() {
        UpnpDeviceManager.getInstance().clearDevices();
        // Marks the run as a first start, which is what makes the main screen open the privacy
        // policy that two tests expect.
        AppFirstTimeSessions.saveAppRunFirstStatus(true);
        new FragMenuContentCT().clearPlayControlFragment(); // the play page shown last, as a new process has none
    }

    @After
    public void stopTheSpeaker() {
        // Services are paused before the speaker and UPnP service go away.
        WAApplication.instance.pauseServices();
        if (speaker != null) {
            speaker.stop();
        }
        if (upnp != null) {
            upnp.destroy();
        }
        // Cleared so that a later test does not read the port of a speaker that has already
        // stopped.
        System.clearProperty("audiocast.speaker.port");
    }

    /**
     * The host's part: the manifest's providers (androidx.startup's, which starts the process
     * lifecycle) made as Android makes them, and the app's UPnP service bound on loopback; then,
     * once the app's first search is over (five sends, 500 ms apart), the stand-in speaker, which
     * answers searches and announces itself.
     */
    private void speakerOnTheNetwork() throws Exception {
        // The client is closed at once, because only the side effect of making the provider is
        // needed.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.galsaza.AudioCast.androidx-startup").close();
        upnp = bindUpnp();
        // Five sends 500 ms apart span 2000 ms, so 3000 ms leaves the first search over before the
        // speaker starts answering.
        Thread.sleep(3000);
        speaker = new LoopbackSpeaker("uuid:start-job-speaker", "FF31A0000100", "Kitchen");
        // Sets the speaker's "streams" status field to the largest int, written as the decimal
        // string "2147483647".
        speaker.statusFields.put("streams", String.valueOf(Integer.MAX_VALUE));
        speaker.serve(true);
        // Publishes the port the speaker got, under the property that stopTheSpeaker clears.
        System.setProperty("audiocast.speaker.port", String.valueOf(speaker.port()));
    }

    /**
     * Collects the activities started from the given one, keyed by class name, or by action when
     * the intent has no component. It keeps polling every 20 ms until at least count intents are
     * seen and the queue is empty, or 5 s pass. With count 0 it returns at the first empty poll. A
     * page started twice is counted twice but kept once, because the later intent overwrites the
     * earlier one.
     */
    private static Map<String, Intent> started(Activity activity, int count) throws InterruptedException {
        Map<String, Intent> intents = new HashMap<>();
        long end = System.currentTimeMillis() + 5000;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // For example, with count 2 the polls return the main screen, then add-a-speaker, then
            // null, and the loop ends on that null.
            if (intent == null && seen >= count) {
                break;
            } else if (intent == null) {
                Thread.sleep(20);
            } else {
                seen++;
                intents.put(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName(), intent);
            }
        }
        return intents;
    }

    /** Idles the main looper 100 ms at a time, for up to 15 s, until the app has sent the broadcast. */
    private static boolean sentWhileIdling(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Every broadcast sent so far is checked, including those sent before this call.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Advances the main looper's clock, running each task that falls due within that span.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Replaces the Wi-Fi network info. Only the state differs between the two cases; the network
     * is reported as available either way.
     */
    private static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The arguments are detailed state, type, subtype 0, available, and state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Lists a speaker without any network behind it, under the same uuid the loopback speaker
     * uses. The no-Wi-Fi test uses it to show that a known speaker still leads to the Wi-Fi step.
     */
    private static void knowSpeaker() {
        DeviceItem speaker = new DeviceItem();
        speaker.uuid = "uuid:start-job-speaker";
        speaker.Name = "Kitchen";
        speaker.ssidName = "Kitchen";
        speaker.IP = "127.0.0.1";
        // Set to "master", unlike the "end release" placeholder rows that listingTheSpeaker skips.
        speaker.pendSlave = "master";
        UpnpDeviceManager.getInstance().addDeviceByUuid(speaker.uuid, speaker);
    }

    /** Runs the start from the launcher to the add-a-speaker page, as Splash2Activity hands it on. */
    private static LinkDeviceAddActivity startToAddSpeaker(Map<String, Intent> splash2Started) throws Exception {
        // setup() takes the splash through create, start and resume, and by the end it has already
        // finished itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        Intent toSplash2 = started(splash, 1).get(Splash2Activity.class.getName());
        assertNotNull(toSplash2);

        Splash2Activity splash2 = Robolectric.buildActivity(Splash2Activity.class, toSplash2).setup().get();
        // Three seconds on the looper clock let Splash2's delayed handoff run.
        idle(3);
        // Splash2 starts two pages, the main screen and add-a-speaker, so started() waits for
        // both.
        splash2Started.putAll(started(splash2, 2));
        Intent toAdd = splash2Started.get(LinkDeviceAddActivity.class.getName());
        assertNotNull(splash2Started.get(MusicContentPagersActivity.class.getName()));
        assertNotNull(toAdd);
        assertTrue(splash2.isFinishing());
        // Robolectric does not launch started activities itself, so the add page is built from
        // Splash2's intent.
        return Robolectric.buildActivity(LinkDeviceAddActivity.class, toAdd).setup().get();
    }

    private static Fragment shownStep(LinkDeviceAddActivity add) {
        // The step the add page shows is whatever fragment fills vlink_add_frame.
        return add.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
    }

    /**
     * From the launcher, with the stand-in speaker switched on, to the main screen that add-a-speaker
     * gives way to once the app's own discovery found it.
     */
    private ActivityController<MusicContentPagersActivity> startToMainScreen() throws Exception {
        setWifi(true);
        speakerOnTheNetwork();
        Map<String, Intent> fromSplash2 = new HashMap<>();
        LinkDeviceAddActivity add = startToAddSpeaker(fromSplash2);
        // Switched on after the first search, the speaker is found by the periodic one.
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) != null));
        // With Wi-Fi up, the add page is entered with "home oncreated"; without it the extra is
        // "no wifi".
        assertEquals("home oncreated",
                fromSplash2.get(LinkDeviceAddActivity.class.getName()).getStringExtra("LinkLoader"));
        // Gives the add page's delayed work time to react to the listed speaker and finish.
        idle(3);

        assertTrue(add.isFinishing());
        // Count 0 takes only what is already queued, since the add page has finished by this
        // point.
        Intent toMain = started(add, 0).get(MusicContentPagersActivity.class.getName());
        assertNotNull(toMain);
        // Returns the controller rather than the activity, so a caller can drive the lifecycle
        // through pause, stop and restart.
        return Robolectric.buildActivity(MusicContentPagersActivity.class, toMain).setup();
    }

    /** The speaker list of the main screen, which is shown and lists the stand-in speaker first. */
    private static ListView listingTheSpeaker(MusicContentPagersActivity main) {
        assertFalse(main.isFinishing());
        // The vfrag container must hold a fragment for the speaker list to be in place.
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.vfrag));
        ListView speakers = main.findViewById(R.id.vdslv);
        List<String> names = new ArrayList<>();
        for (DeviceItem item : ((DeviceListAdapter2) speakers.getAdapter()).getDevices()) {
            if (!"end release".equals(item.pendSlave)) { // the placeholder rows closing the list
                names.add(item.Name + " (" + item.uuid + ")");
            }
        }
        System.out.println("The start ended on " + main.getClass().getSimpleName() + ", listing " + names);
        // The first entry of the full list, placeholder rows included, must be the loopback
        // speaker.
        DeviceItem listed = ((DeviceListAdapter2) speakers.getAdapter()).getDevices().get(0);
        assertEquals("uuid:start-job-speaker", listed.uuid);
        assertEquals("Kitchen", listed.Name);
        return speakers;
    }

    @Test
    public void speakerFoundOnTheNetworkLeadsFromSplashToTheMainScreen() throws Exception {
        MusicContentPagersActivity main = startToMainScreen().get();
        idle(1);
        ListView speakers = listingTheSpeaker(main);
        // Dismisses the first-run tip, as a user would.
        main.findViewById(R.id.vimg_know).performClick();
        idle(1);
        // The list must be shown with rows laid out, and the vfrag container must have a height.
        assertTrue(speakers.isShown() && speakers.getChildCount() > 0 && main.findViewById(R.id.vfrag).getHeight() > 0);
        ListView menu = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The menu list is taken from whichever FragMenuContentLT the loop meets last.
            menu = fragment instanceof FragMenuContentLT ? fragment.getView().findViewById(R.id.vlist) : menu;
        }
        int tuneIn = 0;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row is built from the adapter directly, so rows scrolled off screen are counted
            // too.
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.vtitle);
            tuneIn += title != null && "TuneIn".contentEquals(title.getText()) ? 1 : 0;
        }
        assertEquals(1, tuneIn);
        // The first-run status set in forgetSpeakers makes the main screen start the privacy
        // policy.
        assertNotNull(started(main, 1).get(PrivacyPolicyActivity.class.getName()));
    }

    /**
     * At the first start the main screen opens the privacy policy over itself and is stopped under
     * it when the app chooses the speaker; after Accept the main screen is back with the play page
     * that the chosen speaker's source picks.
     */
    @Test
    public void speakerChosenUnderThePrivacyPolicyHasItsPlayPanelAfterAccept() throws Exception {
        ActivityController<MusicContentPagersActivity> controller = startToMainScreen();
        MusicContentPagersActivity main = controller.get();
        Intent toPolicy = started(main, 1).get(PrivacyPolicyActivity.class.getName());
        assertNotNull(toPolicy);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, toPolicy).setup().get();
        // Takes the main screen through what it goes through when the policy opens over it.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The app chooses the speaker (DeviceListAdapter2.showDevice) and tells the screen by broadcasts.
        assertTrue(sentWhileIdling("ct header alias"));
        // One more second lets the screen handle the broadcasts before the current device is
        // checked.
        idle(1);
        assertTrue(WAApplication.instance.currentDevice != null && speaker.udn.equals(WAApplication.instance.currentDevice.uuid));

        policy.findViewById(R.id.accept).performClick();
        assertTrue(policy.isFinishing());
        // After Accept, the main screen comes back through restart and resume.
        controller.restart().resume();
        idle(1);
        listingTheSpeaker(main);
        // The play page is looked up by the "sliding up" tag it is added under.
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag("sliding up");
        assertTrue(String.valueOf(panel), panel instanceof PlayControlFragment && panel.isResumed() && panel.getView() != null);
    }

    @Test
    public void speakerAnnouncedOverMdnsIsSeenOnceTheNetworkIsUp() throws Exception {
        setWifi(true);
        speakerOnTheNetwork();
        // The connectivity broadcast tells the app that the network is up before the splash
        // starts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The mDNS side registers the speaker by its udn first, then the device list picks it up.
        assertTrue(waitFor(() -> ObjectRegistry.get(speaker.udn) != null));
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn) != null));
    }

    @Test
    public void noSpeakerKeepsAddSpeakerAtTheWifiPasswordStep() throws Exception {
        setWifi(true);
        // No speaker is served here, so discovery finds nothing.
        LinkDeviceAddActivity add = startToAddSpeaker(new HashMap<>());
        idle(3);

        assertFalse(add.isFinishing());
        // Count 0 reads only what is queued; the main screen must not be among those intents.
        assertNull(started(add, 0).get(MusicContentPagersActivity.class.getName()));
        assertTrue(shownStep(add) instanceof FragEasyLinkInputPwd);
        System.out.println("With no speaker the start ended on " + add.getClass().getSimpleName() + " ("
                + shownStep(add).getClass().getSimpleName() + "), listing no speaker");
    }

    /** Splash 2's delayed entry and the end of its fade-in both lead on; each next page opens once. */
    @Test
    public void splashOpensTheMainScreenAndAddSpeakerOnce() throws Exception {
        setWifi(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent toSplash2 = started(splash, 1).get(Splash2Activity.class.getName());
        Splash2Activity splash2 = Robolectric.buildActivity(Splash2Activity.class, toSplash2).setup().get();
        idle(3);
        // The idle covers the delayed entry; the real-time sleep gives the fade-in's end time to
        // fire as well.
        Thread.sleep(1000);
        List<String> pages = new ArrayList<>();
        // Drains every intent without merging duplicates, unlike started(), so a page opened twice
        // would show up twice.
        for (Intent intent; (intent = shadowOf(splash2).getNextStartedActivity()) != null; ) {
            pages.add(intent.getComponent().getClassName());
        }
        // Sorted by name: after the shared package prefix, "MusicContentPagersActivity" has 'M'
        // (77) and "easylink..." has 'e' (101), so the main screen comes first.
        pages.sort(null);
        assertEquals(List.of(MusicContentPagersActivity.class.getName(), LinkDeviceAddActivity.class.getName()), pages);
    }

    @Test
    public void withoutWifiAddSpeakerAsksForWifi() throws Exception {
        setWifi(false);
        // A speaker is already in the list, yet the missing Wi-Fi still decides the step.
        knowSpeaker();
        Map<String, Intent> fromSplash2 = new HashMap<>();
        LinkDeviceAddActivity add = startToAddSpeaker(fromSplash2);
        idle(3);

        assertEquals("no wifi", fromSplash2.get(LinkDeviceAddActivity.class.getName()).getStringExtra("LinkLoader"));
        assertFalse(add.isFinishing());
        assertTrue(shownStep(add) instanceof FragEasyLinkNoWifi);
    }
}
