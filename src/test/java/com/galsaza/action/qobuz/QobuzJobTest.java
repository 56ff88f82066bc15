/*
 * Robolectric tests that drive the app's service screens and QobuzApi against a local catalogue
 * server (QobuzStandIn) and a LoopbackSpeaker that records the actions it receives. setUp starts
 * the server and points QobuzConfig.BASE_URL at it. speaker() brings a speaker online that signs
 * in at that server, and tearDown stops the server and takes the speaker offline. The tests check
 * sign-in errors, what the search page lists, the CreateQueue and PlayQueueWithIndex arguments a
 * tap produces, and how API failures reach their callbacks. await idles the main looper while it
 * waits, so work posted there can run and complete the futures.
 */
package com.galsaza.action.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.search.SearchMainItem;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.ServicePages;
import org.robolectric.shadows.ShadowToast;
import standin.Catalogue;
import standin.qobuz.QobuzStandIn;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.qobuz.options.search.FragQobuzSearchMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Qobuz: the speaker signs in and hands back the account's token, the catalogue search of a Qobuz
 * stand-in on this machine becomes the search page's model, and the page's play builds the queue
 * the speaker gets.
 */
@RunWith(RobolectricTestRunner.class)
public class QobuzJobTest {

    /**
     * The speaker is set only when speaker() is called, and tearDown uses it to take that speaker
     * offline.
     */
    private LoopbackSpeaker speaker;
    private QobuzStandIn qobuz;

    @Before
    public void setUp() throws Exception {
        // One account and three tracks: two share album 201, and the third is on album 209.
        qobuz = new QobuzStandIn(new Catalogue().account("ann@example.org", "secret")
                .track("101", "So What", "Miles Davis", "201", "Kind of Blue", 562)
                .track("102", "Blue in Green", "Miles Davis", "201", "Kind of Blue", 337)
                .track("103", "Blue Train", "John Coltrane", "209", "Blue Train", 643));
        // The server address goes into a system property, which tearDown clears, and into
        // QobuzConfig.BASE_URL.
        System.setProperty("qobuz.base_url", qobuz.baseUrl());
        QobuzConfig.BASE_URL = System.getProperty("qobuz.base_url");
    }

    @After
    public void tearDown() {
        qobuz.stop();
        System.clearProperty("qobuz.base_url");
        if (speaker != null) {
            // Only a speaker brought online through speaker() is taken offline; a test that never
            // calls it leaves the field null.
            ServicePages.offline(speaker);
        }
    }

    /** The speaker, which signs in at the Qobuz stand-in with the name and password the app sends. */
    private LoopbackSpeaker speaker() throws Exception {
        // The speaker signs in at this server under the source name "Qobuz".
        speaker = ServicePages.online(new LoopbackSpeaker().signsInAt("Qobuz", qobuz));
        return speaker;
    }

    @Test
    public void signInBrowseSearchAndPlayAFoundTrackFromTheScreens() throws Exception {
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages().menu("Qobuz");
        // Confirming with empty fields must show a dialog about the empty user name, and that
        // dialog must have no Cancel button.
        screens.click(R.id.vconfirm);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("The username can't be empty"));
        assertFalse(ServicePages.dialog(), ServicePages.dialog().contains("Cancel"));
        // A wrong password gives the "Login failed" toast. The name field keeps its text, so the
        // next step only retypes the password.
        screens.type(R.id.veditname, "ann@example.org").type(R.id.veditpwd, "wrong").click(R.id.vconfirm);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        screens.type(R.id.veditpwd, "secret").click(R.id.vconfirm);
        // After sign-in, the page lists each album followed by its artist, one per line.
        assertTrue(screens.text(), screens.text().contains("Kind of Blue\nMiles Davis\nBlue Train\nJohn Coltrane\n"));

        android.view.View page = screens.page();
        // The back and more buttons must share the same top edge, so they sit on one row.
        assertEquals(page.findViewById(R.id.vback).getTop(), page.findViewById(R.id.vmore).getTop());
        assertFalse(screens.text(), screens.text().contains("Purchases"));
        screens.click(R.id.viv_slidemenu).tap("Search").item(R.id.vlist, 1).search("blue");
        assertTrue(screens.text(), screens.text().contains("Tracks\nSo What\nMiles Davis\nBlue in Green\nMiles Davis\nBlue Train\n"));
        screens.tap("Blue in Green");

        // The QueueContext argument of the first recorded CreateQueue call holds the queue XML
        // built from the search.
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        // TrackNumber 3 matches the three tracks the search listed.
        assertTrue(xml, xml.contains("<SourceName>Qobuz</SourceName><TrackNumber>3</TrackNumber>"));
        // The SearchUrl repeats the search with limit 3, offset 0, the query and the signed-in
        // token; its ampersands appear as &amp; because it sits inside XML.
        assertTrue(xml, xml.contains("<SearchUrl>" + qobuz.baseUrl()
                + "catalog/search?limit=3&amp;offset=0&amp;query=blue&amp;app_id=&amp;user_auth_token=TOK-ann@example.org</SearchUrl>"));
        // The queue is named after the query, and the tapped track, second in the list, plays with
        // Index 2, so the index counts from 1.
        assertEquals("blue", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void aTokenTheServiceDidNotGiveReachesTheFailurePathWithItsStatus() throws Exception {
        speaker();
        new ServicePages();
        // A saved token the server never issued must make the next request fail with HTTP 401.
        QobuzLocalStore.getInstance().saveUserInfoForDevice(QobuzApi.parseUserInfo("{\"msg\":\"Auto_Define\",\"user_auth_token\":\"TOK-old\"}"));
        CompletableFuture<Object[]> failed = new CompletableFuture<>();
        QobuzApi.getNewReleases(20, 0, new QobuzApi.QobuzAlbumsListener() {
            public void onSuccess(List<QobuzBaseItem> list) {
                // A success completes the future with null, so reading failure[0] below throws and
                // fails the test.
                failed.complete(null);
            }

            public void onFailure(Throwable error, int errorCode) {
                // The error message and the status code are both passed through so the assertions
                // can check each one.
                failed.complete(new Object[]{error.getMessage(), errorCode});
            }
        });
        Object[] failure = await(failed);
        assertEquals("HTTP 401: User authentication is required.", failure[0]);
        assertEquals(401, failure[1]);
    }

    @Test
    public void aRefusedOrPlainSignInAnswerReachesTheCallback() throws Exception {
        speaker();
        CompletableFuture<QobuzGetUserInfoItem> refused = new CompletableFuture<>();
        // A wrong password must reach onFailure, which completes the future exceptionally;
        // awaitFailure then returns the cause.
        QobuzApi.login("Qobuz", "ann@example.org", "wrong", "", userInfoCallback(refused));
        assertTrue(awaitFailure(refused) != null);

        CompletableFuture<QobuzGetUserInfoItem> plain = new CompletableFuture<>();
        // Called with null, getUserInfo must still answer through onSuccess, with the message "not
        // login".
        QobuzApi.getUserInfo(null, "Qobuz", userInfoCallback(plain));
        assertEquals("not login", await(plain).msg);
    }

    @Test
    public void theTrackTappedAfterASearchFindingExactlyThreeAlbumsIsTheOneThatPlays() throws Exception {
        // The server restarts with a fourth track on a third album, so the search for "blue" finds
        // exactly three albums.
        qobuz.stop();
        qobuz = new QobuzStandIn(new Catalogue().account("ann@example.org", "secret")
                .track("101", "So What", "Miles Davis", "201", "Kind of Blue", 562)
                .track("102", "Blue in Green", "Miles Davis", "201", "Kind of Blue", 337)
                .track("103", "Blue Train", "John Coltrane", "209", "Blue Train", 643)
                .track("104", "Blue Monk", "Thelonious Monk", "210", "Monk's Dream", 451));
        // The configured base URL is pointed at the new server before the speaker comes online.
        QobuzConfig.BASE_URL = qobuz.baseUrl();
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages().menu("Qobuz");
        screens.type(R.id.veditname, "ann@example.org").type(R.id.veditpwd, "secret").click(R.id.vconfirm);
        screens.click(R.id.viv_slidemenu).tap("Search").item(R.id.vlist, 1).search("blue");
        // With three albums listed, a fourth album line now comes before the Tracks heading; the
        // tapped track must still play at Index 2.
        assertTrue(screens.text(), screens.text().contains("Monk's Dream\nThelonious Monk\nTracks\nSo What\n"));
        screens.tap("Blue in Green");

        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    /**
     * Polls for up to 5 seconds, idling the main looper every 10 ms. get then waits at most one
     * more second: it throws TimeoutException if the future is still pending, or
     * ExecutionException if it completed exceptionally.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Returns the cause of an exceptional completion, or null when the future completed normally;
     * a timeout still propagates as an exception.
     */
    private static Throwable awaitFailure(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
            return null;
        } catch (java.util.concurrent.ExecutionException e) {
            return e.getCause();
        }
    }

    /**
     * Adapts the callback to the future: success completes it with the item, and failure completes
     * it exceptionally with the error.
     */
    private static QobuzApi.UserInfoCallback userInfoCallback(CompletableFuture<QobuzGetUserInfoItem> result) {
        return new QobuzApi.UserInfoCallback() {
            public void onSuccess(QobuzGetUserInfoItem item) {
                result.complete(item);
            }

            public void onFailure(Throwable error) {
                result.completeExceptionally(error);
            }
        };
    }

    private static QobuzApi.QobuzAlbumsListener albumsListener(CompletableFuture<List<QobuzBaseItem>> result) {
        return new QobuzApi.QobuzAlbumsListener() {
            public void onSuccess(List<QobuzBaseItem> list) {
                result.complete(list);
            }

            public void onFailure(Throwable error, int errorCode) {
                result.completeExceptionally(error);
            }
        };
    }
}
