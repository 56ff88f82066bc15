/*
 * Runs the Ximalaya client under Robolectric. setUp writes a zip holding assets/xmly_config.json,
 * adds it as an asset path so the app reads its key, serial and secret from it, and starts a local
 * HTTP server. That server logs every request and answers the token, categories or search call
 * with text each test can change. XmlySearchApi.baseUrl points at that server for each test and is
 * restored afterwards. The tests drive fragments, popups, activation and the search API, then
 * check the logged requests, the list adapters and the queue the speaker receives.
 */
package com.galsaza.action.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.app.WAApplication;
import com.galsaza.newXmly.XmlyDeviceActive;
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewMain;
import com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei.FragTabXmlyNewAlbumListDetails;
import com.galsaza.view.pagesmsccontent.ximalaya_new.search.FragTabXmlyNewSearchMain;
import com.galsaza.xmlyactivation.XmlyActivation;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListDetailItem;
import com.galsaza.model.ximalaya_new.XmlyNewCategoriesListItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Ximalaya: the client reads its key from the app's Ximalaya config, gets a token from the
 * service that {@link XmlySearchApi#baseUrl} names, searches with it, and the tracks found become
 * the queue handed to the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class XimalayaJobTest {

    /**
     * Two categories, so the category list must reach a count of 2, and row 1 must be News.
     */
    private static final String CATEGORIES = "[{\"id\":1,\"kind\":\"category\",\"category_name\":\"Music\"},"
            + "{\"id\":2,\"kind\":\"category\",\"category_name\":\"News\"}]";

    /**
     * A fresh folder for each test, deleted after it, holds the generated config archive.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackHttpServer server;
    private LoopbackSpeaker speaker;
    /**
     * The server's handler thread appends while the test thread reads, so the list must tolerate
     * both at once.
     */
    private final List<Uri> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server thread, hence volatile. It holds a valid
     * token until a test swaps in an error answer.
     */
    private volatile String tokenAnswer = "{\"access_token\":\"tok-1\",\"expires_in\":7200}";
    /**
     * Every request that is neither a token nor a categories request gets this text, so each test
     * sets it before the search it triggers.
     */
    private volatile String searchAnswer;
    /**
     * Read when each test instance is created, before setUp overwrites the field, so tearDown can
     * put it back.
     */
    private final String defaultBaseUrl = XmlySearchApi.baseUrl;

    @Before
    public void setUp() throws Exception {
        File apk = folder.newFile("xmly-config.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry path puts the JSON under assets, where the app's AssetManager looks once
            // the archive is added.
            zip.putNextEntry(new ZipEntry("assets/xmly_config.json"));
            zip.write("{\"Key\":\"key-1\",\"Sn\":\"sn-1\",\"Sercet\":\"secret-1\"}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // After this, the config opened through the application's assets is the one written above.
        WAApplication.instance.getAssets().addAssetPath(apk.getPath());

        server = new LoopbackHttpServer().route("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A form body is folded in as a query string, so a POSTed token request can be checked
            // with getQueryParameter like a GET one. For example, a POST to
            // /oauth2/secure_access_token with body client_id=key-1 is logged as
            // /oauth2/secure_access_token?client_id=key-1.
            requests.add(Uri.parse(exchange.getRequestURI().toString() + (form.isEmpty() ? "" : "?" + form)));
            // Any path under /oauth2 counts as a token request.
            boolean token = exchange.getRequestURI().getPath().startsWith("/oauth2");
            String path = exchange.getRequestURI().getPath();
            String text = token ? tokenAnswer : path.equals("/categories/list") ? CATEGORIES : searchAnswer;
            // Only a token answer that contains error_no gets status 400. Every other answer,
            // error answers included, goes out with 200.
            return LoopbackHttpServer.reply(token && tokenAnswer.contains("error_no") ? 400 : 200, text);
        }).start();
        // The client's base URL becomes the server's root, so each request path arrives as the
        // client builds it.
        XmlySearchApi.baseUrl = server.url("");
    }

    @After
    public void tearDown() {
        server.stop();
        XmlySearchApi.baseUrl = defaultBaseUrl;
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    @Test
    public void theXimalayaPageSignsInWithTheConfigAndShowsTheCategories() throws Exception {
        FragmentActivity activity = hostActivity();
        FragTabXmlyNewMain page = new FragTabXmlyNewMain();
        // hostActivity supplies a FrameLayout with id vfrag, so the fragment can be placed without
        // the app's own layout.
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, page, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The wait ends when the page's ListView exists and holds one row for each of the two
        // categories.
        await(() -> find(page.getView(), ListView.class) != null && find(page.getView(), ListView.class).getAdapter().getCount() == 2);

        // The token is fetched first and the categories second, and the second request must carry
        // the token from the first.
        Uri tokenRequest = requests.get(0);
        assertEquals("/oauth2/secure_access_token", tokenRequest.getPath());
        assertEquals("key-1", tokenRequest.getQueryParameter("client_id"));
        assertEquals("sn-1", tokenRequest.getQueryParameter("device_id"));
        assertEquals("/categories/list", requests.get(1).getPath());
        assertEquals("tok-1", requests.get(1).getQueryParameter("access_token"));
        Adapter list = find(page.getView(), ListView.class).getAdapter();
        assertEquals("News", ((XmlyNewCategoriesListItem) list.getItem(1)).category_name);
    }

    @Test
    public void theSearchPageListsTheTracksFoundThatBecomeTheQueue() throws Exception {
        // The second track has no play URL. convert2AlbumInfo then gives null for it, as asserted
        // below.
        searchAnswer = "{\"total_page\":2,\"total_count\":12,\"current_page\":1,\"tracks\":["
                + "{\"id\":7,\"track_title\":\"Blue Train\",\"duration\":90,\"play_url_64\":\"http://127.0.0.1/7.m4a\","
                + "\"announcer\":{\"nickname\":\"Ann\"},\"subordinated_album\":{\"id\":3,\"album_title\":\"Jazz\"}},"
                + "{\"id\":8,\"track_title\":\"Locked\"}]}";
        Tags init = new Tags();
        // loadInitData fetches the token, which makes it request 0, so the search below is request
        // 1.
        XmlySearchApi.loadInitData(init);
        await(() -> init.items.get() != null);
        speaker = ServicePages.online(new LoopbackSpeaker());
        FragmentActivity activity = new ServicePages().activity;
        FragTabXmlyNewSearchMain page = new FragTabXmlyNewSearchMain();
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, page, false);
        shadowOf(Looper.getMainLooper()).idle();

        // The third radio tab makes the popup's search go to /search/tracks, as the asserted path
        // shows.
        page.getView().findViewById(R.id.radio_three).performClick();
        page.getView().findViewById(R.id.vsearch_box).performClick();
        View popup = shadowOf(WAApplication.instance).getLatestPopupWindow().getContentView();
        find(popup, EditText.class).setText("jazz");
        find(popup, Button.class).performClick();
        ListView list = find(page.getView(), ListView.class);
        // The adapter's count includes header views, so two found tracks means headers plus 2.
        await(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2);

        Uri search = requests.get(1);
        assertEquals("/search/tracks", search.getPath());
        assertEquals("jazz", search.getQueryParameter("q"));
        assertEquals("tok-1", search.getQueryParameter("access_token"));
        assertEquals("key-1", search.getQueryParameter("app_key"));
        XmlyNewAlbumListDetailItem found = (XmlyNewAlbumListDetailItem) list.getAdapter().getItem(list.getHeaderViewsCount());
        XmlyNewAlbumListDetailItem locked = (XmlyNewAlbumListDetailItem) list.getAdapter().getItem(list.getHeaderViewsCount() + 1);
        assertEquals("Blue Train", found.track_title);
        AlbumInfo track = XmlyNewAlbumListDetailItem.convert2AlbumInfo(found);
        assertNull(XmlyNewAlbumListDetailItem.convert2AlbumInfo(locked));
        assertEquals("Ann", track.artist);
        // The answer's duration of 90 becomes 90000, so seconds are stored as milliseconds.
        assertEquals(90000, track.duration);
        // Clicking the first track's row view, which is built fresh by the adapter, starts
        // playback. The idle lets the queue reach the speaker.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        ServicePages.idle(1.5);

        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("Blue Train") && xml.contains("http://127.0.0.1/7.m4a"));
    }

    @Test
    public void theMoreMenuOfAnAlbumsTrackActsOnThatTrackWhenAnUnplayableOneComesFirst() throws Exception {
        // The unplayable track comes first, so the playable track the test picks sits at row
        // headers plus 1, not at the first row.
        searchAnswer = "{\"albums\":[{\"id\":3,\"album_title\":\"Jazz\"}],\"tracks\":["
                + "{\"id\":8,\"track_title\":\"Locked\"},"
                + "{\"id\":7,\"track_title\":\"Blue Train\",\"play_url_64\":\"http://127.0.0.1/7.m4a\"},"
                + "{\"id\":9,\"track_title\":\"Red Clay\",\"play_url_64\":\"http://127.0.0.1/9.m4a\"}]}";
        Tags init = new Tags();
        XmlySearchApi.loadInitData(init);
        await(() -> init.items.get() != null);
        speaker = ServicePages.found(new LoopbackSpeaker());
        FragmentActivity activity = new ServicePages().activity;
        FragTabXmlyNewSearchMain page = new FragTabXmlyNewSearchMain();
        FragmentSwitcher.replaceFragment(activity, R.id.vfrag, page, false);
        shadowOf(Looper.getMainLooper()).idle();
        page.getView().findViewById(R.id.vsearch_box).performClick();
        View popup = shadowOf(WAApplication.instance).getLatestPopupWindow().getContentView();
        find(popup, EditText.class).setText("jazz");
        find(popup, Button.class).performClick();
        ListView albums = find(page.getView(), ListView.class);
        // One album in the answer means one row after the headers.
        await(() -> albums.getAdapter().getCount() == albums.getHeaderViewsCount() + 1);
        albums.getAdapter().getView(albums.getHeaderViewsCount(), null, albums).performClick();

        // Tapping the album replaces the fragment in vfrag with the album-details page, which
        // loads the three tracks.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragTabXmlyNewAlbumListDetails);
        ListView tracks = find(activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView(), ListView.class);
        await(() -> tracks.getAdapter().getCount() == tracks.getHeaderViewsCount() + 3);
        // Row headers plus 1 is Blue Train. Its own more button must open a menu for that track,
        // not for the unplayable one above it.
        tracks.getAdapter().getView(tracks.getHeaderViewsCount() + 1, null, tracks).findViewById(R.id.vmore).performClick();
        ListView options = find(shadowOf(WAApplication.instance).getLatestPopupWindow().getContentView(), ListView.class);
        int option = 0;
        // The option is found by its label rather than a fixed position, so the test still works
        // if the menu's order changes.
        while (!find(options.getAdapter().getView(option, null, options), TextView.class).getText().toString().contains("Add to My Music")) {
            option++;
        }
        options.performItemClick(null, option, option);

        // Exactly one entry, titled Blue Train, shows that only the row's own track was added to
        // this folder.
        List<AlbumInfo> added = new AlbumInfoDao().getAlbumsByFolder("@Favorite5_@_2_@_0Default");
        assertEquals(1, added.size());
        assertEquals("Blue Train", added.get(0).title);
    }

    @Test
    public void aRefusedTokenAndAnErrorAnswerReachTheFailurePath() throws Exception {
        // The error_no in this answer makes the server reply 400, and that status code appears in
        // the error message given to the callback.
        tokenAnswer = "{\"error_no\":104,\"error_desc\":\"app_key invalid\"}";
        Tags init = new Tags();
        XmlySearchApi.loadInitData(init);
        await(() -> init.error.get() != null);
        assertTrue(init.error.get().getMessage(), init.error.get().getMessage().contains("400"));

        // This error comes with status 200, so the client must read error_desc from the body to
        // fail. It then never calls onSuccess, which leaves items null.
        searchAnswer = "{\"error_no\":206,\"error_desc\":\"access_token expired\"}";
        Page page = new Page();
        XmlySearchApi.searchAlbums("jazz", 0, 1, 20, page);
        await(() -> page.error.get() != null);
        assertTrue(page.error.get().getMessage().contains("access_token expired"));
        assertNull(page.items.get());
    }

    @Test
    public void activationAsksForTheSpeakerAndShowsTheActivationPageWhenRefused() throws Exception {
        // The second constructor argument is the device id, which the activation request must send
        // as deviceId.
        speaker = ServicePages.found(new LoopbackSpeaker("uuid:xmly-speaker", "FF31A0001", "Speaker"));
        FragmentActivity activity = new ServicePages().activity;

        // code 0 in the answer counts as an accepted activation.
        searchAnswer = "{\"code\":0,\"msg\":\"success\"}";
        Outcome accepted = new Outcome();
        XmlyActivation.getInstance().activate(activity, accepted);
        await(() -> accepted.result.get() != null);
        // Activation makes no token call first, so its own request is at index 0.
        Uri request = requests.get(0);
        assertEquals("/ximalayaos-activity/api/device/getByDeviceId", request.getPath());
        assertEquals("key-1", request.getQueryParameter("app_key"));
        assertEquals("FF31A0001", request.getQueryParameter("deviceId"));
        // getDeviceId returns the serial from the config archive, not the speaker's device id.
        assertEquals("sn-1", XmlyActivation.getInstance().getDeviceId());

        // A non-zero code must end in onFailure and open the activation page.
        searchAnswer = "{\"code\":1,\"msg\":\"device not activated\"}";
        Outcome refused = new Outcome();
        XmlyActivation.getInstance().activate(activity, refused);
        await(() -> refused.result.get() != null);
        // The fragment transaction that shows the activation page runs on the main looper, so it
        // is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.result.get() instanceof Exception);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof XmlyDeviceActive);
    }

    /**
     * Builds a bare FragmentActivity whose whole content is a frame with id vfrag, the container
     * FragmentSwitcher replaces into.
     */
    private static FragmentActivity hostActivity() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.vfrag);
        activity.setContentView(frame);
        return activity;
    }

    /**
     * Searches the view itself and then its children depth first, and returns the first match in
     * that order, or null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls for up to 5 seconds, idling the main looper each time so posted callbacks run. It then
     * checks once more and fails the test if the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Success and failure share one slot, so a test tells them apart by whether the stored value
     * is an Exception.
     */
    private static final class Outcome extends ResultCallback {
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void onSuccess(Object answer) {
            result.set(answer);
        }

        @Override
        public void onFailure(Exception e) {
            result.set(e);
        }
    }

    /**
     * Keeps the list and the error in separate slots, so a test waits on whichever one it expects
     * to be set.
     */
    private static final class Tags implements XmlyTagCallback {
        final AtomicReference<List<XmlyNewBaseItem>> items = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();

        @Override
        public void onSuccess(List<XmlyNewBaseItem> list) {
            items.set(list);
        }

        @Override
        public void onFailure(Throwable e) {
            error.set(e);
        }
    }

    /**
     * Records both the page object and its items on success. On an error both stay null, which the
     * failure test relies on.
     */
    private static final class Page implements XmlySearchCallback {
        final AtomicReference<XmlyNewAlbumListItem> page = new AtomicReference<>();
        final AtomicReference<List<XmlyNewBaseItem>> items = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();

        @Override
        public void onSuccess(XmlyNewAlbumListItem p, List<XmlyNewBaseItem> list) {
            page.set(p);
            items.set(list);
        }

        @Override
        public void onFailure(Throwable e) {
            error.set(e);
        }
    }
}
