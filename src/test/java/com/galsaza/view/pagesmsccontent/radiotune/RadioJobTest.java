package com.galsaza.view.pagesmsccontent.radiotune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingting.QingTingUrls;
import com.galsaza.action.qingtingfm.QingTingRequest;
import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.action.vtuner.VTunerApi;
import com.galsaza.action.vtuner.VTunerSearchCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.qingtingfm.ActionResult;
import com.galsaza.model.qingtingfm.ClassifyItem;
import com.galsaza.model.qingtingfm.MediaItem;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.model.vtuner.VTunerTokerItem;
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMApi;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMCallback;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumShowListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioJobTest {

    private LoopbackHttpServer server;
    private String base;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> queues = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer().route("/", exchange -> {
            String target = exchange.getRequestURI().toString();
            requests.add(target);
            String body = answers.get(target);
            return body == null ? LoopbackHttpServer.reply(500, "{}") : LoopbackHttpServer.reply(200, body);
        }).start();
        base = server.url("/");
        TuneInConfig.setBaseUrl(base);
        WAApplication.instance.setCurrentService(LoopbackSpeaker.queueRecorder(new DeviceItem(), queues));
    }

    @After
    public void tearDown() {
        server.stop();
        WAApplication.instance.setCurrentService(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Fragment> T shown(MusicContentPagersActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private MusicContentPagersActivity openTuneIn() {
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, new FragTabRadioTuneMain(), false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tuneInBrowsesIntoACategoryAndItsStationPlaysOnTheSpeaker() throws Exception {
        answers.put("/Browse.ashx?render=json", "{\"head\":{\"title\":\"Browse\"},\"body\":["
                + "{\"element\":\"outline\",\"type\":\"link\",\"text\":\"Local Radio\",\"URL\":\"" + base + "Browse.ashx?c=local\",\"key\":\"local\"},"
                + "{\"element\":\"outline\",\"type\":\"link\",\"text\":\"Music\",\"URL\":\"" + base + "Browse.ashx?c=music\",\"key\":\"music\"}]}");
        answers.put("/Browse.ashx?c=music&render=json", "{\"head\":{\"title\":\"Music\"},\"body\":["
                + "{\"element\":\"outline\",\"type\":\"audio\",\"text\":\"Jazz FM\",\"URL\":\"" + base + "Tune.ashx?id=s42\","
                + "\"image\":\"http://img/s42.png\",\"guide_id\":\"s42\"}]}");
        answers.put("/Tune.ashx?id=s42&render=json", "{\"head\":{\"status\":\"200\"},\"body\":["
                + "{\"element\":\"audio\",\"url\":\"http://stream.example/jazz.mp3\",\"media_type\":\"mp3\"}]}");
        MusicContentPagersActivity activity = openTuneIn();
        FragTabRadioTuneMain main = shown(activity, FragTabRadioTuneMain.class);

        await(() -> main.adapter.getCount() == 2);
        assertEquals("Music", main.adapter.getItems().get(1).text);
        main.listView.getRefreshableView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        FragTabRadioTuneLinks links = shown(activity, FragTabRadioTuneLinks.class);
        await(() -> links.adapter.getCount() == 1);
        assertEquals("audio", links.adapter.getItems().get(0).type);
        links.listView.getRefreshableView().performItemClick(null, 1, 1);

        await(() -> queues.size() == 1);
        String queue = queues.get(0);
        assertTrue(queue, queue.startsWith("Jazz FM|1|"));
        assertTrue(queue, queue.contains("<SourceName>TuneIn</SourceName>"));
        assertTrue(queue, queue.contains("<SearchUrl>http://stream.example/jazz.mp3</SearchUrl>"));
    }

    @Test
    public void aFailedTuneInDirectoryShowsTheFailure() throws Exception {
        MusicContentPagersActivity activity = openTuneIn();
        FragTabRadioTuneMain main = shown(activity, FragTabRadioTuneMain.class);
        View empty = main.getView().findViewById(R.id.emtpy_layout);

        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Fail", ((TextView) main.getView().findViewById(R.id.emtpy_textview)).getText().toString());
        assertEquals(0, main.adapter.getCount());
        assertEquals("/Browse.ashx?render=json", requests.get(0));
    }

    private static final class Got<T> {
        volatile T value;
        volatile Throwable error;
    }

    @Test
    public void radioNetPagesGoToTheirTabWithTheStreamOfEachStation() throws Exception {
        RadioDataLoader.scheme = "http";
        RadioDataLoader.apiHost = "127.0.0.1:" + server.port();
        answers.put("/info/partner_v3/en_US/stations/bycategory?category=genre&value=Rock&sorttype=rank&pageindex=2&apikey=",
                "{\"totalCount\":1,\"categories\":[{\"id\":\"123\",\"name\":\"Radio Rock\",\"bitRate\":128,"
                        + "\"streamUrls\":[{\"streamUrl\":\"http://s/rock\"}]}]}");
        final Got<List<RadioItem>> page = new Got<>();
        final int[] where = new int[2];
        RadioDataLoader.loadPage("genre", "Rock", "rank", "2", 1, new RadioDataLoader.RadioNetCallback() {
            @Override
            public void onSuccess(String url, int index, List<RadioItem> items) {
            }

            @Override
            public void onPageSuccess(String url, int index, int total, List<RadioItem> items) {
                where[0] = index;
                where[1] = total;
                page.value = items;
            }

            @Override
            public void onFailure(Throwable error) {
                page.error = error;
            }
        });

        await(() -> page.value != null || page.error != null);
        RadioItem station = page.value.get(0);
        assertEquals(2, where[0]);
        assertEquals(1, where[1]);
        assertEquals("station", station.dataType);
        assertEquals("http://s/rock", station.playUri);
        assertEquals(123L, station.song_id);
        assertEquals("128", station.bitrate);
    }

    @Test
    public void vTunerSignsInForItsTokenBeforeTheDirectoryAndTellsStationsFromFolders() throws Exception {
        VTunerApi.baseUrl = base + "setupapp/";
        VTunerTokerItem.getInstance().setToken("");
        answers.put("/setupapp/asp/browsexml/loginXML.asp?token=0", "<EncryptedToken>tk1</EncryptedToken>");
        answers.put("/setupapp/asp/browsexml/navXML.asp?gofile=", "<ListOfItems><ItemCount>2</ItemCount>"
                + "<Item><ItemType>Dir</ItemType><Title>Genres</Title><UrlDir>" + base + "g.asp</UrlDir></Item>"
                + "<Item><ItemType>Station</ItemType><StationId>77</StationId><StationName>Radio A</StationName>"
                + "<StationUrl>http://s/a</StationUrl></Item></ListOfItems>");
        final Got<List<VTunerBaseItem>> got = new Got<>();
        VTunerApi.browse(VTunerApi.getRootUrl(), new VTunerSearchCallback() {
            @Override
            public void onSuccess(List<VTunerBaseItem> lst) {
                got.value = lst;
            }

            @Override
            public void onFailure(Throwable e) {
                got.error = e;
            }
        });

        await(() -> got.value != null || got.error != null);
        assertEquals("tk1", VTunerTokerItem.getInstance().vTuner_initialize());
        assertEquals("/setupapp/asp/browsexml/loginXML.asp?token=0", requests.get(0));
        assertEquals(2, got.value.size());
        assertEquals(base + "g.asp", got.value.get(0).UrlDir);
        VTunerStationItem station = (VTunerStationItem) got.value.get(1);
        assertEquals(77L, station.StationId);
        assertEquals("Radio A", station.Title);
        assertEquals("http://s/a", station.StationUrl);
    }

    @Test
    public void qqFmAsksTheShowPageOfTheStartItemAndAFailureReachesTheCaller() throws Exception {
        QQFMApi.baseUrl = base + "api/";
        answers.put("/api/album/shows?album_id=a9&page=3&pagesize=20",
                "{\"ret\":0,\"data\":{\"shows\":[{\"show_name\":\"S1\",\"play_url\":{\"medium\":\"http://m/1\"}}]}}");
        final Got<List<? extends QQFMBaseItem>> shows = new Got<>();
        final Got<List<? extends QQFMBaseItem>> albums = new Got<>();
        QQFMApi.getShowList("a9", 40, 20, callback(shows));
        QQFMApi.getAlbumList("c1", callback(albums));

        await(() -> shows.value != null && albums.error != null);
        AlbumShowListResult.ShowListBean show = (AlbumShowListResult.ShowListBean) shows.value.get(0);
        assertEquals("S1", show.getShow_name());
        assertEquals("http://m/1", show.getPlay_url().getMedium());
        assertEquals(null, albums.value);
    }

    @Test
    public void qingTingKeepsItsTokenAndAsksTheProgrammeCategoriesWithIt() throws Exception {
        QingTingUrls.baseUrl = base;
        answers.put("/access?grant_type=client_credentials", "{\"access_token\":\"t-5\",\"expires_in\":7200}");
        answers.put("/v6/media/categories?access_token=t-5", "{\"data\":[{\"id\":521,\"title\":\"Novels\"}]}");
        final Got<List<MediaItem>> got = new Got<>();
        QingTingRequest.requestSource(new QingTingRequest.SourceCallback() {
            @Override
            public void onSuccess(ActionResult result) {
                QingTingRequest.requestFavorites(ActionManager.getInstance().getSession().token, new QingTingRequest.ListCallback() {
                    @Override
                    public void onSuccess(List<MediaItem> lists) {
                        got.value = lists;
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        got.error = error;
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                got.error = error;
            }
        });

        await(() -> got.value != null || got.error != null);
        assertEquals(7200L, ActionManager.getInstance().getSession().expiresIn);
        assertTrue(got.value.get(0) instanceof ClassifyItem);
        assertEquals(521L, got.value.get(0).id);
        assertEquals("Novels", got.value.get(0).title);
    }

    private static QQFMCallback callback(final Got<List<? extends QQFMBaseItem>> got) {
        return new QQFMCallback() {
            @Override
            public void onSuccess(List<? extends QQFMBaseItem> items) {
                got.value = items;
            }

            @Override
            public void onFailure(Throwable ex) {
                got.error = ex;
            }
        };
    }
}
