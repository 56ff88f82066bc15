/*
 * Drives the app's Deezer screens and its DeezerApi client under Robolectric against a
 * DeezerStandIn server that holds one account and three tracks on two albums. Setup points
 * DeezerConfig.BASE_URL at that server before any screen is built. speaker() puts a
 * LoopbackSpeaker online, so a play can be checked through the UPnP calls the speaker records. The
 * tests wait with await, which drains the main looper between sleeps so that answers posted from
 * network threads reach the screens and callbacks.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ServicePages;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Catalogue;
import standin.deezer.DeezerStandIn;

/**
 * Deezer: the sign-in form, the user's menu, the charts' tracks, the search, a found track made a
 * favourite from its More and a found album's track played on the speaker,
 * against the Deezer stand-in; a main list that keeps failing, a genre's track played after its
 * More was opened, and a track answer kept for the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class DeezerJobTest {

    private DeezerStandIn deezer;
    private LoopbackSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // Each track gets an id, a title, an artist, an album id, an album title and then a
        // number. The album ids 301 and 302 are what the album pages and the queue's album/301
        // search URL refer to.
        deezer = new DeezerStandIn(new Catalogue().account("ann", "secret")
                .track("3001", "One More Time", "Daft Punk", "301", "Discovery", 320)
                .track("3002", "Digital Love", "Daft Punk", "301", "Discovery", 301)
                .track("3003", "Get Lucky", "Daft Punk", "302", "Random Access Memories", 369));
        // The property is set first and BASE_URL is read back from it, so the static field the
        // client uses names this server's address for every request in the test. Teardown clears
        // the property.
        System.setProperty("deezer.base_url", deezer.baseUrl());
        DeezerConfig.BASE_URL = System.getProperty("deezer.base_url");
    }

    @After
    public void tearDown() {
        // Stops the server first. The speaker is taken offline only when the test called
        // speaker(), because the field stays null otherwise.
        deezer.stop();
        System.clearProperty("deezer.base_url");
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    /** The speaker, which signs in at the Deezer stand-in with the name and password the app sends. */
    private LoopbackSpeaker speaker() throws Exception {
        speaker = ServicePages.online(new LoopbackSpeaker().signsInAt("Deezer", deezer));
        return speaker;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 200 passes of a 10 ms sleep, about 2 s in all, and runs every task queued on
        // the main looper after each sleep. The loop stops early as soon as the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition once more after the loop, so a condition that is still false fails
        // the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void signInSearchAndPlayAFoundTrackFromTheScreens() throws Exception {
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages().menu("Deezer");
        screens.click(R.id.vconfirm);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("The username can't be empty"));
        // A wrong password for ann comes back as a toast. The right password then opens the user's
        // menu, which is recognised by its FLOW and Charts rows.
        screens.type(R.id.et_username, "ann").type(R.id.et_passwd, "wrong").click(R.id.vconfirm);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        screens.type(R.id.et_passwd, "secret").click(R.id.vconfirm);
        assertTrue(screens.text(), screens.text().contains("FLOW\nA mix based on your favorites\nCharts\n"));

        screens.tap("Charts");
        // The Charts page lists its four tabs and then the chart's tracks. vback returns to the
        // menu for the search.
        assertTrue(screens.text(), screens.text().contains("Tracks\nAlbums\nArtists\nPlaylists\nOne More Time\nDaft Punk\nDigital Love\n"));
        screens.click(R.id.vback);

        screens.tap("Search").click(R.id.search_head).search("daft");
        assertTrue(screens.text(), screens.text().contains("Tracks\nOne More Time\nDaft Punk\nDigital Love\nDaft Punk\nGet Lucky\n"));
        // the first track's More: its favourite row comes with the track's own answer, and adds it
        screens.page().findViewById(R.id.iv_more).performClick();
        // Idles so the popup the More click opened is shown before its rows are read.
        ServicePages.idle(1);
        // The row list is the first child of the latest popup's content view.
        ListView rows = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // Row 0 reads "Add to favorites" because 3001 is not yet a favourite at the server.
        assertEquals("Add to favorites\n", ServicePages.text(rows.getAdapter().getView(0, null, rows)));
        rows.performItemClick(null, 0, 0);
        // Waits until the server's favourites hold 3001, the id of One More Time, which is the
        // first search result.
        await(() -> deezer.favorites.contains("3001"));
        // reopened, the menu redraws with the track's new answer
        screens.page().findViewById(R.id.iv_more).performClick();
        ServicePages.idle(1);
        rows = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // The same row now reads "Remove from favorites", so the menu follows the track's changed
        // answer.
        assertEquals("Remove from favorites\n", ServicePages.text(rows.getAdapter().getView(0, null, rows)));
        screens.tap("Discovery").tap("Digital Love");

        // Digital Love is track 2 of album 301. The queue context therefore names Deezer, track
        // number 2 and album/301. PlayQueueWithIndex gets the album name and index 2.
        String queue = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(queue, queue.contains("<SourceName>Deezer</SourceName><TrackNumber>2</TrackNumber><SearchUrl>album/301</SearchUrl>"));
        assertEquals("Discovery", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void aFailingMainListIsAskedFourTimesThenGivenUp() throws Exception {
        // The saved user's list_url is "broken", so the main content page asks for /broken, which
        // fails at the server.
        DeezerUserInfoItem user = new DeezerUserInfoItem();
        user.msg = "Auto_Define";
        user.list_url = "broken";
        AccountManager.getInstance().saveUserInfo(user);
        ServicePages screens = new ServicePages();
        FragDeezerMainContent main = new FragDeezerMainContent();
        FragmentSwitcher.replaceFragment(screens.activity, R.id.vfrag, main, false);

        await(() -> deezer.requests.size() == 4);
        // The extra idle gives a fifth request time to show up before the list is compared.
        // Exactly four identical requests must pass, and the adapter must end empty.
        ServicePages.idle(0.3);
        assertEquals(Collections.nCopies(4, "/broken"), deezer.requests);
        assertEquals(0, main.adapter.getCount());
    }

    @Test
    public void aGenreTrackPlaysAfterItsMoreWasOpened() throws Exception {
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages();
        // An entry with id genre.tracks and url album/301 is handed to the tracks page before the
        // page is attached, so the page loads album 301's tracks.
        DeezerEntry topTracks = new DeezerEntry();
        topTracks.id = "genre.tracks";
        topTracks.url = "album/301";
        DeezerTracksFrag tracks = new DeezerTracksFrag();
        tracks.setSelectedItem(topTracks);
        FragmentSwitcher.replaceFragment(screens.activity, R.id.vfrag, tracks, false);
        ServicePages.idle(1.5);

        // The first row's More is opened and left open before a track is tapped. Play must still
        // start at index 2 with the album's search URL.
        screens.page().findViewById(R.id.iv_more).performClick();
        ServicePages.idle(1);
        screens.tap("Digital Love");

        String queue = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(queue, queue.contains("<SourceName>Deezer</SourceName>"));
        assertTrue(queue, queue.contains("<SearchUrl>album/301</SearchUrl>"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void aTrackAnswerBecomesTheSpeakerTrackAndIsKeptForTheNextRequest() throws Exception {
        final DeezerEntry[] got = new DeezerEntry[1];
        // The first request returns null and delivers its answer through onSuccess. onFailure does
        // nothing, so a failed request shows up as a timeout in await.
        assertNull(DeezerApi.request("/album/301", new DeezerApi.DeezerCallback<DeezerEntry>() {
            @Override
            public void onSuccess(DeezerEntry result) {
                got[0] = result;
            }

            @Override
            public void onFailure(Throwable error) {
            }
        }));
        await(() -> got[0] != null);
        // A second request for the same path, with no callback, returns the very object the first
        // request delivered.
        assertSame(got[0], DeezerApi.request("/album/301", null));

        // Item 1 is Digital Love. convert makes its id 3002 the song id and part of the
        // wiimu_search play URI, sets the duration to 301000, keeps the artist and leaves the art
        // URI empty.
        AlbumInfo track = DeezerAlbumInfo.convert(got[0].data.items.get(1));
        assertEquals(3002L, track.song_id);
        assertEquals("wiimu_search://3002", track.playUri);
        assertEquals(301000L, track.duration);
        assertEquals("Daft Punk", track.artist);
        assertEquals("", track.albumArtURI);
    }
}
