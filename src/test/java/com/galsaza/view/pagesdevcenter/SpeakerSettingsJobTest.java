/*
 * Drives the app's speaker settings screens under Robolectric against a LoopbackSpeaker that
 * discovery finds, then checks what the speaker recorded (its commands, its UART values) and what
 * the screens show. setUp puts the "Kitchen" speaker on the network before each case, and tearDown
 * stops the app's services, every speaker and the discovery service, and empties the device
 * manager so the next case starts with no devices. The helpers mainScreen, openOption, openLight
 * and started build a screen and follow the screens it launches. await and settle run the main
 * looper while work on other threads finishes, and queries and renames count the traffic the
 * speaker recorded.
 */
package com.galsaza.view.pagesdevcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.common.passthrough.PassThroughListener;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesdevcenter.local.LocalSettingActivity;
import com.galsaza.view.pagesdevcenter.local.iperf.IperfInfoAdapter;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.views.view.seekbar.rbalarm.AlarmRangeBar;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.galsaza.service.DiscoveryJobTest;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;

import standin.speaker.LoopbackSpeaker;

/**
 * Speaker settings against the speaker stand-in, found by the app's discovery: its HTTP API
 * (rename, sleep timer, its log), its UART pass-through port (EQ, bass and treble, lights) and its iperf
 * server. Each page opens from the main screen: the speaker's options, its light icon, or the local settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsJobTest {

    /**
     * The speaker from setUp, listed as "Kitchen"; most assertions read its recorded commands and
     * UART values.
     */
    private LoopbackSpeaker speaker;
    /**
     * Extra speakers a case starts; tearDown stops each one, so any speaker a case adds must go in
     * here.
     */
    private final List<LoopbackSpeaker> others = new ArrayList<>();
    /**
     * Discovery service from DiscoveryJobTest.onTheNetwork; destroyed in tearDown.
     */
    private ServiceController<LoopbackUpnpService> upnp;

    @Before
    public void setUp() throws Exception {
        speaker = new LoopbackSpeaker("uuid:settings-test", "FF31A0000030", "Kitchen");
        // Status fields are set before onTheNetwork, so they are already in place when discovery
        // first reads the speaker's status.
        speaker.statusFields.put("project", "iEAST-01");
        speaker.statusFields.put("lbc_support", "1");
        upnp = DiscoveryJobTest.onTheNetwork(speaker);
    }

    @After
    public void tearDown() throws Exception {
        // System properties live for the whole JVM, so a value left here would carry into the next
        // case.
        System.clearProperty("audiocast.speaker.port");
        WAApplication.instance.pauseServices();
        speaker.stop();
        others.forEach(LoopbackSpeaker::stop);
        upnp.destroy();
        // The device manager is a singleton: devices found here would otherwise still be listed in
        // the next case.
        UpnpDeviceManager.getInstance().clearDevices();
    }

    /** The main screen, where the speaker's row lists it. */
    private static MusicContentPagersActivity mainScreen() {
        // setup() takes the activity through create, start and resume, so its views and adapters
        // exist on return.
        return Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
    }

    /** Taps the speaker's settings on the main screen, then the option of that title. */
    private static MusicContentPagersActivity openOption(String title) {
        // Uses the name given to the speaker in setUp.
        return openOption("Kitchen", title);
    }

    /** Taps the settings of the speaker's row that shows name on the main screen, then the option of that title. */
    private static MusicContentPagersActivity openOption(String name, String title) {
        MusicContentPagersActivity main = mainScreen();
        ListView speakers = main.findViewById(R.id.vdslv);
        // Each row is built fresh through getView with no recycled view; there is no break, so
        // every row showing the name gets its settings icon clicked and the last popup opened
        // wins.
        for (int i = 0; i < speakers.getAdapter().getCount(); i++) {
            View row = speakers.getAdapter().getView(i, null, speakers);
            TextView shown = row.findViewById(R.id.drag_handle_title);
            if (shown != null && name.contentEquals(shown.getText())) {
                row.findViewById(R.id.vmenu_setting_device).performClick();
            }
        }
        // If no row matched, this call opened no popup, so the latest popup is whatever an earlier
        // step opened.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            TextView row = options.getAdapter().getView(i, null, options).findViewById(R.id.vtitle);
            if (row != null && title.contentEquals(row.getText())) {
                // The item id passed is the position itself.
                options.performItemClick(null, i, i);
            }
        }
        // Returned so callers can pass it to started() and read the screens the click launched.
        return main;
    }

    /** The next screen of this class that activity started, past the others it started. */
    private static <T extends Activity> ActivityController<T> started(Activity activity, Class<T> screen) {
        Intent intent;
        // Intents for other screens are consumed while looking, so a later call cannot find them.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** With three speakers on the network, the rename from the third's options reaches the third alone. */
    @Test
    public void renameFromTheThirdSpeakersOptionsSendsItTheChosenNameKeepsItLocallyAndCloses() throws Exception {
        // serve(true) has the new speakers answer, and the await below waits until the device
        // manager knows both by UDN, so the main screen lists three rows.
        LoopbackSpeaker attic = new LoopbackSpeaker("uuid:settings-attic", "FF31A0000031", "Attic").serve(true);
        LoopbackSpeaker porch = new LoopbackSpeaker("uuid:settings-porch", "FF31A0000032", "Porch").serve(true);
        others.addAll(List.of(attic, porch));
        await(() -> others.stream().allMatch(s -> UpnpDeviceManager.getInstance().findDeviceByUuid(s.udn) != null));
        AliasSettingActivity activity = started(openOption("Porch", "Name Device"), AliasSettingActivity.class).get();
        ListView list = activity.findViewById(R.id.vlist);
        // The name is read from the list before the click, so the assertions hold whatever names
        // the list offers at position 2.
        String name = (String) list.getAdapter().getItem(2);
        list.performItemClick(null, 2, 2);
        activity.findViewById(R.id.vmore).performClick();

        // The page finishing is the sign the rename round trip has completed.
        await(activity::isFinishing);
        assertTrue(porch.commands.toString(), porch.commands.contains("setDeviceName:" + name));
        assertEquals(name, WAApplication.instance.selectedDevice.Name);
        assertEquals(name, porch.name);
        // Neither Kitchen nor Attic may have received any setDeviceName command.
        assertEquals("renames of the first and second", 0, renames(speaker) + renames(attic));
    }

    @Test
    public void aRefusedRenameIsRetriedThreeTimesThenGivenUp() throws Exception {
        // The speaker refuses every setDeviceName, so the app sees each attempt fail.
        speaker.failing.add("setDeviceName");
        AliasSettingActivity activity = started(openOption("Name Device"), AliasSettingActivity.class).get();
        ListView list = activity.findViewById(R.id.vlist);
        list.performItemClick(null, 3, 3);
        activity.findViewById(R.id.vmore).performClick();

        // Four is the first attempt plus three retries; settle then gives about 300 ms for a fifth
        // to show up before the count is checked as exactly 4.
        await(() -> renames(speaker) >= 4);
        settle();
        assertEquals(speaker.commands.toString(), 4, renames(speaker));
    }

    @Test
    public void bassAndTrebleFromTheSpeakersOptionsReachTheSpeakerAndShowBackOnReopening() {
        ActivityController<BassTrebleActivity> page = started(openOption("Bass & Treble"), BassTrebleActivity.class);
        BassTrebleActivity activity = page.get();
        SeekBar bass = activity.findViewById(R.id.sb_bass);
        SeekBar treble = activity.findViewById(R.id.sb_treble);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
        // as at the end of a drag.
        bass.setProgress(7);
        shadowOf(bass).getOnSeekBarChangeListener().onStopTrackingTouch(bass);
        treble.setProgress(1);
        shadowOf(treble).getOnSeekBarChangeListener().onStopTrackingTouch(treble);

        // Treble is sent last, so waiting for it covers both. The shown numbers imply an offset of
        // 5: progress 7 becomes 7 - 5 = 2, sent as "B02", and progress 1 becomes 1 - 5 = -4, sent
        // as "T-4".
        await(() -> "T-4".equals(speaker.uart.values.get("T")));
        assertEquals("B02", speaker.uart.values.get("B"));
        assertEquals(2, WAApplication.instance.selectedDevice.bassValue);
        assertEquals(-4, WAApplication.instance.selectedDevice.trebleVlue);

        // Destroying the controller makes the second opening a new activity, which must load the
        // values again rather than keep the bars' state.
        activity.findViewById(R.id.vback).performClick();
        page.pause().stop().destroy();
        BassTrebleActivity again = started(openOption("Bass & Treble"), BassTrebleActivity.class).get();
        SeekBar bassShown = again.findViewById(R.id.sb_bass);
        SeekBar trebleShown = again.findViewById(R.id.sb_treble);
        await(() -> bassShown.getProgress() == 7 && trebleShown.getProgress() == 1);
    }

    /**
     * Opened three times, the EQ page shows the level the speaker reports each time: a tap steps
     * treble up from it, and an answer to an earlier query arriving after the tap does not undo it.
     * On the last opening the speaker's status is read again, which replaces its provider, and the
     * page's second query, 3 s on, still brings the speaker's level.
     */
    @Test
    public void theEqFromTheSpeakersOptionsShowsTheSpeakersLevelEachTimeAndStepsTrebleUpFromIt() throws Exception {
        // Each opening puts a different level into UART value "1" (105, 106, 107), so a page that
        // showed a stale level from an earlier opening would step from the wrong number.
        for (int opening = 0; opening < 3; opening++) {
            int level = 105 + opening;
            speaker.uart.values.put("1", String.valueOf(level));
            ActivityController<ContainerActivity> page = started(openOption("EQ"), ContainerActivity.class);
            View circles = page.get().findViewById(R.id.circle_seekbar_layout);
            // Taps are sent only once the circle layout is shown.
            await(() -> circles.getVisibility() == View.VISIBLE);
            if (opening == 2) {
                // refreshDevice reads the speaker's status again; waiting until the provider
                // differs from the one captured at open confirms the replacement happened before
                // the level changes.
                DlnaServiceProvider atOpen = ServiceManager.getInstance().getProvider(speaker.udn);
                WAApplication.upnpDeviceManager.refreshDevice(speaker.udn);
                await(() -> ServiceManager.getInstance().getProvider(speaker.udn) != atOpen);
                // 102 is set after the replacement, so only a query made after it can bring this
                // level.
                level = 102;
                speaker.uart.values.put("1", String.valueOf(level));
                // The query count is taken before 3 s of main-looper time pass; a higher count
                // afterwards shows the page's second query went out.
                int queries = queries();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
                await(() -> queries() > queries);
                settle();
            }

            View treble = page.get().findViewById(R.id.circle_seekbar1);
            stepUp(treble);
            // Injects a reply carrying the level from before the first tap, as a late answer to an
            // earlier query. From 105: the first tap gives 106, and the second must give 107 = 105
            // + 2; if the late reply reset the level, the result would be 106 and the await fails.
            new PassThroughListener(speaker.udn).onReceive("MCU+PAS+" + level + "&");
            stepUp(treble);
            String stepped = String.valueOf(level + 2);
            await(() -> stepped.equals(speaker.uart.values.get("1")));
            page.get().findViewById(R.id.vback).performClick();
            page.pause().stop().destroy();
        }
    }

    @Test
    public void theSleepTimerRowOfTheSpeakersOptionsSetsChangesAndCancelsTheSpeakersTimer() {
        // The sleep timer lives in the options popup itself and opens no new screen, so the
        // popup's content is read again.
        openOption("Sleep Timer");
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Lets the popup's rows bind before their views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Switch timer = options.findViewById(R.id.cb_sleep_time);
        TextView shown = options.findViewById(R.id.valarm_timedown);
        AlarmRangeBar bar = options.findViewById(R.id.alarm_rangebar);
        // Switching on shows "10 min", sent as setShutdown:600 (10 × 60 s).
        timer.performClick();
        await(() -> "10 min".contentEquals(shown.getText()));
        long now = SystemClock.uptimeMillis();
        // An up event at 55% of the bar's width, which the page shows as "60 min"
        // (setShutdown:3600).
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 0.55f, 1f, 0));
        await(() -> "60 min".contentEquals(shown.getText()));
        // The second click switches the timer off, which the speaker records as setShutdown:-1 and
        // shutdown -1.
        timer.performClick();

        await(() -> speaker.shutdown == -1 && speaker.commands.contains("setShutdown:-1"));
        // Exact order with no repeats: one command for each user step.
        assertEquals(Arrays.asList("setShutdown:600", "setShutdown:3600", "setShutdown:-1"),
                speaker.commands.stream().filter(c -> c.startsWith("setShutdown:")).collect(Collectors.toList()));
        assertEquals("", shown.getText().toString());
    }

    /** A tap on the right half of an EQ circle, which steps it up. */
    private static void stepUp(View circle) {
        long now = SystemClock.uptimeMillis();
        // x is the circle's last pixel on the right, so the tap lands in its right half; the
        // looper is idled so the step is handled before the next call.
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, circle.getWidth() - 1f, 1f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLightIconOfTheSpeakersRowOpensTheSwitchThatTurnsItsLightOnAndShowsItOnReopening() {
        ActivityController<ContainerActivity> page = openLight();
        Switch light = page.get().findViewById(R.id.onOff);
        // The switch is marked pressed, as a finger would leave it, before the click toggles it.
        light.setPressed(true);
        light.performClick();
        await(() -> "ON".equals(speaker.uart.values.get("light")));

        page.get().findViewById(R.id.vback).performClick();
        page.pause().stop().destroy();
        ContainerActivity again = openLight().get();
        // A new page has to read the light's state back from the speaker to show the switch
        // checked.
        await(() -> ((Switch) again.findViewById(R.id.onOff)).isChecked());
    }

    /** The Adjustment row of the light's page opens two tabs; the one titled frag_Color shows the color disk. */
    @Test
    public void theColorTabOfTheLightsAdjustmentShowsTheColorDisk() {
        ContainerActivity page = openLight().get();
        ListView rows = page.findViewById(R.id.list);
        // Position 1 is the Adjustment row.
        rows.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab views are the children of the tab strip's first child, and each is a TextView
        // whose text is its title.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) page.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("frag_Color".contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
            }
        }
        // One second of looper time lets the pager's scroll to the tab run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ((View) page.findViewById(R.id.pager)).computeScroll(); // as the next frame does: the tab's scroll ends
        // getGlobalVisibleRect is true only when some part of the color disk is on screen.
        assertTrue(page.findViewById(R.id.vimg_color).getGlobalVisibleRect(new Rect()));
    }

    /** Taps the light icon of the speaker's row on the main screen. */
    private static ActivityController<ContainerActivity> openLight() {
        MusicContentPagersActivity main = mainScreen();
        ListView speakers = main.findViewById(R.id.vdslv);
        // Row 0 is Kitchen, the only speaker in cases that use this helper.
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vdev_light).performClick();
        return started(main, ContainerActivity.class);
    }

    @Test
    public void localSettingsReadTheSpeakersLogForFeedbackAndRunIperfAgainstIt() throws Exception {
        MusicContentPagersActivity main = mainScreen();
        ListView speakers = main.findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vsong_album).performClick();
        main.findViewById(R.id.vset_local).performClick();
        LocalSettingActivity settings = started(main, LocalSettingActivity.class).get();
        ListView rows = settings.findViewById(R.id.vlist);
        // Row 1 starts the log read: the speaker first gets getsyslog, and after 4 s of looper
        // time the app fetches /data/sys.log.
        rows.getAdapter().getView(1, null, rows).performClick();
        await(() -> speaker.commands.contains("getsyslog"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        await(() -> speaker.commands.contains("/data/sys.log"));

        // The last row opens the iperf page.
        rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lines = settings.findViewById(R.id.recycle_view);
        List<Integer> inserted = new ArrayList<>();
        // Registered before the run starts, so every insert the adapter reports is recorded with
        // its start position.
        lines.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        settings.findViewById(R.id.btn_start).performClick();
        // Items are null until the run has produced output; the run must show the connect line for
        // the speaker's host on port 5001 and the first one-second interval.
        await(() -> ((IperfInfoAdapter) lines.getAdapter()).getItems() != null
                && ((IperfInfoAdapter) lines.getAdapter()).getItems().contains("Connecting to host " + speaker.host() + ", port 5001")
                && ((IperfInfoAdapter) lines.getAdapter()).getItems().stream().anyMatch(l -> l.startsWith("0-1 sec")));
        // The speaker's iperf server must have received bytes, not only a connection.
        assertTrue(speaker.iperf.received.get() > 0);
        // Closing the server ends the run from the speaker's side, which the app reports as a line
        // starting "iperf failed".
        speaker.iperf.close();
        // the test ends once the app has shown the last line, so no line is left in flight
        await(() -> ((IperfInfoAdapter) lines.getAdapter()).getItems().stream().anyMatch(l -> l.startsWith("iperf failed")));
        // each line is told to the list at the place it was added: 0, 1, 2, ...
        assertEquals(IntStream.range(0, inserted.size()).boxed().collect(Collectors.toList()), inserted);
    }

    private int queries() {
        // Counts the EQ queries the speaker's UART received.
        return (int) speaker.uart.received.stream().filter("MCU+PAS+EQG&"::equals).count();
    }

    private static long renames(LoopbackSpeaker speaker) {
        // Each rename attempt is recorded as one command starting "setDeviceName:".
        return speaker.commands.stream().filter(c -> c.startsWith("setDeviceName:")).count();
    }

    private static void await(BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time; each round runs the main-looper tasks that are due
        // and sleeps 20 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more, so a case passes if it holds at the deadline.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        // Fifteen rounds of idle plus 20 ms, about 300 ms, with no condition: used to let late
        // traffic arrive before a count is checked.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
