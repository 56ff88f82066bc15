package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.WAApplication;
import com.galsaza.lock.LPLockActivity;
import com.galsaza.lock.LockService;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;

/**
 * Job 3: play on the current speaker, against a stand-in speaker served over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOnSpeakerJobTest {

    private LoopbackSpeaker speaker;
    private DeviceItem item;
    private DlnaServiceProvider provider;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void pickTheSpeaker() throws Exception {
        speaker = new LoopbackSpeaker();
        item = speaker.select();
        provider = ServiceManager.getInstance().getService(item.uuid);
        speaker.infoEx.put("CurrentTransportState", "PLAYING");
        speaker.infoEx.put("TrackDuration", "00:03:35");
        speaker.infoEx.put("RelTime", "00:01:05");
        speaker.infoEx.put("TrackURI", "http://127.0.0.1/song.mp3");
        speaker.infoEx.put("TrackSource", "Local");
        speaker.infoEx.put("PlayMedium", "SONGLIST-LOCAL");
        speaker.infoEx.put("LoopMode", "2");
        speaker.infoEx.put("CurrentVolume", "55");
        speaker.infoEx.put("CurrentChannel", "0");
        speaker.infoEx.put("TimeStamp", "100");
        speaker.infoEx.put("InternetAccess", "1");
        speaker.infoEx.put("SlaveFlag", "0");
    }

    @After
    public void stopTheSpeaker() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        new FragMenuContentCT().clearPlayControlFragment();
        UpnpDeviceManager.getInstance().clearDevices();
        AppFirstTimeSessions.saveAppRunFirstStatus(true);
        speaker.stop();
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    private List<String> awaitCalls(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (speaker.calls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        synchronized (speaker.calls) {
            return new ArrayList<>(speaker.calls);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private LPLockActivity lockScreen() {
        return open(Robolectric.buildActivity(LPLockActivity.class));
    }

    @Test
    public void lockScreenPlayerControlsTheSpeakerAndShowsWhatItPlays() throws Exception {
        DeviceInfoExt ext = item.devInfoExt;
        provider.refreshPlaybackInfo(null);
        await(() -> ext.getDlnaTotalTime() == 215);
        assertEquals("PLAYING", ext.getDlnaPlayStatus());
        assertEquals(65, ext.getDlnaTickTime());
        assertEquals(55, ext.getDlnaCurrentVolume());
        assertEquals(2, ext.getDlnaPlayMode());
        assertEquals("http://127.0.0.1/song.mp3", ext.getDlnaTrackURI());
        assertEquals("GetInfoEx InstanceID=0", speaker.calls.get(0));

        ServiceController<LockService> lockController = Robolectric.buildService(LockService.class).create();
        LockService lockService = lockController.get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent shown = shadowOf(lockService).getNextStartedActivity();
        assertNotNull(shown);
        assertEquals(LPLockActivity.class.getName(), shown.getComponent().getClassName());
        LPLockActivity lock = open(Robolectric.buildActivity(LPLockActivity.class, shown));

        lock.findViewById(R.id.iv_play_pause).performClick();
        assertEquals("Pause InstanceID=0", awaitCalls(2).get(1));
        assertEquals("PAUSED_PLAYBACK", ext.getDlnaPlayStatus());
        lock.findViewById(R.id.iv_next).performClick();
        assertEquals("Next InstanceID=0", awaitCalls(3).get(2));
        lock.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("SetVolume InstanceID=0 Channel=Master DesiredVolume=65", awaitCalls(4).get(3));
        assertEquals(65, ext.getDlnaCurrentVolume());
        lockController.destroy();
    }

    @Test
    public void mainScreenPlayPanelShowsThePickedSpeakersSongStepsTheLoopModeAndMutes() throws Exception {
        AlbumInfo song = new AlbumInfo();
        song.title = "Harbour Lights";
        speaker.infoEx.put("TrackMetaData", MetadataBuilder.buildTrackMetadata(song, false));
        DeviceItem other = new DeviceItem();
        other.uuid = "uuid:other-speaker";
        other.Name = "Study";
        other.pendSlave = "master";
        for (DeviceItem listed : new DeviceItem[]{item, other}) {
            listed.IP = "127.0.0.1";
            UpnpDeviceManager.getInstance().addDeviceByUuid(listed.uuid, listed);
        }
        WAApplication.instance.currentDevice = other;
        provider.refreshPlaybackInfo(null);
        await(() -> "Harbour Lights".equals(item.devInfoExt.getAlbumInfo().title));
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        item.devInfoExt.setDlnaPlayMode(0);
        FragMenuContentCT.updatePlayControl(main, item.devInfoExt);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.vimg_know).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((ListView) main.findViewById(R.id.vdslv)).getChildAt(0);
        assertTrue(row.getHeight() >= row.findViewById(R.id.vsong_album).getHeight() + row.findViewById(R.id.vdevice_select_volseeker).getHeight() + row.findViewById(R.id.vmenu_setting).getHeight());
        row.findViewById(R.id.vsong_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag("sliding up");
        assertTrue(String.valueOf(panel), panel instanceof PlayControlFragment);
        assertEquals("Harbour Lights", ((TextView) ((ViewGroup) panel.getView()).getChildAt(1)).getText().toString());
        ViewGroup controls = findControls(panel.getView());
        controls.getChildAt(0).performClick();
        assertEquals("SetQueueLoopMode LoopMode=1", awaitCalls(2).get(1));
        controls.getChildAt(4).performClick();
        assertEquals("SetMute InstanceID=0 Channel=Master DesiredMute=true", awaitCalls(3).get(2));
    }

    @Test
    public void transportCommandsCarryTheirArgumentsAndTrackChangesRestartTheTick() throws Exception {
        item.devInfoExt.setDlnaTickTime(80);
        provider.play();
        assertEquals("Play InstanceID=0 Speed=1", awaitCalls(1).get(0));
        provider.seek(3725);
        assertEquals("Seek InstanceID=0 Unit=REL_TIME Target=01:02:05", awaitCalls(2).get(1));
        provider.previous();
        assertEquals("Previous InstanceID=0", awaitCalls(3).get(2));
        await(() -> item.devInfoExt.getDlnaTickTime() == 0);
    }

    @Test
    public void volumeChangesWithin150msOfTheLastAreDropped() throws Exception {
        provider.setVolume(20);
        provider.setVolume(25);
        awaitCalls(1);
        Thread.sleep(200);
        provider.setVolume(30);
        List<String> calls = awaitCalls(2);
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).endsWith("DesiredVolume=20"));
        assertTrue(calls.get(1).endsWith("DesiredVolume=30"));
    }

    @Test
    public void lockScreenResumesFromStoppedAndKeepsPrimePausedLocally() throws Exception {
        LPLockActivity lock = lockScreen();
        item.devInfoExt.setDlnaPlayStatusByLocal("STOPPED");
        lock.findViewById(R.id.iv_play_pause).performClick();
        assertEquals("Play InstanceID=0 Speed=1", awaitCalls(1).get(0));
        assertEquals("PLAYING", item.devInfoExt.getDlnaPlayStatus());

        item.devInfoExt.setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
        item.devInfoExt.setDlnaTrackSource("Prime");
        lock.findViewById(R.id.iv_play_pause).performClick();
        assertEquals("Play InstanceID=0 Speed=1", awaitCalls(2).get(1));
        assertEquals("PAUSED_PLAYBACK", item.devInfoExt.getDlnaPlayStatus());
    }

    @Test
    public void newerFirmwareTakesTheChannelOnceAndDropsOlderVolumeStamps() throws Exception {
        item.devStatus.upnp_version = "1001";
        DeviceInfoExt ext = item.devInfoExt;
        speaker.infoEx.put("CurrentChannel", "1");
        provider.refreshPlaybackInfo(null);
        await(() -> ext.getDlnaCurrentVolume() == 55 && ext.getDlnaChannel() == 1);

        speaker.infoEx.put("CurrentChannel", "2");
        speaker.infoEx.put("CurrentVolume", "10");
        speaker.infoEx.put("TimeStamp", "50");
        speaker.infoEx.put("TrackURI", "http://127.0.0.1/next.mp3");
        provider.refreshPlaybackInfo(null);
        await(() -> "http://127.0.0.1/next.mp3".equals(ext.getDlnaTrackURI()));
        Thread.sleep(100);
        assertEquals(1, ext.getDlnaChannel());
        assertEquals(55, ext.getDlnaCurrentVolume());
    }

    @Test
    public void aRefusedOrMissingSpeakerReachesTheCallerAsAFailure() throws Exception {
        speaker.failing.add("GetInfoEx");
        CompletableFuture<Throwable> refused = new CompletableFuture<>();
        provider.refreshPlaybackInfo(LoopbackSpeaker.outcomeInto(refused));
        assertNotNull(refused.get(5, TimeUnit.SECONDS));
        assertEquals(0, item.devInfoExt.getDlnaTotalTime());

        DeviceModelStore.getInstance().removeDevice(item.uuid);
        CompletableFuture<Throwable> missing = new CompletableFuture<>();
        provider.refreshPlaybackInfo(LoopbackSpeaker.outcomeInto(missing));
        assertTrue(missing.isDone());
        provider.play();
        Thread.sleep(100);
        assertFalse(speaker.calls.contains("Play InstanceID=0 Speed=1"));
    }

    private static ViewGroup findControls(View view) {
        if (view instanceof Button) {
            return (ViewGroup) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = findControls(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
