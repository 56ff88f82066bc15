package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.adapter.iheartradio.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccenter.IHeartRadioPlayViewFragment;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.IHeartItemInfo;
import com.pulltorefresh.library.view.PTRGridView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IHeartRadioJobTest {

    private LoopbackHttpServer server;
    private String base;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> queues = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer().route("/", exchange -> {
            String target = exchange.getRequestURI().toString();
            requests.add(target + "|" + exchange.getRequestHeaders().getFirst("X-User-ID")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Session-ID"));
            String body = answers.get(target);
            return body == null ? LoopbackHttpServer.reply(503, "{}") : LoopbackHttpServer.reply(200, body);
        }).start();
        Field cache = IHeartDataLoader.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        base = server.url("/");
        System.setProperty("iheartradio.api.base", base);

        DeviceItem speaker = new DeviceItem();
        speaker.uuid = "uuid:speaker-1";
        WAApplication.instance.currentDevice = speaker;
        NIHeartRadioGetUserInfoItem user = NIHeartRadioGetUserInfoItem.fromJson(new JSONObject(
                "{\"msg\":\"Auto_Define\",\"user_name\":\"ann\",\"profileId\":\"p7\",\"sessionId\":\"s9\"}"));
        IHeartRadioUserManager.getInstance().saveUserInfo(user, speaker.uuid);
        WAApplication.instance.setCurrentService(LoopbackSpeaker.queueRecorder(speaker, queues));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("iheartradio.api.base");
        WAApplication.instance.setCurrentService(null);
        WAApplication.instance.currentDevice = null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private IHeartRadioLiveRadio openLiveRadio() {
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        IHeartRadioLiveRadio page = new IHeartRadioLiveRadio();
        page.setItemInfo(new IHeartItemInfo(activity, R.id.vfrag, 0));
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static AlbumGridAdapter stations(IHeartRadioLiveRadio page) {
        PTRGridView grid = page.getView().findViewById(R.id.vgrid);
        return (AlbumGridAdapter) grid.getRefreshableView().getAdapter();
    }

    @Test
    public void liveStationsOfTheFirstGenreShowAndAStationPlaysOnTheSpeaker() throws Exception {
        answers.put("/api/v2/content/liveStations/genres", "{\"hits\":[{\"id\":\"2\",\"name\":\"Rock Hits\"},{\"id\":\"3\",\"name\":\"Jazz\"}]}");
        answers.put("/api/v2/content/liveStations?genreName=Rock+Hits",
                "{\"hits\":[{\"id\":\"1469\",\"name\":\"Z100\",\"type\":\"LIVE\",\"description\":\"NYC\",\"logo\":\"http://img/z.png\"}]}");
        IHeartRadioLiveRadio page = openLiveRadio();

        await(() -> stations(page).getCount() == 1);
        assertEquals("Rock Hits", ((TextView) page.getView().findViewById(R.id.type)).getText().toString());
        IHeartRadioItem station = stations(page).getItem(0);
        assertEquals("http://img/z.png", station.imageUrl);

        View row = stations(page).getView(0, null, new FrameLayout(page.getActivity()));
        assertEquals("Z100", ((TextView) row.findViewById(R.id.iheartradio_item_title)).getText().toString());
        row.performClick();

        assertEquals(1, queues.size());
        String queue = queues.get(0);
        assertTrue(queue, queue.startsWith("Z100|1|"));
        assertTrue(queue, queue.contains("<SourceName>iHeartRadio</SourceName>"));
        assertTrue(queue, queue.contains("<SearchUrl>" + base + "api/v2/content/liveStations/1469</SearchUrl>"));
    }

    @Test
    public void aStationPlayingOnTheSpeakerOpensTheIHeartRadioPlayView() throws Exception {
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceItem speaker = WAApplication.instance.currentDevice;
        speaker.iheartradioUser = IHeartRadioUserManager.getInstance().getCurrentUser();
        speaker.devInfoExt.setDlnaTrackSource("iHeartRadio");
        speaker.devInfoExt.setDlnaTrackMetaData("<DIDL-Lite><item><dc:title>Morning Show</dc:title>"
                + "<upnp:album>Z100</upnp:album></item></DIDL-Lite>");
        shadowOf(Looper.getMainLooper()).idle();

        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.vplayctrl);
        assertTrue(String.valueOf(panel), panel instanceof IHeartRadioPlayViewFragment);
        assertEquals("Z100", ((IHeartRadioAlbumInfo) speaker.devInfoExt.albumInfo).album);
    }

    @Test
    public void aFailedStationListShowsTheEmptyPageAndTheFailure() throws Exception {
        answers.put("/api/v2/content/liveStations/genres", "[{\"id\":\"5\",\"name\":\"Talk\"}]");
        IHeartRadioLiveRadio page = openLiveRadio();

        assertEquals(View.GONE, page.getView().findViewById(R.id.emtpy_layout).getVisibility());
        await(() -> page.getView().findViewById(R.id.emtpy_layout).getVisibility() == View.VISIBLE);
        assertTrue(requests.get(1), requests.get(1).startsWith("/api/v2/content/liveStations?genreName=Talk|"));
        assertEquals("Talk", ((TextView) page.getView().findViewById(R.id.type)).getText().toString());
        assertEquals(0, stations(page).getCount());
        assertTrue(queues.isEmpty());
    }

    @Test
    public void theSpeakersAccountGoesWithItsOwnRequestsAndListsAreKept() throws Exception {
        answers.put("/api/v2/recs/forYou", "{\"values\":[{\"id\":\"a1\",\"name\":\"Mix\",\"image\":\"http://img/m.png\"}]}");
        final List<List<IHeartRadioItem>> got = new CopyOnWriteArrayList<>();
        final boolean[] cached = new boolean[2];
        IHeartDataLoader.ListCallback<IHeartRadioItem> callback = new IHeartDataLoader.ListCallback<IHeartRadioItem>() {
            @Override
            public void onSuccess(List<IHeartRadioItem> items, boolean fromCache) {
                cached[got.size()] = fromCache;
                got.add(items);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };
        IHeartDataLoader.loadForYou("uuid:speaker-1", false, callback);
        await(() -> got.size() == 1);
        IHeartDataLoader.loadForYou("uuid:speaker-1", true, callback);

        assertEquals(2, got.size());
        assertEquals("/api/v2/recs/forYou|p7|s9", requests.get(0));
        assertEquals(1, requests.size());
        assertEquals("http://img/m.png", got.get(0).get(0).imageUrl);
        assertEquals(false, cached[0]);
        assertEquals(true, cached[1]);
    }
}
