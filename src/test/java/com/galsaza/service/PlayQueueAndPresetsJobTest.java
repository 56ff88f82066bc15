/*
 * Runs the main screen against one loopback speaker that reports playing the second track of a
 * three-track queue and holds two preset slots, the first already used. The first test goes from
 * the play page to the queue page, plays a track, saves the queue into a preset slot and recalls
 * it from the presets page, checking at each step what the speaker records. The second feeds the
 * app a local radio directory and saves a station into the empty slot. reached matches calls by
 * prefix and returns the whole call, so its XML body can be checked; teardown stops the speaker,
 * destroys the service and empties the device manager.
 */
package com.galsaza.service;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.mainScreenListing;
import static com.galsaza.service.DiscoveryJobTest.row;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.adapter.PlayQueueAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.view.pagesdevcenter.DeviceContentActivity;
import com.galsaza.view.pagesmsccenter.CurrPlayListActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import java.time.Duration;
import java.util.List;

import standin.speaker.LoopbackSpeaker;
import standin.tunein.TuneInDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;

/**
 * The queue and presets of the speaker the app found: the queue opened from its play page
 * is browsed and played from, the playing queue saved into a preset slot, and the preset recalled
 * from the speaker's presets page; a TuneIn station saved into a slot with its stream, its name
 * (which holds "&") escaped once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueAndPresetsJobTest {

    private ServiceController<LoopbackUpnpService> upnp;
    private LoopbackSpeaker speaker;

    @Before
    public void speakerOnTheNetwork() throws Exception {
        upnp = bindUpnp();
        speaker = new LoopbackSpeaker("uuid:queue-job-hall", "FF31A0000050", "Hall Column");
        // Adds preset_key 2 by putting it before the closing brace; String.replace changes every
        // "}", so the status must hold only one.
        speaker.status = speaker.status.replace("}", ",\"preset_key\":\"2\"}");
        speaker.infoEx.put("CurrentTransportState", "PLAYING");
        // Matches the URL queueXml gives the second track, so the playing track is the second of
        // three.
        speaker.infoEx.put("TrackURI", "http://127.0.0.1/2.mp3");
        // The queue is named My list, the name the later queue and preset calls must carry.
        speaker.currentQueue = queueXml("My list", "One", "Two", "Three");
        // Two key slots: Key1 already holds Old list and Key2 is empty; each test saves into one
        // of them.
        speaker.keyMapping = "<?xml version=\"1.0\" ?><KeyList><ListName>KeyMappingQueue</ListName><MaxNumber>2</MaxNumber>"
                + "<Key1><Name>Old list</Name><Url></Url><Source>Deezer</Source><PicUrl>http://127.0.0.1/old.png</PicUrl><Radio>0</Radio></Key1>"
                + "<Key2><Name></Name><Url></Url><Source></Source><PicUrl></PicUrl><Radio>0</Radio></Key2></KeyList>";
    }

    @After
    public void stopTheSpeaker() {
        new FragMenuContentCT().clearPlayControlFragment();
        speaker.stop();
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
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
            // 125000 ms is 2 min 5 s, which the queue page shows as 00:02:05.
            info.duration = 125000;
            // The metadata XML is put inside the Metadata element as built, without escaping.
            sb.append("<Track").append(i + 1).append("><URL>").append(info.playUri).append("</URL><Source>Local</Source>")
                    .append("<Metadata>").append(MetadataBuilder.buildTrackMetadata(info, false)).append("</Metadata></Track")
                    .append(i + 1).append(">");
        }
        return sb.append("</Tracks></PlayList>").toString();
    }

    /** The first call (or API command) the speaker took that starts with prefix, within two seconds. */
    private String reached(List<String> calls, String prefix) throws InterruptedException {
        // Scans for up to 2000 ms, idling the main looper 20 ms per pass, and returns null if no
        // call matched in time.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Iterated while holding the list's monitor, since the speaker adds to it from its own
            // threads.
            synchronized (calls) {
                for (String call : calls) {
                    // The first match in arrival order wins, so an earlier call with the same
                    // prefix hides a later one.
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The preset slots the app offers for queueName, as the queue page's save offers them. */
    private ListView presetSlots(CurrPlayListActivity host, ListView parent, String queueName) throws Exception {
        // Filled as the queue page fills it when it saves: host activity and list, the queue name
        // as both title and queue name, a source, a search URL and a picture.
        PresetModeItem preset = new PresetModeItem();
        preset.activity = host;
        preset.parent = parent;
        preset.title = queueName;
        preset.queueName = queueName;
        preset.sourceType = "Deezer";
        preset.searchUrl = "http://127.0.0.1/deezer/playlist/7";
        preset.strImgUrl = "http://127.0.0.1/new.png";
        // addPreset shows a popup of slots instead of saving at once, so the test waits for that
        // popup.
        new PubPresetFuc().addPreset(preset);
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The slot list is the second child of the popup's content view.
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(1);
    }

    @Test
    public void queueFromThePlayPageIsPlayedFromSavedAsAPresetAndThePresetRecalled() throws Exception {
        MusicContentPagersActivity main = mainScreenListing(speaker);
        View row = row(main, "Hall Column");
        row.findViewById(R.id.vsong_album).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared so the next started activity read below is the queue page, not one started
        // earlier.
        shadowOf(main).clearNextStartedActivities();
        main.getSupportFragmentManager().findFragmentByTag("sliding up").getView().findViewById(R.id.vsong_list).performClick();
        Intent toQueue = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch the started intent, so the queue page is built from it.
        CurrPlayListActivity queuePage = Robolectric.buildActivity(CurrPlayListActivity.class, toQueue).setup().get();
        // Opening the queue page must ask the speaker for its current queue.
        assertNotNull(reached(speaker.calls, "BrowseQueue QueueName=CurrentQueue"));
        ListView list = (ListView) ((ViewGroup) queuePage.findViewById(android.R.id.content)).getChildAt(0);
        PlayQueueAdapter adapter = (PlayQueueAdapter) list.getAdapter();
        // Three rows once the BrowseQueue answer is parsed, one per track.
        assertTrue(waitFor(() -> adapter.getCount() == 3));
        View track = adapter.getView(2, null, list);
        assertEquals("Three", ((TextView) track.findViewById(R.id.vsong_name)).getText().toString());
        assertEquals("00:02:05", ((TextView) track.findViewById(R.id.vduration)).getText().toString());
        track.performClick();
        // Tapping adapter position 2 plays Index 3: the speaker's index counts from 1, the
        // adapter's from 0.
        assertNotNull(reached(speaker.calls, "PlayQueueWithIndex QueueName=My list Index=3"));

        ListView slots = presetSlots(queuePage, list, "My list");
        View first = slots.getAdapter().getView(0, null, slots);
        assertEquals("Old list", ((TextView) first.findViewById(R.id.vpreset_name)).getText().toString());
        // Choosing slot 0 overwrites the used slot: the queue must be backed up under its name and
        // Key1 of the key map rewritten to My list.
        slots.performItemClick(first, 0, 0);
        assertTrue(reached(speaker.calls, "BackUpQueue").contains("<ListName>My list</ListName>"));
        assertTrue(reached(speaker.calls, "SetKeyMapping").contains("<Key1><Name>My list</Name>"));

        // Cleared again so the next started activity is the presets page.
        shadowOf(main).clearNextStartedActivities();
        ImageView presetsButton = row(main, "Hall Column").findViewById(R.id.vdev_fav_list);
        // Width and drawable are checked as well as isShown, so the presets button has to be laid
        // out and carry an image.
        assertTrue(presetsButton.isShown() && presetsButton.getWidth() > 0 && presetsButton.getDrawable() != null);
        presetsButton.performClick();
        DeviceContentActivity presetsPage = Robolectric.buildActivity(DeviceContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView presets = (ListView) ((ViewGroup) presetsPage.findViewById(android.R.id.content)).getChildAt(0);
        // Two entries, one per key slot, as MaxNumber is 2.
        assertTrue(waitFor(() -> presets.getAdapter().getCount() == 2));
        presets.performItemClick(presets.getAdapter().getView(0, null, presets), 0, 0);
        // Recalling preset 1 is a key-press command rather than a UPnP call, so it is looked for
        // in speaker.commands.
        assertNotNull(reached(speaker.commands, "MCUKeyShortClick:1"));
    }

    @Test
    public void aTuneInStationSavedToASlotKeepsItsStream() throws Exception {
        // One category with one station whose name holds "&" and whose stream URL is fixed.
        TuneInDirectory tuneIn = new TuneInDirectory().category("g1", "Desert Sounds")
                .station("g1", "s11", "Dune & Jazz", "http://stream.local/dunejazz.mp3");
        // The app is pointed at the local directory before the main screen loads.
        TuneInConfig.setBaseUrl(tuneIn.baseUrl());
        mainScreenListing(speaker);
        // Opens the radio service from the side menu and taps the category.
        ServicePages pages = new ServicePages().menu("TuneIn").tap("Desert Sounds");
        ((View) ServicePages.find(pages.page(), "Dune & Jazz").getParent()).findViewById(R.id.vmore).performClick();
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
        ListView slots = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
        // Slot index 1 is the empty Key2.
        slots.performItemClick(slots.getAdapter().getView(1, null, slots), 1, 1);
        String backUp = reached(speaker.calls, "BackUpQueue");
        // The "&" must appear escaped exactly once as "&amp;", both in the backed-up queue name
        // and next to the stream URL.
        assertTrue(backUp.contains("<ListName>Dune &amp; Jazz</ListName>") && backUp.contains("<URL>http://stream.local/dunejazz.mp3</URL>"));
        assertTrue(reached(speaker.calls, "SetKeyMapping").contains("<Key2><Name>Dune &amp; Jazz</Name><Url>http://stream.local/dunejazz.mp3</Url>"));
        // Stops the local directory.
        tuneIn.stop();
    }
}
