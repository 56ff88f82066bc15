package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.PlayQueueAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.view.pagesmsccenter.CurrPlayListActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.model.a;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;

/**
 * Job 4: the speaker's play queue and its presets, against a stand-in speaker served over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueAndPresetsJobTest {

    private LoopbackSpeaker speaker;
    private DeviceItem item;
    private DlnaServiceProvider provider;

    @Before
    public void pickTheSpeaker() throws Exception {
        speaker = new LoopbackSpeaker();
        item = speaker.select();
        provider = ServiceManager.getInstance().getService(item.uuid);
        speaker.currentQueue = queueXml("My list", "One", "Two", "Three");
        speaker.keyMapping = "<?xml version=\"1.0\" ?><KeyList><ListName>KeyMappingQueue</ListName><MaxNumber>2</MaxNumber>"
                + "<Key1><Name>Old list</Name><Url></Url><Source>Deezer</Source><PicUrl>http://127.0.0.1/old.png</PicUrl><Radio>0</Radio></Key1>"
                + "<Key2><Name></Name><Url></Url><Source></Source><PicUrl></PicUrl><Radio>0</Radio></Key2></KeyList>";
    }

    @After
    public void stopTheSpeaker() {
        speaker.stop();
    }

    private static String queueXml(String name, String... titles) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?><PlayList><ListName>").append(name)
                .append("</ListName><ListInfo><SourceName>Local</SourceName><TrackNumber>").append(titles.length)
                .append("</TrackNumber></ListInfo><Tracks>");
        for (int i = 0; i < titles.length; i++) {
            AlbumInfo info = new AlbumInfo();
            info.title = titles[i];
            info.artist = "Artist";
            info.album = "Album";
            info.playUri = "http://127.0.0.1/" + (i + 1) + ".mp3";
            info.duration = 125000;
            sb.append("<Track").append(i + 1).append("><URL>").append(info.playUri).append("</URL><Source>Local</Source>")
                    .append("<Metadata>").append(MetadataBuilder.buildTrackMetadata(info, false)).append("</Metadata></Track")
                    .append(i + 1).append(">");
        }
        return sb.append("</Tracks></PlayList>").toString();
    }

    private List<String> awaitCalls(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (speaker.calls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (speaker.calls) {
            return new ArrayList<>(speaker.calls);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ListView presetSlots(CurrPlayListActivity host, ListView parent, String queueName) throws Exception {
        PresetModeItem preset = new PresetModeItem();
        preset.activity = host;
        preset.parent = parent;
        preset.title = queueName;
        preset.queueName = queueName;
        preset.sourceType = "Deezer";
        preset.searchUrl = "http://127.0.0.1/deezer/playlist/7";
        preset.strImgUrl = "http://127.0.0.1/new.png";
        new PubPresetFuc().addPreset(preset);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(1);
    }

    @Test
    public void queueOpenedFromThePlayPanelIsBrowsedAndPlayedFromAndThePlayingQueueIsSavedAsAPreset() throws Exception {
        item.devInfoExt.setDlnaTrackURI("http://127.0.0.1/2.mp3");
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        main.getSupportFragmentManager().findFragmentByTag("sliding up").getView().findViewById(R.id.vsong_list).performClick();
        Intent toQueue = shadowOf(main).getNextStartedActivity();
        assertEquals(CurrPlayListActivity.class.getName(), toQueue.getComponent().getClassName());
        CurrPlayListActivity activity = Robolectric.buildActivity(CurrPlayListActivity.class, toQueue).setup().get();
        assertEquals("BrowseQueue QueueName=CurrentQueue", awaitCalls(1).get(0));
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        PlayQueueAdapter adapter = (PlayQueueAdapter) list.getAdapter();
        await(() -> adapter.getCount() == 3);
        View row = adapter.getView(1, null, list);
        assertEquals("Two", ((TextView) row.findViewById(R.id.vsong_name)).getText().toString());
        assertEquals("Artist-Album", ((TextView) row.findViewById(R.id.vsinger_name)).getText().toString());
        assertEquals("00:02:05", ((TextView) row.findViewById(R.id.vduration)).getText().toString());

        adapter.getView(2, null, list).performClick();
        assertEquals("PlayQueueWithIndex QueueName=My list Index=3", awaitCalls(2).get(1));

        ListView slots = presetSlots(activity, list, "My list");
        assertEquals("GetKeyMapping", awaitCalls(3).get(2));
        assertEquals(2, slots.getAdapter().getCount());
        View first = slots.getAdapter().getView(0, null, slots);
        assertEquals("Old list", ((TextView) first.findViewById(R.id.vpreset_name)).getText().toString());

        slots.performItemClick(first, 0, 0);
        List<String> calls = awaitCalls(5);
        assertTrue(calls.get(3), calls.get(3).startsWith("BackUpQueue QueueContext="));
        assertTrue(calls.get(3), calls.get(3).contains("<ListName>My list</ListName>"));
        assertTrue(calls.get(3), calls.get(3).contains("<SearchUrl>http://127.0.0.1/deezer/playlist/7</SearchUrl>"));
        assertTrue(calls.get(4), calls.get(4).contains("<Key1><Name>My list</Name><Url></Url><Source>Deezer</Source>"
                + "<PicUrl>http://127.0.0.1/new.png</PicUrl><Radio>0</Radio></Key1>"));

        CompletableFuture<List<org.teleal.cling.support.playqueue.callback.b.b>> recalled = new CompletableFuture<>();
        PlaybackService.loadPresets(new PlaybackService.PresetListCallback() {
            @Override
            public void onSuccess(List<org.teleal.cling.support.playqueue.callback.b.b> presets) {
                recalled.complete(presets);
            }

            @Override
            public void onFailure(Throwable error) {
                recalled.completeExceptionally(error);
            }
        });
        List<org.teleal.cling.support.playqueue.callback.b.b> presets = recalled.get(5, TimeUnit.SECONDS);
        assertEquals("My list", presets.get(0).a);
        assertEquals("Deezer", presets.get(0).e_3);
        assertEquals("", presets.get(1).a);
    }

    @Test
    public void aNameStoredInAnotherSlotIsRefusedAndARefusedBackupEmptiesTheSlot() throws Exception {
        CurrPlayListActivity activity = Robolectric.buildActivity(CurrPlayListActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView slots = presetSlots(activity, list, "Old list");
        awaitCalls(2);
        slots.performItemClick(slots.getAdapter().getView(1, null, slots), 1, 1);
        Thread.sleep(200);
        assertEquals(2, awaitCalls(2).size());

        speaker.failing.add("BackUpQueue");
        ListView again = presetSlots(activity, list, "Fresh list");
        awaitCalls(3);
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
        awaitCalls(4);
        org.teleal.cling.support.playqueue.callback.b.b slot =
                ((com.galsaza.adapter.PresetAdapter) again.getAdapter()).getPresets().get(1);
        await(() -> slot.a.isEmpty() && slot.e_3.isEmpty());
        assertFalse(speaker.calls.stream().anyMatch(c -> c.startsWith("SetKeyMapping")));
    }

    @Test
    public void aQueueReplacingAStoredOneDeletesTheOldAndStoresItUnderItsOwnName() throws Exception {
        a queue = new a("New list", "Local", "");
        queue.a("Old list");
        AlbumInfo track = new AlbumInfo();
        track.title = "One";
        track.playUri = "http://127.0.0.1/1.mp3";
        org.teleal.cling.support.playqueue.callback.b.b preset = new org.teleal.cling.support.playqueue.callback.b.b();
        preset.a = "New list";
        preset.e_3 = "Local";
        CompletableFuture<Throwable> done = new CompletableFuture<>();
        PlaybackService.savePresetQueue(queue, Arrays.asList(track), Arrays.asList(preset), 1, LoopbackSpeaker.outcomeInto(done));
        assertEquals(null, done.get(5, TimeUnit.SECONDS));
        List<String> calls = awaitCalls(3);
        assertEquals("DeleteQueue QueueName=Old list", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("BackUpQueue") && calls.get(1).contains("<ListName>New list</ListName>"));
        assertTrue(calls.get(2), calls.get(2).startsWith("SetKeyMapping") && calls.get(2).contains("<Name>New list</Name>"));
    }

    @Test
    public void theCurrentQueueIsReadWithItsTracksAndReplacedAndRefusalsReachTheCaller() throws Exception {
        CompletableFuture<SourceCurrentQueueItem> read = new CompletableFuture<>();
        provider.browseCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {
            @Override
            public void onSuccess(SourceCurrentQueueItem queue) {
                read.complete(queue);
            }

            @Override
            public void onFailure(Throwable error) {
                read.completeExceptionally(error);
            }
        });
        SourceCurrentQueueItem queue = read.get(5, TimeUnit.SECONDS);
        assertEquals("My list", queue.Name);
        assertEquals("Local", queue.Source);
        assertEquals(3, queue.tracksList.size());
        assertEquals("Three", queue.tracksList.get(2).title);
        assertEquals("http://127.0.0.1/3.mp3", queue.tracksList.get(2).playUri);
        assertEquals(125000, queue.tracksList.get(2).duration);

        String replacement = queueXml("Other list", "Four");
        CompletableFuture<Throwable> replaced = new CompletableFuture<>();
        provider.replaceQueue(replacement, LoopbackSpeaker.outcomeInto(replaced));
        assertEquals(null, replaced.get(5, TimeUnit.SECONDS));
        assertEquals("ReplaceQueue QueueContext=" + replacement, awaitCalls(2).get(1));

        speaker.failing.add("BrowseQueue");
        speaker.failing.add("ReplaceQueue");
        CompletableFuture<Throwable> refusedBrowse = new CompletableFuture<>();
        provider.browseCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {
            @Override
            public void onSuccess(SourceCurrentQueueItem queue) {
                refusedBrowse.complete(null);
            }

            @Override
            public void onFailure(Throwable error) {
                refusedBrowse.complete(error);
            }
        });
        assertNotNull(refusedBrowse.get(5, TimeUnit.SECONDS));
        CompletableFuture<Throwable> refusedReplace = new CompletableFuture<>();
        provider.replaceQueue(replacement, LoopbackSpeaker.outcomeInto(refusedReplace));
        assertNotNull(refusedReplace.get(5, TimeUnit.SECONDS));
    }
}
