package com.galsaza.action.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyLoginDetail;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import standin.LoopbackHttpServer;
import com.galsaza.service.PlaybackService;
import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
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

    private LoopbackSpeaker speaker;
    private LoopbackHttpServer napster;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String base;
    private String loginAnswer = "OK";
    private String userInfo = "{\"msg\":\"Auto_Define\",\"username\":\"ann\",\"state\":\"ACTIVE\"}";

    @Before
    public void setUp() throws Exception {
        napster = new LoopbackHttpServer().route("/", LoopbackHttpServer.byPath(answers, requests)).start();
        base = napster.url("/v2.2/");
        System.setProperty("napster.api.base", base);
        RhapsodyConfig.catalogParam = "";
    }

    @After
    public void tearDown() {
        napster.stop();
        System.clearProperty("napster.api.base");
        RhapsodyConfig.catalogParam = "";
        if (speaker != null) {
            speaker.uninstall();
        }
    }

    private LoopbackSpeaker speaker() throws Exception {
        return speaker = new LoopbackSpeaker()
                .action("UserLogin", "AccountSource,UserName,PassWord,SavePass:ui4,Code,Proxy", "Result",
                        in -> Collections.singletonMap("Result", loginAnswer))
                .action("GetUserInfo", "AccountSource", "Result",
                        in -> userInfo == null ? null : Collections.singletonMap("Result", userInfo))
                .action("CreateQueue", "QueueContext", "", in -> Collections.emptyMap())
                .action("PlayQueueWithIndex", "QueueName,Index", "", in -> Collections.emptyMap())
                .install();
    }

    @Test
    public void signInBrowseNewReleasesAndPlayAnAlbumTrack() throws Exception {
        LoopbackSpeaker speaker = speaker();
        String key = speaker.deviceItem.uuid;
        answers.put("/v2.2/albums/new", new String[]{"200", "{\"albums\":[{\"id\":\"Alb.1\",\"name\":\"Kind of Blue\","
                + "\"artistName\":\"Miles Davis\",\"contributingArtists\":{\"primaryArtist\":\"Art.7\"},\"released\":\"1959-08-17T00:00:00.000Z\"}]}"});
        answers.put("/v2.2/albums/Alb.1/tracks", new String[]{"200", "{\"tracks\":["
                + "{\"id\":\"Tra.1\",\"name\":\"So What\",\"playbackSeconds\":562,\"albumId\":\"Alb.1\",\"artistName\":\"Miles Davis\"},"
                + "{\"id\":\"Tra.2\",\"name\":\"Freddie Freeloader\",\"playbackSeconds\":586,\"albumId\":\"Alb.1\"}]}"});

        CompletableFuture<RhapsodyLoginResult> login = new CompletableFuture<>();
        RhapsodyAction.getInstance().login(key, "Rhapsody", "ann", "sealed", "", new RhapsodyAction.LoginCallback() {
            public void onSuccess(RhapsodyLoginResult result) {
                login.complete(result);
            }

            public void onError(Throwable error) {
                login.completeExceptionally(error);
            }
        });
        RhapsodyLoginDetail detail = (RhapsodyLoginDetail) await(login);
        assertEquals("OK", detail.result);
        assertEquals("", detail.id);
        assertEquals("ann", speaker.callsOf("UserLogin").get(0).get("UserName"));
        assertEquals("Rhapsody", speaker.callsOf("UserLogin").get(0).get("AccountSource"));

        RhapsodyGetUserInfoItem user = await(userInfo(key));
        assertEquals("Auto_Define", user.msg);
        RhapsodyAccountManager.getInstance().saveUserInfo(user, key, "Rhapsody");

        CompletableFuture<List<RhapsodyAlbum>> releases = new CompletableFuture<>();
        PlaylistService.getNewReleases(10, 0, listCallback(releases));
        RhapsodyAlbum album = await(releases).get(0);
        assertEquals("/v2.2/albums/new?limit=10&offset=0", requests.get(0));
        assertEquals("Kind of Blue", album.name);
        assertEquals("Miles Davis", album.artist.name);
        assertEquals("Art.7", album.artist.id);

        CompletableFuture<List<RhapsodyTrack>> tracks = new CompletableFuture<>();
        PlaylistService.loadAlbumTracks(key, album.id, false, listCallback(tracks));
        List<RhapsodyTrack> list = await(tracks);
        assertEquals(2, list.size());
        assertEquals(586, list.get(1).playbackSeconds);

        NapsterSourceItem source = new NapsterSourceItem();
        source.Name = album.name;
        source.Source = "Rhapsody";
        source.SearchUrl = String.format(RhapsodyUrls.albumUrlFormat(), album.id);
        source.isLogin = 1;
        source.userID = RhapsodyAccountManager.getInstance().getUserInfo("Rhapsody").username;
        List<AlbumInfo> infos = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            infos.add(new AlbumInfo());
        }
        PlaybackService.playSource(source, infos, 1);

        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<SourceName>Rhapsody</SourceName><TrackNumber>2</TrackNumber>"));
        assertTrue(xml, xml.contains("<SearchUrl>" + base + "albums/Alb.1/tracks</SearchUrl>"));
        assertEquals("Kind of Blue", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void anErrorAnswerReachesTheFailurePath() throws Exception {
        answers.put("/v2.2/albums/top", new String[]{"401", "{\"code\":\"UnauthorizedError\"}"});
        CompletableFuture<List<RhapsodyAlbum>> top = new CompletableFuture<>();
        PlaylistService.loadAlbums(10, 0, listCallback(top));
        Throwable error = awaitFailure(top);
        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().startsWith("HTTP 401"));
    }

    @Test
    public void searchCarriesTheCatalogOfTheModeAndACachedListIsAskedOnce() throws Exception {
        RhapsodyConfig.catalogParam = "&catalog=DE_ALDI_BOLT";
        answers.put("/v2.2/search", new String[]{"200", "{\"search\":{\"data\":{\"artists\":[{\"id\":\"Art.7\",\"name\":\"Miles Davis\"}]}}}"});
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
        assertEquals("/v2.2/search?query=miles&type=artist&per_type_limit=3&catalog=DE_ALDI_BOLT", requests.get(0));
        assertEquals("Miles Davis", ((RhapsodyArtist) ((List) result[0]).get(0)).name);
        assertEquals("artist", result[1]);

        answers.put("/v2.2/playlists/pp.1/tracks", new String[]{"200", "{\"tracks\":[{\"id\":\"Tra.9\",\"name\":\"Nardis\"}]}"});
        CompletableFuture<List<RhapsodyTrack>> first = new CompletableFuture<>();
        PlaylistService.getPlaylistTracks("pp.1", listCallback(first), true);
        await(first);
        CompletableFuture<List<RhapsodyTrack>> again = new CompletableFuture<>();
        PlaylistService.getPlaylistTracks("pp.1", listCallback(again), true);
        assertEquals("Nardis", await(again).get(0).name);
        assertEquals(2, requests.size());
    }

    @Test
    public void aSpeakerRefusalAndARejectedSignInReachTheirPaths() throws Exception {
        LoopbackSpeaker speaker = speaker();
        userInfo = null;
        assertNotNull(awaitFailure(userInfo(speaker.deviceItem.uuid)));

        loginAnswer = "{\"id\":\"2005\",\"name\":\"Wrong user name or password\"}";
        CompletableFuture<RhapsodyLoginResult> login = new CompletableFuture<>();
        RhapsodyAction.getInstance().login(speaker.deviceItem.uuid, "Rhapsody", "ann", "bad", "", login::complete);
        RhapsodyLoginResult rejected = await(login);
        assertEquals("2005", rejected.id);
        assertEquals("Wrong user name or password", rejected.name);

        CompletableFuture<RhapsodyLoginResult> noSpeaker = new CompletableFuture<>();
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

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    private static Throwable awaitFailure(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }
}
