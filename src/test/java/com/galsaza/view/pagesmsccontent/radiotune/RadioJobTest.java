/*
 * Robolectric tests of the radio services reached from the side menu, each run against a local
 * HTTP server. These are directory classes or a LoopbackHttpServer with canned answers per path,
 * and the app's static base-URL fields point at them. open brings up the main activity through
 * ServicePages; openFromMenu, shown and tapItem then walk the menu and lists. Most tests end by
 * checking the speaker's first PlayQueueWithIndex and CreateQueue calls through queue(). Others
 * call a data loader directly, catch the callback in a Got and wait for it with await. Each server
 * is stopped inside its test, and tearDown takes the speaker offline only when a test opened one.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galsaza.AudioCast.R;
import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingting.QingTingUrls;
import com.galsaza.action.qingtingfm.QingTingRequest;
import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.action.vtuner.VTunerApi;
import com.galsaza.model.qingtingfm.ActionResult;
import com.galsaza.model.qingtingfm.ClassifyItem;
import com.galsaza.model.qingtingfm.MediaItem;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesdevcenter.AddMoreServicesActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentLT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.galsaza.view.pagesmsccontent.pandora.FragTabPandoraContent;
import com.galsaza.view.pagesmsccontent.pandora.FragTabPandoraLogin;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMApi;
import com.galsaza.view.pagesmsccontent.qqfm.view.FragQQFMAlbumList;
import com.galsaza.view.pagesmsccontent.qqfm.view.FragQQFMAlbumShowList;
import com.galsaza.view.pagesmsccontent.qqfm.view.FragQQFMMain;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragQingTingFMMain;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragQingTingStationDetails;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragQingTingdianBoClassifyInfo;
import com.galsaza.view.pagesmsccontent.radionet.FragPodcastDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.vtuner.FragTabVTunerLinks;
import com.galsaza.view.pagesmsccontent.vtuner.FragTabVTunerMain;
import com.pulltorefresh.library.view.PTRListView;
import com.zentalia.lpmstidal.utils.TidalUrls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.LoopbackHttpServer;
import standin.pandora.PandoraOnSpeaker;
import standin.qqfm.QQFMServer;
import standin.tunein.TuneInDirectory;
import standin.vtuner.VTunerDirectory;

/**
 * The radio services from the side menu, each against its stand-in in stubs/standin: the stations
 * list, and the one chosen is the queue the speaker is asked to play.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioJobTest {

    /**
     * Set only by open. It stays null in tests that never call open, which is why tearDown checks
     * it.
     */
    private LoopbackSpeaker speaker;
    /**
     * The activity that shown and openFromMenu search. The restore test replaces it with the
     * rebuilt activity.
     */
    private MusicContentPagersActivity main;

    /** The main screen, once the app's discovery has found the speaker on the network. */
    private void open(LoopbackSpeaker found) throws Exception {
        speaker = found;
        main = new ServicePages().activity;
    }

    /** The queue the speaker was asked to create and play, as "name|index|queue". */
    private String queue() {
        // Reads only the first play and queue calls, and throws if the speaker got none. Example:
        // after the second TuneIn station is chosen, this gives "Swing Radio|1|" followed by the
        // queue XML.
        Map<String, String> play = speaker.callsOf("PlayQueueWithIndex").get(0);
        return play.get("QueueName") + "|" + play.get("Index") + "|" + speaker.callsOf("CreateQueue").get(0).get("QueueContext");
    }

    @After
    public void tearDown() {
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    /**
     * Same polling as in the other tests, but with up to 800 rounds of 10 ms, roughly 8 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text, or null if there is
     * none. contentEquals compares a CharSequence, so styled text still matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a view that is not a group has no
        // children searched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the side menu's row named name. */
    private void openFromMenu(String name) throws InterruptedException {
        // Builds each row from the adapter with no recycled view rather than using on-screen rows.
        // Clicking its vlayout must return true, meaning a click listener is set.
        ListView menu = shown(FragMenuContentLT.class).getView().findViewById(R.id.vlist);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (withText(row, name) != null) {
                assertTrue(row.findViewById(R.id.vlayout).performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the menu");
    }

    /**
     * Matches the exact class only, so a subclass is not found. It returns the first match, or
     * null when no such fragment is added.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the row of list that shows the adapter's item at index: the row's own listener, else the list's. */
    private static void tapItem(ListView list, int index) {
        // index counts data items only; the list's positions include the header rows. Example:
        // with one header, index 1 is position 2.
        int position = list.getHeaderViewsCount() + index;
        View row = list.getAdapter().getView(position, null, list);
        // performClick returns false when the row has no listener of its own. In that case the
        // click goes through the list's item click at the same position.
        if (!row.performClick()) {
            list.performItemClick(row, position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listOf(Fragment page) {
        // The page's vlist is a pull-to-refresh wrapper; the list that holds the adapter is inside
        // it.
        return ((PTRListView) page.getView().findViewById(R.id.vlist)).getRefreshableView();
    }

    @Test
    public void tuneInListsACategorysStationsAndTheChosenOnePlays() throws Exception {
        // Two categories of two stations each. The test picks the first category and then its
        // second station, so the expected queue is "Swing Radio" at index 1.
        TuneInDirectory tuneIn = new TuneInDirectory().category("g1", "Jazz and Blues").category("g2", "Talk")
                .station("g1", "s11", "Blue Note FM", "http://stream.local/bluenote.mp3")
                .station("g1", "s12", "Swing Radio", "http://stream.local/swing.mp3")
                .station("g2", "s21", "Classic Rock FM", "http://stream.local/classic.mp3")
                .station("g2", "s22", "Rock & Roll Hits", "http://stream.local/rocknroll.mp3");
        TuneInConfig.setBaseUrl(tuneIn.baseUrl());
        open(ServicePages.online(new LoopbackSpeaker()));
        openFromMenu("TuneIn");
        FragTabRadioTuneMain categories = shown(FragTabRadioTuneMain.class);
        await(() -> categories.adapter.getCount() == 2);
        assertEquals("Talk", categories.adapter.getItems().get(1).text);

        tapItem(listOf(categories), 0);
        FragTabRadioTuneLinks stations = shown(FragTabRadioTuneLinks.class);
        await(() -> stations.adapter.getCount() == 2);
        tapItem(listOf(stations), 1);

        await(() -> speaker.callsOf("PlayQueueWithIndex").size() == 1);
        // vmore opens the search page on top of the station list.
        stations.getView().findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragTabRadioTunePageSearchMain search = shown(FragTabRadioTunePageSearchMain.class);
        search.searchKeyword("Blue");
        await(() -> search.browseAdapter.getCount() == 1);
        View page = search.getView();
        // Measures and lays the page out at 1080x1920 so the list has a real height to check.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        assertTrue(page.findViewById(R.id.vlist).getHeight() > 0);
        // The keyword contains "&". The one result must be the station whose name contains it, not
        // a match on "Rock" alone.
        search.searchKeyword("Rock & Roll");
        await(() -> search.browseAdapter.getCount() == 1 && "Rock & Roll Hits".equals(search.browseAdapter.getItems().get(0).text));
        // The queue checks read only the speaker's recorded calls, so the directory can be stopped
        // first.
        tuneIn.stop();
        assertTrue(queue(), queue().startsWith("Swing Radio|1|"));
        assertTrue(queue(), queue().contains("<SourceName>TuneIn</SourceName>"));
        assertTrue(queue(), queue().contains("<URL>http://stream.local/swing.mp3</URL>"));
    }

    @Test
    public void aTuneInSectionsPageComesBackWithItsStationsWhenTheSystemRestoresTheScreen() throws Exception {
        Map<String, String[]> answers = new HashMap<>();
        LoopbackHttpServer server = cannedServer(answers, new CopyOnWriteArrayList<String>());
        // The directory's answer links to /music through the server's own URL, so it is added
        // after the server exists.
        answers.put("/Browse.ashx", LoopbackHttpServer.reply(200, "{\"body\":[{\"type\":\"link\",\"text\":\"Music\",\"URL\":\"" + server.url("/music") + "\"}]}"));
        // /music holds one section, "Stations", with two audio entries. The test taps the section
        // to open the page that shows the two stations.
        answers.put("/music", LoopbackHttpServer.reply(200, "{\"body\":[{\"text\":\"Stations\",\"children\":["
                + "{\"type\":\"audio\",\"text\":\"Jazz FM\"},{\"type\":\"audio\",\"text\":\"Soul FM\"}]}]}"));
        TuneInConfig.setBaseUrl(server.url("/"));
        open(ServicePages.online(new LoopbackSpeaker()));
        openFromMenu("TuneIn");
        FragTabRadioTuneMain categories = shown(FragTabRadioTuneMain.class);
        await(() -> categories.adapter.getCount() == 1);
        tapItem(listOf(categories), 0);
        FragTabRadioTuneLinks music = shown(FragTabRadioTuneLinks.class);
        await(() -> music.adapter.getCount() == 1);
        tapItem(listOf(music), 0);

        Bundle state = new Bundle();
        // Saves the activity's state and builds a new activity from it, as the system does when it
        // restores the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup(state).get();
        FragTabRadioTuneLinks sections = (FragTabRadioTuneLinks) main.getSupportFragmentManager().findFragmentById(R.id.vfrag);
        // The server stops before the asserts. The two stations must therefore come from the
        // restored page state, not from a new request.
        server.stop();
        assertEquals(2, sections.adapter.getCount());
        assertEquals("Soul FM", sections.adapter.getItems().get(1).text);
    }

    @Test
    public void anUnreachableTuneInDirectoryShowsTheFailure() throws Exception {
        TuneInDirectory tuneIn = new TuneInDirectory();
        TuneInConfig.setBaseUrl(tuneIn.baseUrl());
        // Stopped before the menu opens, so the first category request cannot connect.
        tuneIn.stop();
        open(ServicePages.online(new LoopbackSpeaker()));
        openFromMenu("TuneIn");
        FragTabRadioTuneMain categories = shown(FragTabRadioTuneMain.class);
        View empty = categories.getView().findViewById(R.id.emtpy_layout);

        // The failure shows the empty layout with the text "Fail", and the category adapter stays
        // empty.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Fail", ((TextView) categories.getView().findViewById(R.id.emtpy_textview)).getText().toString());
        assertEquals(0, categories.adapter.getCount());
    }

    @Test
    public void vTunerSignsInListsAFoldersStationsAndTheChosenOnePlays() throws Exception {
        // Two folders, with both stations in the first. Choosing the second station must queue
        // "Radio Beta" at index 1.
        VTunerDirectory vTuner = new VTunerDirectory().folder("f1", "Genres").folder("f2", "Countries")
                .station("f1", 501, "Radio Alpha", "http://stream.local/alpha.mp3")
                .station("f1", 502, "Radio Beta", "http://stream.local/beta.mp3");
        VTunerApi.baseUrl = vTuner.baseUrl();
        open(ServicePages.online(new LoopbackSpeaker()));
        openFromMenu("vTuner");
        ListView folders = shown(FragTabVTunerMain.class).getView().findViewById(R.id.vtuner_links_list);
        await(() -> folders.getAdapter().getCount() == 2);
        // Signing in must have obtained exactly one token from the directory.
        assertEquals(1, vTuner.tokens().size());

        // The folder row is clicked through its own listener, not through the list's item click.
        folders.getAdapter().getView(0, null, folders).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView stations = shown(FragTabVTunerLinks.class).getView().findViewById(R.id.vtuner_links_list);
        await(() -> stations.getAdapter().getCount() == 2);
        stations.getAdapter().getView(1, null, stations).performClick();

        await(() -> speaker.callsOf("PlayQueueWithIndex").size() == 1);
        vTuner.stop();
        assertTrue(queue(), queue().startsWith("Radio Beta|1|"));
        assertTrue(queue(), queue().contains("<URL>http://stream.local/beta.mp3</URL>"));
    }

    @Test
    public void pandoraRefusesAnEmptyAndAWrongPasswordThenListsTheStationsAndTheChosenOnePlays() throws Exception {
        // The speaker carries the account and its two stations. Sign-in and the station list come
        // from the speaker, not from an HTTP server.
        PandoraOnSpeaker pandora = new PandoraOnSpeaker().account("ann@example.com", "secret", "Jazz Radio", "Blues Radio");
        open(ServicePages.found(new LoopbackSpeaker().pandora(pandora)));
        openFromMenu("Pandora");
        await(() -> shown(FragTabPandoraLogin.class) != null);
        View login = shown(FragTabPandoraLogin.class).getView();
        ((EditText) login.findViewById(R.id.vpandora_name)).setText("ann@example.com");
        // A first attempt with the email filled in but no password. The speaker's Pandora browse
        // queue is then checked for its MarkSearch value.
        login.findViewById(R.id.vpandora_login).performClick();
        assertTrue(pandora.browseQueue("Pandora").contains("<MarkSearch>0</MarkSearch>"));
        Thread.sleep(2100); // typing the password: the app shows a toast at most once in 2 s
        ((EditText) login.findViewById(R.id.vpandora_pwd)).setText("wrong");
        login.findViewById(R.id.vpandora_login).performClick();
        await(() -> "Wrong email address or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pandora.browseQueue("Pandora").contains("<MarkSearch>3</MarkSearch>"));
        // After the wrong password the toast is shown, and no station page has opened.
        assertEquals(null, shown(FragTabPandoraContent.class));

        ((EditText) login.findViewById(R.id.vpandora_pwd)).setText("secret");
        login.findViewById(R.id.vpandora_login).performClick();
        await(() -> shown(FragTabPandoraContent.class) != null);
        FragTabPandoraContent stations = shown(FragTabPandoraContent.class);
        // The list's count includes its header rows, so two stations means headers plus 2.
        await(() -> listOf(stations).getAdapter().getCount() == listOf(stations).getHeaderViewsCount() + 2);
        // Item 1 is the second station, and the speaker must end up playing "Blues Radio".
        tapItem(listOf(stations), 1);

        await(() -> "Blues Radio".equals(pandora.playing()));
    }

    @Test
    public void qqFmOpenedAmongTheServicesListsCategoriesAlbumsAndShowsAndTheChosenShowPlays() throws Exception {
        QQFMServer qqFm = new QQFMServer().category("0", "c1", "Music").category("0", "c2", "News")
                .album("c1", "a1", "Evening Jazz").album("c1", "a2", "Morning Pop")
                .show("a1", "Episode 1", "http://stream.local/ej1.m4a").show("a1", "Episode 2", "http://stream.local/ej2.m4a");
        QQFMApi.baseUrl = qqFm.baseUrl();
        open(ServicePages.online(new LoopbackSpeaker()));
        // Turns QQ FM on among the services by clicking the second child of the row that holds the
        // "QQ FM" label, then goes back. The side menu then has a QQ FM row to open.
        AddMoreServicesActivity services = Robolectric.buildActivity(AddMoreServicesActivity.class).setup().get();
        ListView groups = services.findViewById(R.id.vlist);
        ((ViewGroup) withText(groups.getAdapter().getView(0, null, groups), "QQ FM").getParent()).getChildAt(1).performClick();
        services.findViewById(R.id.vback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        openFromMenu("QQ FM");
        ListView categories = shown(FragQQFMMain.class).getView().findViewById(R.id.vlist);
        await(() -> categories.getAdapter().getCount() == 2);
        tapItem(categories, 0);
        ListView albums = shown(FragQQFMAlbumList.class).getView().findViewById(R.id.vlist);
        await(() -> albums.getAdapter().getCount() == 2);
        tapItem(albums, 0);
        ListView shows = shown(FragQQFMAlbumShowList.class).getView().findViewById(R.id.content_view);
        await(() -> shows.getAdapter().getCount() == shows.getHeaderViewsCount() + 2);
        // The second show, clicked through its own row listener. The queue must be named after the
        // album, with index "2".
        shows.getAdapter().getView(shows.getHeaderViewsCount() + 1, null, shows).performClick();

        await(() -> speaker.callsOf("PlayQueueWithIndex").size() == 1);
        qqFm.stop();
        assertTrue(queue(), queue().startsWith("Evening Jazz|2|"));
        assertTrue(queue(), queue().contains("<URL>http://stream.local/ej2.m4a</URL>"));
    }

    /**
     * Holds a callback's result or error. Both fields are volatile because the callback's thread
     * writes them while await reads them on the test thread.
     */
    private static final class Got<T> {
        volatile T value;
        volatile Throwable error;
    }

    /**
     * Answers each request from answers by its path and appends what it received to requests, so
     * tests can check order and query strings.
     */
    private static LoopbackHttpServer cannedServer(Map<String, String[]> answers, List<String> requests) throws Exception {
        return new LoopbackHttpServer().route("/", LoopbackHttpServer.byPath(answers, requests)).start();
    }

    @Test
    public void radioNetPagesGoToTheirTabWithTheStreamOfEachStation() throws Exception {
        Map<String, String[]> answers = new HashMap<>();
        // One station on the category page, with a numeric id, a bitRate of 128 and one stream
        // URL.
        answers.put("/info/partner_v3/en_US/stations/bycategory", LoopbackHttpServer.reply(200,
                "{\"totalCount\":1,\"categories\":[{\"id\":\"123\",\"name\":\"Radio Rock\",\"bitRate\":128,"
                        + "\"streamUrls\":[{\"streamUrl\":\"http://s/rock\"}]}]}"));
        LoopbackHttpServer server = cannedServer(answers, new CopyOnWriteArrayList<String>());
        // Points the loader's static scheme and host at the local server instead of its usual
        // host.
        RadioDataLoader.scheme = "http";
        RadioDataLoader.apiHost = "127.0.0.1:" + server.port();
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

        // Waits for either callback. After an error, page.value stays null and reading the station
        // throws.
        await(() -> page.value != null || page.error != null);
        server.stop();
        RadioItem station = page.value.get(0);
        // The callback reports the page as 2 and the total as 1 (from totalCount). The station's
        // id becomes song_id 123, bitRate becomes the string "128", and its first streamUrl
        // becomes playUri.
        assertEquals(2, where[0]);
        assertEquals(1, where[1]);
        assertEquals("station", station.dataType);
        assertEquals("http://s/rock", station.playUri);
        assertEquals(123L, station.song_id);
        assertEquals("128", station.bitrate);
    }

    @Test
    public void qingTingKeepsItsTokenAndAsksTheProgrammeCategoriesWithIt() throws Exception {
        Map<String, String[]> answers = new HashMap<>();
        answers.put("/access", LoopbackHttpServer.reply(200, "{\"access_token\":\"t-5\",\"expires_in\":7200}"));
        answers.put("/v6/media/categories", LoopbackHttpServer.reply(200, "{\"data\":[{\"id\":521,\"title\":\"Novels\"}]}"));
        List<String> requests = new CopyOnWriteArrayList<>();
        LoopbackHttpServer server = cannedServer(answers, requests);
        QingTingUrls.baseUrl = server.url("/");
        final Got<List<MediaItem>> got = new Got<>();
        // requestSource gets the token first. Only in its success does the test ask for the
        // categories, with the token the session now holds. This is why the categories request
        // must be the second one the server sees.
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
        server.stop();
        assertEquals("/v6/media/categories?access_token=t-5", requests.get(1));
        // The session keeps the expires_in value from the /access answer, 7200.
        assertEquals(7200L, ActionManager.getInstance().getSession().expiresIn);
        assertTrue(got.value.get(0) instanceof ClassifyItem);
        assertEquals(521L, got.value.get(0).id);
        assertEquals("Novels", got.value.get(0).title);
    }

    /** A pull up on the page's pull-to-refresh layout, as a finger does. */
    private static void pullUp(View page) {
        // Lays the page out at 1080x1920 so the touch points fall inside the refresh view.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        View pull = page.findViewById(R.id.refresh_view);
        long t = SystemClock.uptimeMillis();
        // Ten moves 16 ms apart, each 60 px higher than the last, take the finger from y 1500 up
        // to 900. The up event comes at 200 ms, after a 600 px pull up.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1500, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 500, 1500 - i * 60, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 500, 900, 0));
    }

    @Test
    public void qingTingKeepsTheLoadedStationsAfterAnEmptyLastPageAndTheProgrammesAndOneHeaderWhenItsPagesAreMadeAgain() throws Exception {
        Map<String, String[]> answers = new HashMap<>();
        answers.put("/access", LoopbackHttpServer.reply(200, "{\"access_token\":\"t-5\",\"expires_in\":7200}"));
        answers.put("/v6/media/categories/5", LoopbackHttpServer.reply(200, "{\"data\":[{\"id\":409,\"title\":\"Beijing\"}]}"));
        answers.put("/v6/media/categories", LoopbackHttpServer.reply(200, "{\"data\":[{\"id\":521,\"title\":\"Novels\"}]}"));
        answers.put("/v6/media/categories/409/channels/order/0/curpage/1/pagesize/50", LoopbackHttpServer.reply(200,
                "{\"data\":[{\"id\":11,\"title\":\"Beijing News\"},{\"id\":12,\"title\":\"Beijing Music\"}]}"));
        // The second station page answers an empty list. The two stations from page 1 must stay
        // loaded after it.
        answers.put("/v6/media/categories/409/channels/order/0/curpage/2/pagesize/50", LoopbackHttpServer.reply(200, "{\"data\":[]}"));
        answers.put("/v6/media/channelondemands/521/programs/order/0/curpage/1/pagesize/50", LoopbackHttpServer.reply(200,
                "{\"total\":2,\"data\":[{\"id\":1,\"title\":\"Chapter One\"},{\"id\":2,\"title\":\"Chapter Two\"}]}"));
        List<String> requests = new CopyOnWriteArrayList<>();
        LoopbackHttpServer server = cannedServer(answers, requests);
        QingTingUrls.baseUrl = server.url("/");
        main = new ServicePages().activity;
        FragmentSwitcher.replaceFragment(main, R.id.vfrag, new FragQingTingFMMain(), false); // as its menu row does
        shadowOf(Looper.getMainLooper()).idle();
        ListView categories = shown(FragQingTingFMMain.class).getView().findViewById(R.id.content_view);
        // The main page's list must reach four rows. Row 3 opens the station page for the category
        // from /v6/media/categories/5.
        await(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 4);
        tapItem(categories, 3);
        FragQingTingStationDetails stations = shown(FragQingTingStationDetails.class);
        ListView stationList = stations.getView().findViewById(R.id.content_view);
        await(() -> stationList.getAdapter().getCount() == stationList.getHeaderViewsCount() + 2);
        // The pull asks for the next page. The count of four requests includes the one the pull
        // makes.
        pullUp(stations.getView());
        await(() -> requests.size() == 4);
        ServicePages.idle(0.5);
        // After the empty page, the empty layout stays hidden and the play button stays enabled,
        // because the loaded stations are kept.
        assertEquals(View.GONE, stations.getView().findViewById(R.id.emtpy_layout).getVisibility());
        assertTrue(stations.playButton.isEnabled());
        // Detaching and re-attaching rebuilds the fragment's view. The list must end up with one
        // header, not a second one added on top.
        main.getSupportFragmentManager().beginTransaction().detach(stations).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(stations).commitNow();
        assertEquals(1, stationList.getHeaderViewsCount());

        stations.getView().findViewById(R.id.vback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) shown(FragQingTingFMMain.class).getView().findViewById(R.id.radio_two)).setChecked(true);
        await(() -> categories.getAdapter().getCount() == 1);
        tapItem(categories, 0);
        FragQingTingdianBoClassifyInfo programmes = shown(FragQingTingdianBoClassifyInfo.class);
        await(() -> programmes.getTrackAdapter().getCount() == 2);
        main.getSupportFragmentManager().beginTransaction().detach(programmes).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(programmes).commitNow();
        ServicePages.idle(0.5);
        // The server stops before the asserts. After its view is rebuilt, the programme page must
        // still hold its two tracks and only one header.
        server.stop();
        assertEquals(2, programmes.getTrackAdapter().getCount());
        assertEquals("Chapter Two", programmes.getTrackAdapter().getTracks().get(1).title);
        assertEquals(1, ((ListView) programmes.getView().findViewById(R.id.content_view)).getHeaderViewsCount());
    }

    @Test
    public void radioNetStationAndPodcastPagesOpenTheTappedOtherAlbumWithItsTracks() throws Exception {
        Map<String, String[]> answers = new HashMap<>();
        // One album for the artist path the pages ask for, with one track below it. The album
        // title comes back upper-cased on the album page.
        answers.put("/v1/artists/0/albums", LoopbackHttpServer.reply(200, "{\"totalNumberOfItems\":1,\"items\":"
                + "[{\"id\":77,\"title\":\"Blue Album\",\"numberOfTracks\":1,\"cover\":\"c-77\",\"artist\":{\"id\":9,\"name\":\"Ann\"}}]}"));
        answers.put("/v1/albums/77/tracks", LoopbackHttpServer.reply(200, "{\"totalNumberOfItems\":1,\"items\":"
                + "[{\"id\":771,\"title\":\"Blue Song\",\"album\":{\"id\":77,\"title\":\"Blue Album\"}}]}"));
        LoopbackHttpServer server = cannedServer(answers, new CopyOnWriteArrayList<String>());
        TidalUrls.API_BASE = server.url("/v1/");
        main = new ServicePages().activity;
        RadioItem station = new RadioItem();
        station.id = "123";
        station.title = "Radio Rock";
        // The same steps run for a station page and then a podcast page, each given the same
        // station.
        for (Fragment page : new Fragment[]{new FragStationDetail(), new FragPodcastDetail()}) {
            if (page instanceof FragStationDetail) {
                ((FragStationDetail) page).setRadioItem(station, "playlists");
            } else {
                ((FragPodcastDetail) page).setRadioItem(station, "playlists");
            }
            // Added to the back stack, so the two pops at the end of the loop return to the
            // starting page before the next round.
            FragmentSwitcher.addFragment(main, R.id.vfrag, page, true); // as the station lists open it
            shadowOf(Looper.getMainLooper()).idle();
            GridView albums = page.getView().findViewById(R.id.vgrid_albums);
            await(() -> albums.getAdapter().getCount() == 1);
            albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
            ServicePages.idle(1);
            Fragment album = main.getSupportFragmentManager().findFragmentById(R.id.vfrag);
            // The tapped album opens as a new page of the same class as the page it was tapped on.
            assertEquals(page.getClass(), album.getClass());
            assertEquals("BLUE ALBUM", ((TextView) album.getView().findViewById(R.id.vtitle)).getText().toString());
            ListView tracks = album.getView().findViewById(R.id.vtracks);
            await(() -> tracks.getAdapter().getCount() == 1);
            // The first pop removes the album page and the second removes the detail page.
            main.getSupportFragmentManager().popBackStackImmediate();
            main.getSupportFragmentManager().popBackStackImmediate();
        }
        server.stop();
    }
}
