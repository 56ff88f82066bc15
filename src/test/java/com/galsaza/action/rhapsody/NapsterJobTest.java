/*
 * Runs the Napster flows under Robolectric against a local Napster server whose catalogue holds
 * one account and three tracks. Some tests drive the app's own pages through ServicePages. Others
 * call PlaylistService and RhapsodyAction directly and turn their callbacks into
 * CompletableFutures. The server's base URL goes in a system property and the catalog parameter
 * sits in a static field, so setUp sets both and tearDown clears both and takes any registered
 * speaker offline. Results that come back on the main thread are awaited by pumping the main
 * looper.
 */
package com.galsaza.action.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyLoginDetail;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragMenuContentLT;
import com.galsaza.view.pagesmsccontent.ServicePages;
import org.robolectric.shadows.ShadowToast;
import standin.Catalogue;
import standin.napster.NapsterStandIn;
import com.galsaza.service.PlaybackService;
import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Napster: the speaker signs in and reports the account, the new releases and an album's tracks
 * of a Napster stand-in on this machine become the pages' model, and playing a track builds the
 * queue the speaker gets.
 */
@RunWith(RobolectricTestRunner.class)
public class NapsterJobTest {

    /**
     * Set only by speaker(), so tearDown takes a speaker offline only in the tests that registered
     * one.
     */
    private LoopbackSpeaker speaker;
    private NapsterStandIn napster;

    @Before
    public void setUp() throws Exception {
        // The first two tracks share album Alb.1, so that album's track list has two entries and
        // the second one sits at position 2, which the queue assertions expect.
        napster = new NapsterStandIn(new Catalogue().account("ann", "secret")
                .track("Tra.1", "So What", "Miles Davis", "Alb.1", "Kind of Blue", 562)
                .track("Tra.2", "Freddie Freeloader", "Miles Davis", "Alb.1", "Kind of Blue", 586)
                .track("Tra.3", "Blue Train", "John Coltrane", "Alb.9", "Blue Train", 643));
        // This must be set before any app code builds a request, because every URL the tests check
        // begins with apiBase().
        System.setProperty("napster.api.base", napster.apiBase());
        // catalogParam is static, and one test sets a catalog on it, so every test starts from the
        // empty value.
        RhapsodyConfig.catalogParam = "";
    }

    @After
    public void tearDown() {
        napster.stop();
        System.clearProperty("napster.api.base");
        // Clear it again so a catalog set by the search test cannot reach the next test class that
        // runs in the same JVM.
        RhapsodyConfig.catalogParam = "";
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    /** The speaker, which signs in at the Napster stand-in with the name and password the app sends. */
    private LoopbackSpeaker speaker() throws Exception {
        // The field keeps the registered speaker so tearDown can take it offline even when the
        // test fails part way.
        speaker = ServicePages.online(new LoopbackSpeaker().signsInAt("Rhapsody", napster));
        return speaker;
    }

    @Test
    public void signInSearchOpenAnAlbumAndPlayItsTrackFromTheScreens() throws Exception {
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages().menu("Napster");
        // Confirming with both fields empty must stop at the validation dialog, before any sign-in
        // reaches the speaker.
        screens.click(R.id.vconfirm);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("The username can't be empty"));
        // The wrong password is sent through the speaker to the server, and the rejection comes
        // back as a toast rather than a dialog.
        screens.type(R.id.et_username, "ann").type(R.id.et_passwd, "wrong").click(R.id.vconfirm);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        screens.type(R.id.et_passwd, "secret").click(R.id.vconfirm);
        // After a good sign-in, the menu page lists the service title, Search and the account
        // name, in that order.
        assertTrue(screens.text(), screens.text().contains("NAPSTER\nSearch\nann\n"));

        screens.tap("Search");
        assertTrue(screens.text(), screens.text().contains("Find your favorite music"));
        screens.type(R.id.et_search, "blue");
        // Search results arrive asynchronously, so the test idles before it reads the page text.
        ServicePages.idle(1.5);
        assertTrue(screens.text(), screens.text().contains("Tracks\nMore >\nSo What\nMiles Davis\nFreddie Freeloader\n"));
        screens.tap("So What");
        ServicePages.idle(1);
        assertTrue(screens.text(), screens.text().contains("KIND OF BLUE\n"));
        // The second track of the album is tapped, so the queue built for it should point at
        // position 2 of the album's track list.
        screens.tap("Freddie Freeloader");

        // Index 0 is the only CreateQueue call this test makes, and its QueueContext is XML.
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<SourceName>Rhapsody</SourceName><TrackNumber>2</TrackNumber>"));
        // The SearchUrl is the album's track endpoint on the local server, which the speaker can
        // use to fetch the rest of the queue.
        assertTrue(xml, xml.contains("<SearchUrl>" + napster.apiBase() + "albums/Alb.1/tracks"));
        assertEquals("Kind of Blue", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void theSignInPagesBackBringsTheSideMenuBack() throws Exception {
        speaker();
        ServicePages screens = new ServicePages().menu("Napster");
        ViewPager pager = screens.activity.findViewById(R.id.pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(screens.text(), screens.text().contains("NAPSTER LOGIN"));
        // Before back is pressed, the pager shows the sign-in page, which is not the side-menu
        // fragment.
        assertFalse(pages.getItem(pager.getCurrentItem()) instanceof FragMenuContentLT);
        // Back on the sign-in page should move the pager to the side-menu fragment, not close the
        // activity.
        screens.click(R.id.vback);
        assertTrue(pages.getItem(pager.getCurrentItem()) instanceof FragMenuContentLT);
    }

    @Test
    public void anAlbumTheServiceDoesNotHoldReachesTheFailurePath() throws Exception {
        CompletableFuture<List<RhapsodyTrack>> tracks = new CompletableFuture<>();
        // Alb.none is not in the catalogue, so the server answers 404 and the list callback's
        // onFailure receives it.
        PlaylistService.loadAlbumTracks("uuid:none", "Alb.none", false, listCallback(tracks));
        Throwable error = awaitFailure(tracks);
        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().startsWith("HTTP 404"));
    }

    @Test
    public void searchCarriesTheCatalogOfTheModeAndACachedListIsAskedOnce() throws Exception {
        // The parameter is appended to the query as written, so the expected request ends with it
        // after per_type_limit=3.
        RhapsodyConfig.catalogParam = "&catalog=DE_ALDI_BOLT";
        CompletableFuture<Object[]> found = new CompletableFuture<>();
        PlaylistService.search(3, "miles", "artist", new RhapsodyCallbacks.SearchResultCallback() {
            public void onSearchResult(List items, String type, String keyword) {
                found.complete(new Object[]{items, type, keyword});
            }

            public void onSearchError(Throwable error, String type) {
                found.completeExceptionally(error);
            }
        });
        Object[] result = await(found);
        // The server records each request as path plus query, and index 0 is the search.
        assertEquals("/v2.2/search?query=miles&type=artist&per_type_limit=3&catalog=DE_ALDI_BOLT", napster.requests.get(0));
        assertEquals("Miles Davis", ((RhapsodyArtist) ((List) result[0]).get(0)).name);
        assertEquals("artist", result[1]);

        CompletableFuture<List<RhapsodyTrack>> first = new CompletableFuture<>();
        // The final true asks for caching. The second identical call below must be answered
        // without a new request.
        PlaylistService.getPlaylistTracks("pp.1", listCallback(first), true);
        await(first);
        CompletableFuture<List<RhapsodyTrack>> again = new CompletableFuture<>();
        PlaylistService.getPlaylistTracks("pp.1", listCallback(again), true);
        assertEquals("So What", await(again).get(0).name);
        // Two requests in total, one search and one playlist fetch, show that the repeated
        // playlist call never reached the server.
        assertEquals(2, napster.requests.size());
    }

    @Test
    public void aSpeakerRefusalAndARejectedSignInReachTheirPaths() throws Exception {
        LoopbackSpeaker speaker = speaker();
        // A name in failing makes the speaker refuse that action, so getUserInfo has to end in
        // onError.
        speaker.failing.add("GetUserInfo");
        assertNotNull(awaitFailure(userInfo(speaker.deviceItem.uuid)));

        CompletableFuture<RhapsodyLoginResult> login = new CompletableFuture<>();
        // A rejected password comes back through the success path as a result carrying the id and
        // message asserted below, not as an error.
        RhapsodyAction.getInstance().login(speaker.deviceItem.uuid, "Rhapsody", "ann", "bad", "", login::complete);
        RhapsodyLoginResult rejected = await(login);
        assertEquals("2005", rejected.id);
        assertEquals("Wrong user name or password", rejected.name);

        CompletableFuture<RhapsodyLoginResult> noSpeaker = new CompletableFuture<>();
        // No speaker has this uuid, so login can't reach one and must call onError.
        RhapsodyAction.getInstance().login("uuid:none", "Rhapsody", "ann", "x", "", new RhapsodyAction.LoginCallback() {
            public void onSuccess(RhapsodyLoginResult result) {
                noSpeaker.complete(result);
            }

            public void onError(Throwable error) {
                noSpeaker.completeExceptionally(error);
            }
        });
        assertNotNull(awaitFailure(noSpeaker));
    }

    @Test
    public void featuredPostsOfACatalogWithoutGenresSayThereAreNone() throws Exception {
        speaker();
        ServicePages screens = new ServicePages().menu("Napster");
        // The sign-in is repeated here in the same way as the first test, so that the side menu
        // then shows the signed-in entries.
        screens.type(R.id.et_username, "ann").type(R.id.et_passwd, "secret").click(R.id.vconfirm);
        screens.click(R.id.slide_menu).tap("Featured");
        // The catalogue defines no genres, so the Featured page shows its empty-list message
        // instead of posts.
        assertTrue(screens.text(), screens.text().contains("All Posts\nStaff Picks\nBack\nNo posts are available for this genre\n"));
    }

    /**
     * Turns the two RhapsodyCallback outcomes into one future that completes normally on success
     * and exceptionally on error.
     */
    private static CompletableFuture<RhapsodyGetUserInfoItem> userInfo(String key) {
        CompletableFuture<RhapsodyGetUserInfoItem> info = new CompletableFuture<>();
        RhapsodyAction.getInstance().getUserInfo(key, "Rhapsody", new RhapsodyAction.RhapsodyCallback() {
            public void onSuccess(RhapsodyGetUserInfoItem item) {
                info.complete(item);
            }

            public void onError(Throwable error) {
                info.completeExceptionally(error);
            }
        });
        return info;
    }

    /**
     * Gives the list callbacks the same future form, so await and awaitFailure can handle any of
     * them.
     */
    private static <T> RhapsodyCallbacks.ListCallback<T> listCallback(CompletableFuture<List<T>> result) {
        return new RhapsodyCallbacks.ListCallback<T>() {
            public void onSuccess(List<T> list) {
                result.complete(list);
            }

            public void onFailure(Throwable error) {
                result.completeExceptionally(error);
            }
        };
    }

    /**
     * Polls for up to 5 seconds and idles the main looper on each round, because Robolectric holds
     * callbacks posted there until the looper is idled. After the deadline, get waits one more
     * second, then throws TimeoutException, or ExecutionException if the future failed.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /**
     * Returns null when the future succeeds and the cause when it fails. A timeout is not caught
     * here and propagates.
     */
    private static Throwable awaitFailure(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }
}
