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
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.qobuz.options.search.FragQobuzSearchMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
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

    private LoopbackSpeaker speaker;
    private LoopbackHttpServer qobuz;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String base;
    private String account = "{\"msg\":\"Auto_Define\",\"user_auth_token\":\"TOK\",\"user\":{\"id\":\"42\","
            + "\"login\":\"ann\",\"email\":\"ann@example.org\",\"credential\":{\"parameters\":{\"hires_purchases_streaming\":true}}}}";

    @Before
    public void setUp() throws Exception {
        qobuz = new LoopbackHttpServer().route("/", LoopbackHttpServer.byPath(answers, requests)).start();
        base = qobuz.url("/api.json/0.2/");
        System.setProperty("qobuz.base_url", base);
        QobuzConfig.BASE_URL = System.getProperty("qobuz.base_url");
    }

    @After
    public void tearDown() {
        qobuz.stop();
        System.clearProperty("qobuz.base_url");
        if (speaker != null) {
            speaker.uninstall();
        }
    }

    private LoopbackSpeaker speaker() throws Exception {
        return speaker = new LoopbackSpeaker()
                .action("UserLogin", "AccountSource,UserName,PassWord,SavePass:ui4,Code,Proxy", "Result",
                        in -> account == null ? null : Collections.singletonMap("Result", account))
                .action("GetUserInfo", "AccountSource", "Result",
                        in -> Collections.singletonMap("Result", account))
                .action("CreateQueue", "QueueContext", "", in -> Collections.emptyMap())
                .action("PlayQueueWithIndex", "QueueName,Index", "", in -> Collections.emptyMap())
                .install();
    }

    @Test
    public void signInSearchAndPlayTheFoundTracks() throws Exception {
        LoopbackSpeaker speaker = speaker();
        answers.put("/api.json/0.2/catalog/search", new String[]{"200", "{"
                + "\"albums\":{\"total\":1,\"items\":[{\"id\":\"a1\",\"title\":\"Kind of Blue\",\"artist\":{\"id\":\"7\",\"name\":\"Miles Davis\"},"
                + "\"image\":{\"large\":\"http://img/a1.jpg\"},\"tracks_count\":5,\"hires\":true}]},"
                + "\"tracks\":{\"total\":2,\"items\":[{\"id\":\"t1\",\"title\":\"So What\",\"duration\":562,\"performer\":{\"name\":\"Miles Davis\"},"
                + "\"album\":{\"id\":\"a1\",\"title\":\"Kind of Blue\"}},{\"id\":\"t2\",\"title\":\"Blue in Green\",\"displayable\":false}]}}"});

        CompletableFuture<QobuzGetUserInfoItem> login = new CompletableFuture<>();
        QobuzApi.login("Qobuz", "ann@example.org", "sealed", "", userInfoCallback(login));
        QobuzGetUserInfoItem user = await(login);
        assertEquals("TOK", user.auth_token);
        assertTrue(user.credentialItem.parameters_hires_purchases_streaming);
        Map<String, String> call = speaker.callsOf("UserLogin").get(0);
        assertEquals("Qobuz", call.get("AccountSource"));
        assertEquals("ann@example.org", call.get("UserName"));
        assertEquals("0", call.get("SavePass"));
        QobuzLocalStore.getInstance().saveUserInfoForDevice(user);

        CompletableFuture<List<QobuzBaseItem>> found = new CompletableFuture<>();
        QobuzApi.search(0, 3, "kind of blue", albumsListener(found));
        SearchMainItem main = (SearchMainItem) await(found).get(0);
        assertEquals("/api.json/0.2/catalog/search?offset=0&limit=3&query=kind%20of%20blue&app_id=&user_auth_token=TOK",
                requests.get(0));
        assertEquals("Miles Davis", main.albumsData.mAlbumItemsList.get(0).artist_name);
        assertEquals(2, main.tracksData.total);
        assertEquals("Kind of Blue", main.tracksData.mTracksItemList.get(0).album_title);
        assertFalse(main.tracksData.mTracksItemList.get(1).displayable);
        assertTrue(main.bExistAlbums && main.bExistTracks && !main.bExistArtists && main.bExistData);

        FragQobuzSearchMain page = new FragQobuzSearchMain();
        set(page, "keyword", "kind of blue");
        set(page, "tracksData", main.tracksData);
        Method play = FragQobuzSearchMain.class.getDeclaredMethod("playTracksFrom", int.class);
        play.setAccessible(true);
        play.invoke(page, 1);

        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<SourceName>Qobuz</SourceName><TrackNumber>2</TrackNumber>"));
        assertTrue(xml, xml.contains("<SearchUrl>" + base
                + "catalog/search?limit=3&amp;offset=0&amp;query=kind%20of%20blue&amp;app_id=&amp;user_auth_token=TOK</SearchUrl>"));
        assertEquals("kind of blue", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void anErrorAnswerReachesTheFailurePathWithItsStatus() throws Exception {
        answers.put("/api.json/0.2/album/getFeatured", new String[]{"401", "{\"status\":\"error\",\"code\":401,\"message\":\"User authentication is required.\"}"});
        CompletableFuture<Object[]> failed = new CompletableFuture<>();
        QobuzApi.getNewReleases(20, 0, new QobuzApi.QobuzAlbumsListener() {
            public void onSuccess(List<QobuzBaseItem> list) {
                failed.complete(null);
            }

            public void onFailure(Throwable error, int errorCode) {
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
        account = null;
        CompletableFuture<QobuzGetUserInfoItem> refused = new CompletableFuture<>();
        QobuzApi.login("Qobuz", "ann@example.org", "sealed", "", userInfoCallback(refused));
        assertTrue(awaitFailure(refused) != null);

        account = "not login";
        CompletableFuture<QobuzGetUserInfoItem> plain = new CompletableFuture<>();
        QobuzApi.getUserInfo(null, "Qobuz", userInfoCallback(plain));
        assertEquals("not login", await(plain).msg);
    }

    @Test
    public void ownedPlaylistsAreTheUsersAndTheCollaborativeOnes() throws Exception {
        speaker();
        QobuzLocalStore.getInstance().saveUserInfoForDevice(QobuzApi.parseUserInfo(account));
        answers.put("/api.json/0.2/playlist/getUserPlaylists", new String[]{"200", "{\"playlists\":{\"items\":["
                + "{\"id\":\"p1\",\"name\":\"Mine\",\"owner\":{\"id\":\"42\"}},"
                + "{\"id\":\"p2\",\"name\":\"Theirs\",\"owner\":{\"id\":\"9\"}},"
                + "{\"id\":\"p3\",\"name\":\"Shared\",\"owner\":{\"id\":\"9\"},\"is_collaborative\":true}]}}"});
        CompletableFuture<List<QobuzBaseItem>> owned = new CompletableFuture<>();
        QobuzApi.getUserPlaylists(true, albumsListener(owned));
        List<QobuzBaseItem> list = await(owned);
        assertEquals(2, list.size());
        assertEquals("Mine", ((QobuzPlaylistItem) list.get(0)).name);
        assertEquals("Shared", ((QobuzPlaylistItem) list.get(1)).name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static Throwable awaitFailure(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
            return null;
        } catch (java.util.concurrent.ExecutionException e) {
            return e.getCause();
        }
    }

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
