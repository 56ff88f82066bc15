package com.galsaza.view.pagesmsccontent.deezer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeezerJobTest {

    private LoopbackHttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> queues = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer().route("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String body = answers.get(path);
            return body == null ? LoopbackHttpServer.reply(500, "{\"error\":\"none\"}") : LoopbackHttpServer.reply(200, body);
        }).start();
        System.setProperty("deezer.base_url", server.url("/"));
        DeezerConfig.BASE_URL = System.getProperty("deezer.base_url");
        WAApplication.instance.setCurrentService(LoopbackSpeaker.queueRecorder(new DeviceItem(), queues));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("deezer.base_url");
        WAApplication.instance.setCurrentService(null);
    }

    private void signIn(String listUrl) {
        DeezerUserInfoItem user = new DeezerUserInfoItem();
        user.msg = "Auto_Define";
        user.user_name = "ann";
        user.list_url = listUrl;
        AccountManager.getInstance().saveUserInfo(user);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private FragDeezerMainContent openMain(MusicContentPagersActivity activity) {
        FragDeezerMainContent main = new FragDeezerMainContent();
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, main, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void mainMenuLoadsAndTheFlowPlaysOnTheSpeaker() throws Exception {
        answers.put("/menu", "{\"id\":\"menu\",\"data\":{\"items\":["
                + "{\"id\":\"user.flow\",\"title\":\"Flow\",\"url\":\"flow/1\"},"
                + "{\"id\":\"charts\",\"title\":\"Charts\",\"url\":\"charts\"},"
                + "{\"id\":\"search\",\"title\":\"Search\",\"url\":\"search\"},"
                + "{\"id\":\"genres\",\"title\":\"Genres\",\"url\":\"genre\"}]}}");
        answers.put("/charts", "{\"id\":\"charts\",\"data\":{\"items\":[{\"id\":\"c1\",\"title\":\"Top\"}]}}");
        signIn("menu");
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragDeezerMainContent main = openMain(activity);

        await(() -> main.adapter.getCount() == 3);
        assertEquals("Charts", ((DeezerEntry) main.adapter.getItem(1)).title);
        assertEquals("search", FragDeezerSearch.deezerConfig.url);

        View flowRow = main.adapter.getView(0, null, new FrameLayout(activity));
        flowRow.findViewById(R.id.vplay).performClick();

        assertEquals(1, queues.size());
        String queue = queues.get(0);
        assertTrue(queue, queue.startsWith("Deezer flow|1|"));
        assertTrue(queue, queue.contains("<SourceName>Deezer</SourceName>"));
        assertTrue(queue, queue.contains("<SearchUrl>flow/1</SearchUrl>"));
    }

    @Test
    public void aFailingMainListIsAskedFourTimesThenGivenUp() throws Exception {
        signIn("broken");
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragDeezerMainContent main = openMain(activity);

        await(() -> hits.containsKey("/broken") && hits.get("/broken").get() == 4);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, hits.get("/broken").get());
        assertEquals(0, main.adapter.getCount());
    }

    @Test
    public void aTrackAnswerBecomesTheSpeakerTrackAndIsKeptForTheNextRequest() throws Exception {
        answers.put("/album/7", "{\"id\":\"album.7\",\"data\":{\"items\":[{\"id\":\"[\\\"track\\\",\\\"x\\\",\\\"3135556\\\"]\","
                + "\"title\":\"One\",\"duration\":215,\"picture\":\"abc\",\"artist\":{\"id\":\"[\\\"a\\\",\\\"b\\\",\\\"null\\\"]\",\"name\":\"B\"}}],"
                + "\"paging\":{\"next\":\"album/7?index=25\",\"limit\":25}}}");
        final DeezerEntry[] got = new DeezerEntry[1];
        assertNull(DeezerApi.request("/album/7", new DeezerApi.DeezerCallback<DeezerEntry>() {
            @Override
            public void onSuccess(DeezerEntry result) {
                got[0] = result;
            }

            @Override
            public void onFailure(Throwable error) {
            }
        }));
        await(() -> got[0] != null);
        assertEquals("album/7?index=25", got[0].data.paging.next);
        assertSame(got[0], DeezerApi.request("/album/7", null));

        AlbumInfo track = DeezerAlbumInfo.convert(got[0].data.items.get(0));
        assertEquals(3135556L, track.song_id);
        assertEquals("wiimu_search://3135556", track.playUri);
        assertEquals(215000L, track.duration);
        assertEquals(0L, track.Singer_ID);
        assertEquals("B", track.artist);
        assertEquals(String.format(DeezerConfig.IMAGE_URL, "abc"), track.albumArtURI);
    }
}
