package com.galsaza.action.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalLoginItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import standin.LoopbackHttpServer;
import com.galsaza.service.PlaybackService;
import standin.speaker.LoopbackSpeaker;
import com.google.gson.Gson;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.callback.PlaylistCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.playlist.PlaylistContext;

import androidx.fragment.app.FragmentActivity;
import com.zentalia.lpmstidal.utils.TidalUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Tidal: the speaker signs in and reports the account, the search answer of a TIDAL stand-in on
 * this machine becomes the page's items, and a tapped track becomes the speaker's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalJobTest {

    private LoopbackSpeaker speaker;
    private LoopbackHttpServer tidal;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String userInfo;

    @Before
    public void setUp() throws Exception {
        tidal = new LoopbackHttpServer().route("/", exchange -> {
            requests.add(exchange.getRequestURI() + " session=" + exchange.getRequestHeaders().getFirst("X-Tidal-SessionId")
                    + " auth=" + exchange.getRequestHeaders().getFirst("Authorization"));
            return answers.getOrDefault(exchange.getRequestURI().getPath(), LoopbackHttpServer.reply(404, "{}"));
        }).start();
        System.setProperty("tidal.api.base", tidal.url("/v1/"));
        TidalUrls.API_BASE = System.getProperty("tidal.api.base");
        userInfo = "{\"msg\":\"Auto_Define\",\"userId\":\"77\",\"sessionId\":\"S1\",\"countryCode\":\"DE\"}";
    }

    @After
    public void tearDown() {
        tidal.stop();
        System.clearProperty("tidal.api.base");
        if (speaker != null) {
            speaker.uninstall();
        }
    }

    private LoopbackSpeaker speaker() throws Exception {
        return speaker = new LoopbackSpeaker()
                .action("SetQueueOnlineInfo", "Key,Value,KeyEncrypt,ValueEncrypt", "Result",
                        in -> Collections.singletonMap("Result", "{\"subStatus\":\"0\",\"userMessage\":\"\"}"))
                .action("GetQueueOnlineInfo", "Key", "Result",
                        in -> userInfo == null ? null : Collections.singletonMap("Result", userInfo))
                .action("CreateQueue", "QueueContext", "", in -> Collections.emptyMap())
                .action("PlayQueueWithIndex", "QueueName,Index", "", in -> Collections.emptyMap())
                .install();
    }

    @Test
    public void signInSearchAndPlayATrack() throws Exception {
        LoopbackSpeaker speaker = speaker();
        answers.put("/v1/search/tracks", new String[]{"200", "{\"totalNumberOfItems\":2,\"items\":["
                + "{\"id\":11,\"title\":\"Blue Train\",\"duration\":643,\"artist\":{\"id\":5,\"name\":\"Coltrane\"},"
                + "\"album\":{\"id\":9,\"title\":\"Blue Train\",\"cover\":\"ab-cd\"}},"
                + "{\"id\":12,\"title\":\"Moment's Notice\",\"duration\":550,\"artists\":[{\"id\":5,\"name\":\"Coltrane\"}]}]}"});

        CompletableFuture<TiDalLoginBaseItem> login = new CompletableFuture<>();
        TiDalLoginManager.getInstance().login(speaker.deviceItem, "Tidal", "ann", "secret", "", loginCallback(login));
        assertEquals("0", ((TiDalLoginItem) login.get(5, TimeUnit.SECONDS)).subStatus);
        assertTrue(speaker.callsOf("SetQueueOnlineInfo").get(0).get("Value").contains("\"username\":\"ann\""));

        CompletableFuture<TiDalGetUserInfoItem> info = new CompletableFuture<>();
        TiDalLoginManager.getInstance().getUserInfo(speaker.deviceItem, "Tidal", info::complete);
        assertEquals("Auto_Define", info.get(5, TimeUnit.SECONDS).msg);
        TidalAccountManager.getInstance().saveUserInfo(speaker.deviceItem, info.get());

        CompletableFuture<List<TiDalTracksBaseItem>> found = new CompletableFuture<>();
        SearchApi.search("blue train", "tracks", "320x320", 0, 50, tracksCallback(found));
        List<TiDalTracksBaseItem> items = found.get(5, TimeUnit.SECONDS);
        assertEquals("/v1/search/tracks?query=blue+train&countryCode=DE&offset=0&limit=50 session=S1 auth=null", requests.get(0));
        assertEquals(2, items.size());
        assertEquals("Coltrane", items.get(1).artist);
        assertEquals(643000, items.get(0).duration);
        assertEquals("https://resources.tidal.com/images/ab/cd/320x320.jpg", items.get(0).albumArtURI);

        List<AlbumInfo> queue = new ArrayList<>();
        for (TiDalTracksBaseItem item : items) {
            queue.add(TiDalTracksBaseItem.covert2AlbumInfo(item));
        }
        SourceItemBase source = new SourceItemBase();
        source.Name = "Moment's Notice";
        source.Source = "Tidal";
        source.SearchUrl = TidalUrlBuilder.buildSearchUrl("blue train", 0, 50);
        PlaybackService.playQueue(source, queue, 1);

        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<SourceName>Tidal</SourceName><TrackNumber>2</TrackNumber>"));
        assertTrue(xml, xml.contains("<RealIndex>1</RealIndex>"));
        assertTrue(xml, xml.contains("search?query=blue+train&amp;countryCode=DE"));
        assertTrue(xml, xml.contains("<Id>12</Id>"));
        Map<String, String> play = speaker.callsOf("PlayQueueWithIndex").get(0);
        assertEquals("Moment's Notice", play.get("QueueName"));
        assertEquals("2", play.get("Index"));
    }

    @Test
    public void tidal2PagesSearchWithTheStoredTokenAndPlayThroughThePlaylistCallback() throws Exception {
        LoopbackSpeaker speaker = speaker();
        com.zentalia.lpmstidal.account.TidalAccountManager.saveUserInfo(new Gson().fromJson(
                "{\"access_token\":\"T2\",\"expires_in\":3600,\"user\":{\"userId\":\"77\",\"countryCode\":\"DE\"}}",
                TidalUserInfo.class), true);
        answers.put("/v1/search/", new String[]{"200", "{\"tracks\":{\"offset\":0,\"totalNumberOfItems\":1,\"items\":["
                + "{\"id\":\"11\",\"title\":\"Blue Train\",\"duration\":643,\"artist\":{\"id\":\"5\",\"name\":\"Coltrane\"},"
                + "\"album\":{\"id\":\"9\",\"title\":\"Blue Train\",\"cover\":\"ab-cd\"}}]}}"});

        CompletableFuture<List<LPPlayMusicList>> found = new CompletableFuture<>();
        TidalManager.getInstance().search("blue", "tracks", 0, 20, new PlaylistCallback() {
            public void onPlaylistsLoaded(List<LPPlayMusicList> playlists) {
                found.complete(playlists);
            }

            public void refreshAndRetry(TokenCallback callback) {
                found.completeExceptionally(new AssertionError("refresh asked"));
            }

            public void onError(Exception e) {
                found.completeExceptionally(e);
            }
        });
        LPPlayMusicList list = found.get(5, TimeUnit.SECONDS).get(0);
        assertEquals("/v1/search/?query=blue&countryCode=DE&types=TRACKS&offset=0&limit=20 session=null auth=Bearer T2",
                requests.get(0));
        assertEquals("Blue Train", list.getList().get(0).getTrackName());
        assertEquals("Coltrane", list.getList().get(0).getTrackArtist());
        assertEquals(5, list.getHeader().getHeadType());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlaylistContext.callback.playMusic(activity, list);
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<ListName>TIDAL SEARCH</ListName>"));
        assertTrue(xml, xml.contains(tidal.port() + "/v1/search/?query=blue&amp;countryCode=DE&amp;types=TRACKS"));
        assertEquals(1, speaker.callsOf("PlayQueueWithIndex").size());
    }

    @Test
    public void anErrorAnswerReachesTheFailurePath() throws Exception {
        answers.put("/v1/search/albums", new String[]{"401", "{\"userMessage\":\"expired\"}"});
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        SearchApi.search("x", "albums", "320x320", 0, 10, new SearchApi.TidalTracksCallback() {
            public void onSuccess(String type, int total, List<TiDalTracksBaseItem> items) {
                failed.complete(null);
            }

            public void onFailure(Throwable error) {
                failed.complete(error);
            }
        });
        Throwable error = failed.get(5, TimeUnit.SECONDS);
        assertNotNull(error);
        assertTrue(error.getMessage(), error.getMessage().contains("401"));
    }

    @Test
    public void searchOfPlaylistsAndArtistsWithNoAccountUsesTheUsCatalogue() throws Exception {
        answers.put("/v1/search/playlists", new String[]{"200", "{\"items\":[{\"uuid\":\"u-1\",\"title\":\"Jazz\","
                + "\"numberOfTracks\":30,\"squareImage\":\"aa-bb\",\"type\":\"EDITORIAL\"}]}"});
        answers.put("/v1/search/artists", new String[]{"200", "{\"items\":[{\"id\":5,\"name\":\"Coltrane\",\"picture\":\"cc-dd\"}]}"});

        CompletableFuture<List<TiDalTracksBaseItem>> playlists = new CompletableFuture<>();
        SearchApi.search("jazz", "playlists", "160x107", 0, 20, tracksCallback(playlists));
        TiDalPlaylistsTracksItem playlist = (TiDalPlaylistsTracksItem) playlists.get(5, TimeUnit.SECONDS).get(0);
        assertEquals("u-1", playlist.uuid);
        assertEquals(30, playlist.track);
        assertEquals("https://resources.tidal.com/images/aa/bb/160x107.jpg", playlist.albumArtURI);
        assertTrue(requests.get(0), requests.get(0).contains("countryCode=US"));

        CompletableFuture<List<TiDalTracksBaseItem>> artists = new CompletableFuture<>();
        SearchApi.search("coltrane", "artists", "160x107", 0, 20, tracksCallback(artists));
        TiDalTracksBaseItem artist = artists.get(5, TimeUnit.SECONDS).get(0);
        assertEquals("Coltrane", artist.artist);
        assertEquals(5, artist.Singer_ID);
    }

    @Test
    public void aSpeakerThatCannotTellTheAccountIsATimeoutAndARefusalAFailure() throws Exception {
        LoopbackSpeaker speaker = speaker();
        userInfo = "{\"userId\":\"77\"}";
        CompletableFuture<TiDalGetUserInfoItem> info = new CompletableFuture<>();
        TiDalLoginManager.getInstance().getUserInfo(speaker.deviceItem, "Tidal", info::complete);
        assertEquals("action timeout", info.get(5, TimeUnit.SECONDS).msg);

        userInfo = null;
        CompletableFuture<Throwable> refused = new CompletableFuture<>();
        TiDalLoginManager.getInstance().getUserInfo(speaker.deviceItem, "Tidal", new TiDalLoginManager.UserInfoCallback() {
            public void onSuccess(TiDalGetUserInfoItem item) {
                refused.complete(null);
            }

            public void onFailure(Throwable error) {
                refused.complete(error);
            }
        });
        assertNotNull(refused.get(5, TimeUnit.SECONDS));
    }

    private static TiDalLoginManager.LoginCallback loginCallback(CompletableFuture<TiDalLoginBaseItem> result) {
        return new TiDalLoginManager.LoginCallback() {
            public void onSuccess(TiDalLoginBaseItem item) {
                result.complete(item);
            }

            public void onFailure(Throwable error) {
                result.completeExceptionally(error);
            }
        };
    }

    private static SearchApi.TidalTracksCallback tracksCallback(CompletableFuture<List<TiDalTracksBaseItem>> result) {
        return new SearchApi.TidalTracksCallback() {
            public void onSuccess(String type, int total, List<TiDalTracksBaseItem> items) {
                result.complete(items);
            }

            public void onFailure(Throwable error) {
                result.completeExceptionally(error);
            }
        };
    }
}
