/*
 * Opens the alarm settings of one loopback speaker from its options on the main screen, then
 * checks the alarm list and the adding, editing and sending of alarms against what the speaker
 * records. Setup gives the speaker two stored alarms and two key-mapped presets, sets the default
 * time zone to UTC so list times are predictable, puts the speaker on the network and opens the
 * alarms page; teardown restores the zone and releases the speaker and service. All screen work
 * goes through whatever fragment sits in R.id.vfrag, whose vmore button opens a new alarm from the
 * list and saves from the form. await polls a condition for up to ten seconds while draining the
 * main looper.
 */
package com.galsaza.view.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.service.DiscoveryJobTest;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.speaker.LoopbackSpeaker;

/**
 * Alarms of the speaker stand-in, found by the app's discovery, which keeps the alarms it is sent and lists them, holds two
 * presets, and tells its date and time in its status. The alarms open from the speaker's options
 * on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {

    private LoopbackSpeaker speaker;
    private TimeZone zone;
    /**
     * Alarm page opened in setup; each test starts on its list.
     */
    private AlarmSettingMainActivity activity;
    private ServiceController<LoopbackUpnpService> upnp;

    @Before
    public void setUp() throws Exception {
        speaker = new LoopbackSpeaker("uuid:alarm-speaker", "FF31A0000020", "Bedroom");
        // clock_1 is enabled and set for 06:45:00; the list shows it in its first row.
        speaker.keepAlarm("clock_1", "Enable", "Once", "PlayKeyMap", "", "06:45:00", "2", "30");
        // clock_3 is disabled, plays a queue, and its context is clock_3_Morning, which the edit
        // test expects kept.
        speaker.keepAlarm("clock_3", "Disable", "EveryDay", "PlayQueue", "1000001", "21:30:00", "clock_3_Morning", "40");
        // Two presets, so the preset picker lists two rows, the first named Morning radio.
        speaker.keyMapping = "<KeyList><ListName>KeyMappingQueue</ListName><MaxNumber>2</MaxNumber>"
                + "<Key1><Name>Morning radio</Name><Url>http://127.0.0.1/a</Url><Source>TuneIn</Source><Radio>1</Radio></Key1>"
                + "<Key2><Name>Jazz</Name><Url>http://127.0.0.1/b</Url><Source>Deezer</Source><Radio>0</Radio></Key2></KeyList>";
        // The default zone is saved here and set to UTC, so 06:45:00 shows as 6:45 AM; teardown
        // puts it back.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        upnp = DiscoveryJobTest.onTheNetwork(speaker);
        activity = openAlarms();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("audiocast.speaker.port");
        speaker.stop();
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
    }

    /** Taps the speaker's settings on the main screen, then Alarm Clock, the first of its options. */
    private static AlarmSettingMainActivity openAlarms() {
        // The speaker is expected at position 0 of this fresh main screen's device list.
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        ListView speakers = main.findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
        // The latest popup is the options menu, and its content view is itself the list.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Alarm Clock", rowText(options, 0));
        // performItemClick passes position 0 to the listener; no row view is needed for that.
        options.performItemClick(null, 0, 0);
        // Robolectric does not launch activities, so the alarm page is built from the intent the
        // main screen started.
        AlarmSettingMainActivity alarms = Robolectric.buildActivity(AlarmSettingMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return alarms;
    }

    @Test
    public void theSpeakersOptionsOpenItsAlarmsWhereOneIsAddedWithAPresetAndAnotherEdited() {
        ListView list = (ListView) activity.findViewById(R.id.listview_all_alarm);
        await(() -> list.getAdapter().getCount() == 2);
        // In UTC, 06:45:00 shows as 6:45 AM, followed by the name and a check mark, separated by
        // two spaces.
        assertEquals("6:45 AM  clock_1  \u2713", rowText(list, 0));

        // vmore on the list opens a new alarm form, and relative_music then opens the choice of
        // music source.
        click(activity, R.id.vmore);
        click(activity, R.id.relative_music);
        ((ListView) activity.findViewById(R.id.frg_ttmusic_listview)).performItemClick(null, 0, 0);
        idle();
        // The first row of the preset list is Key1, Morning radio.
        ListView presets = (ListView) activity.findViewById(R.id.vlist1);
        await(() -> presets.getChildCount() == 2);
        presets.performItemClick(null, 0, 0);
        // vmore confirms the preset and vback returns to the form, which then shows the chosen
        // music.
        click(activity, R.id.vmore);
        click(activity, R.id.vback);
        assertEquals("Morning radio", ((TextView) activity.findViewById(R.id.choos_music_text)).getText().toString());
        // vmore on the form saves the alarm, giving the list a third row.
        click(activity, R.id.vmore);
        await(() -> list.getAdapter().getCount() == 3);
        Map<String, String> added = speaker.callsOf("SetAlarmQueue").get(0);
        // The new alarm takes the free name clock_2 between clock_1 and clock_3 and plays key map
        // entry 1, the preset chosen.
        assertEquals(added.toString(), "clock_2 Enable PlayKeyMap 1", added.get("AlarmName") + " " + added.get("Enable")
                + " " + added.get("Operation") + " " + added.get("Context"));

        // Row 2 opens for editing; saving it must send clock_3 back with its operation and context
        // unchanged.
        list.performItemClick(null, 2, 2);
        idle();
        click(activity, R.id.vmore);
        // Saving the edit is the second SetAlarmQueue call.
        await(() -> speaker.callsOf("SetAlarmQueue").size() == 2);
        String edited = speaker.alarms.get("clock_3");
        assertTrue(edited, edited.contains("<Operation>PlayQueue</Operation>") && edited.contains("<Context>clock_3_Morning</Context>"));
        // After saving, the page returns to the alarm list fragment.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAlarmLists);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAlarmLists);
    }

    /** Singapore's offset is +8 today and was +7:30 on 1 January 1970. */
    @Test
    public void theListShowsAnAlarmAtTodaysOffsetOfThePhonesZone() {
        // Set after the page opened; the row must show 06:45 UTC plus 8 hours, 2:45 PM, not plus
        // 7:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        ListView list = (ListView) activity.findViewById(R.id.listview_all_alarm);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("2:45 PM  clock_1  \u2713", rowText(list, 0));
    }

    @Test
    public void aQueueSourceIsBackedUpOnTheSpeakerBeforeTheAlarmThatPlaysIt() {
        FragAlarmSetting setting = openNewAlarm();
        AlbumInfo song = new AlbumInfo();
        song.title = "Morning";
        song.playUri = "http://127.0.0.1/morning.mp3";
        // The MyFavouriteQueue type makes the chosen music a queue, which the speaker must hold
        // before the alarm can play it.
        AlarmMusicItem favourite = new AlarmMusicItem("MyFavouriteQueue", song);
        favourite.setName("Morning");
        // Hands the form its music choice directly instead of going through the picker.
        activity.setSelectedItem(favourite);
        setting.getView().findViewById(R.id.vmore).performClick();

        await(() -> !speaker.callsOf("SetAlarmQueue").isEmpty());
        // Copied so the filtering below leaves the speaker's own list untouched.
        List<String> sent = new ArrayList<>(speaker.calls);
        // Only backup and alarm calls are kept, in arrival order, so BackUpQueue at index 0 shows
        // the backup came first.
        sent.removeIf(call -> !call.startsWith("BackUpQueue ") && !call.startsWith("SetAlarmQueue "));
        assertTrue(sent.toString(), sent.get(0).startsWith("BackUpQueue QueueContext=") && sent.get(0).contains("http://127.0.0.1/morning.mp3"));
        Map<String, String> alarm = speaker.callsOf("SetAlarmQueue").get(0);
        // The alarm must play the queue whose context ends with _Morning, the chosen name.
        assertTrue(alarm.toString(), alarm.get("Operation").equals("PlayQueue") && alarm.get("Context").endsWith("_Morning"));
    }

    @Test
    public void aNewAlarmWithoutMusicIsNotSent() throws Exception {
        FragAlarmSetting setting = openNewAlarm();
        // Saving with no music chosen.
        setting.getView().findViewById(R.id.vmore).performClick();
        // About 500 ms of looper idling and sleeps gives any send time to arrive.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        // Both call lists empty print as "[][]".
        assertEquals("[][]", speaker.callsOf("BackUpQueue").toString() + speaker.callsOf("SetAlarmQueue"));
    }

    @Test
    public void aTappedAlarmOpensForEditing() {
        ListView list = (ListView) activity.findViewById(R.id.listview_all_alarm);
        // getChildCount counts laid-out rows, so this waits until both are on screen, which the
        // touch coordinates need.
        await(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        // The touch goes to the centre of the second row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real press and release 50 ms apart rather than performItemClick, so the list's own tap
        // handling decides.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets any click the list posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAlarmSetting);
    }

    private FragAlarmSetting openNewAlarm() {
        android.view.View list = activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView();
        // The list fragment's vmore opens a new alarm form, which takes the list's place in vfrag.
        list.findViewById(R.id.vmore).performClick();
        idle();
        return (FragAlarmSetting) activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Option rows are plain TextViews; alarm rows hold their text in vtitle.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.vtitle))).getText().toString();
    }

    private static void click(AlarmSettingMainActivity activity, int id) {
        // Acts on whatever fragment is in vfrag at that moment, then drains the looper.
        activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) {
        // Ten seconds of wall time; each pass drains the looper, then sleeps 20 ms so the
        // speaker's threads can answer.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // On timeout the message lists every call the speaker took, to show what did arrive.
        assertTrue("condition not met in time: " + speaker.calls, condition.getAsBoolean());
    }
}
