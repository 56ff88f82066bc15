/*
 * Runs the TIDAL flows under Robolectric against a local TIDAL server that holds one account and
 * three tracks. Most tests sign in through the side menu's TIDAL page and tap through home rows,
 * search, My Music and an alarm's picker. Each one then checks the CreateQueue and
 * PlayQueueWithIndex calls the speaker received. The TIDAL 2 tests instead register a speaker with
 * TIDAL 2 settings and complete the WebView sign-in by posting the form themselves. Others call
 * TidalManager and TiDalLoginManager directly. The API base lives in a system property and in the
 * static TidalUrls.API_BASE, which setUp sets each time.
 */
package com.galsaza.action.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalLoginItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.AudioCast.R;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.google.gson.JsonParser;
import standin.Catalogue;
import standin.tidal.TidalStandIn;
import org.robolectric.shadows.ShadowToast;
import com.galsaza.service.PlaybackService;
import standin.speaker.LoopbackSpeaker;
import com.google.gson.Gson;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.callback.PlaylistCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.playlist.PlaylistContext;

import com.zentalia.lpmstidal.utils.TidalUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Tidal: the speaker signs in and reports the account; against a TIDAL stand-in on this machine,
 * a home row lists its section and a tapped track plays, and, added to My Music from its menu,
 * shows there; an album found by the page's second search lists its tracks and a tapped one
 * becomes the speaker's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalJobTest {

    /**
     * Set only by speaker() or tidal2SignedIn(), so tearDown takes a speaker offline only when one
     * was registered.
     */
    private LoopbackSpeaker speaker;
    private TidalStandIn tidal;

    @Before
    public void setUp() throws Exception {
        // Album 9 holds tracks 11 and 12, so Moment's Notice is its second track. Album 8 holds
        // one track. The last number is the length in seconds: 643 shows as 10:43 in the TIDAL 2
        // search test.
        tidal = new TidalStandIn(new Catalogue().account("ann", "secret")
                .track("11", "Blue Train", "John Coltrane", "9", "Blue Train", 643)
                .track("12", "Moment's Notice", "John Coltrane", "9", "Blue Train", 550)
                .track("21", "So What", "Miles Davis", "8", "Kind of Blue", 562));
        System.setProperty("tidal.api.base", tidal.apiBase());
        // The client reads the static field, not the property, so it is copied here before any
        // request.
        TidalUrls.API_BASE = System.getProperty("tidal.api.base");
    }

    @After
    public void tearDown() {
        tidal.stop();
        System.clearProperty("tidal.api.base");
        if (speaker != null) {
            ServicePages.offline(speaker);
        }
    }

    /** The speaker, which signs in at the TIDAL stand-in with the name and password the app sends. */
    private LoopbackSpeaker speaker() throws Exception {
        // Registering the speaker makes it the one the pages send the sign-in and queue calls to.
        speaker = ServicePages.online(new LoopbackSpeaker().signsInAt("Tidal", tidal));
        return speaker;
    }

    @Test
    public void signInSearchAndPlayATrackFromTheScreens() throws Exception {
        LoopbackSpeaker speaker = speaker();
        ServicePages screens = new ServicePages().menu("TIDAL");
        // Both fields are empty, so the validation dialog must appear before anything is sent.
        screens.click(R.id.vconfirm);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("The username can't be empty"));
        screens.type(R.id.veditname, "ann").type(R.id.veditpwd, "wrong").click(R.id.vconfirm);
        // A wrong password reaches the server through the speaker and comes back as a toast.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        screens.type(R.id.veditpwd, "secret").click(R.id.vconfirm);
        // After a good sign-in, the home page lists its rows and then the account name.
        assertTrue(screens.text(), screens.text().contains("What's New\nTIDAL Rising\nTIDAL Discovery\nPlaylists\nGenres\nMy Music\nann\n"));

        screens.tap("What's New").tap("Kind of Blue").tap("Tracks").tap("So What");
        // The first queue is named after the album whose track was tapped.
        assertEquals("Kind of Blue", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        ((View) ServicePages.find(screens.page(), "So What").getParent()).findViewById(R.id.tidal_row_more).performClick();
        // Chooses the option from the row's more menu that adds the track to My Music.
        screens.option("Add to My Music");
        assertEquals("Added successfully", ShadowToast.getTextOfLatestToast());
        // Two backs return to the home rows, where My Music's Tracks tab should now end with the
        // added track.
        screens.click(R.id.vback).click(R.id.vback).tap("My Music").tap("Tracks");
        assertTrue(screens.text(), screens.text().endsWith("Play\nSo What\nMiles Davis\nMore\n"));

        // The ALBUMS tab is chosen before searching, so the results list albums.
        screens.click(R.id.vmore).tap("ALBUMS").click(R.id.vsearch_box).search("miles");
        assertTrue(screens.text(), screens.text().endsWith("Kind of Blue\nMiles Davis\n"));
        screens.click(R.id.vsearch_box).search("train");
        // A second search on the same page replaces the first one's results instead of adding to
        // them.
        assertTrue(screens.text(), screens.text().endsWith("ALBUMS\nPLAYLISTS\nBlue Train\nJohn Coltrane\n"));
        screens.tap("Blue Train");
        assertTrue(screens.text(), screens.text().contains("Blue Train\nJohn Coltrane\nMoment's Notice\nJohn Coltrane\n"));
        screens.tap("Moment's Notice");

        // Index 1 is the queue built for the second tapped track, after the first one built from
        // the home row.
        String xml = speaker.callsOf("CreateQueue").get(1).get("QueueContext");
        assertTrue(xml, xml.contains("<SourceName>Tidal</SourceName><TrackNumber>2</TrackNumber>"));
        // For the same second track, RealIndex is 1 while TrackNumber is 2.
        assertTrue(xml, xml.contains("<RealIndex>1</RealIndex>"));
        assertTrue(xml, xml.contains("<Id>12</Id>"));
        Map<String, String> play = speaker.callsOf("PlayQueueWithIndex").get(1);
        assertEquals("Blue Train", play.get("QueueName"));
        assertEquals("2", play.get("Index"));
    }

    @Test
    public void anArtistFoundBySearchOpensWithItsAlbumsAndMyMusicListsAnAddedAlbum() throws Exception {
        ServicePages screens = signedIn();
        // Opening the artist found by search shows its tracks section first, then its albums
        // section.
        screens.click(R.id.vmore).tap("ARTISTS").click(R.id.vsearch_box).search("miles").tap("Miles Davis");
        assertTrue(screens.text(), screens.text().endsWith("TRACKS\nMore\nSo What\nMiles Davis\nMore\nALBUMS\nMore\nKind of Blue\nMiles Davis\n"));
        screens.tap("So What");
        // A track played from the artist page gets a queue named after the artist in upper case.
        assertEquals("MILES DAVIS", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        // vheart adds the open album, and three backs lead back to the home rows.
        screens.tap("Kind of Blue").click(R.id.vheart).click(R.id.vback).click(R.id.vback).click(R.id.vback);
        screens.tap("My Music").tap("Albums");
        assertTrue(screens.text(), screens.text().endsWith("Albums\nTracks\nLoading...\nKind of Blue\nMiles Davis\n"));
    }

    /** TIDAL Rising's tracks page: a track of the second tab queues that tab's tracks, from its own count on. */
    @Test
    public void aTrackOfTheSecondRisingTabQueuesThatTab() throws Exception {
        // radio_two switches the tracks page to its second tab before a track is tapped.
        signedIn().tap("TIDAL Rising").click(R.id.vmore_tracks).click(R.id.radio_two).tap("So What");
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        // Ampersands are escaped as &amp; inside the XML, and the URL must carry offset=1 and
        // limit=50 for that tab.
        assertTrue(xml, xml.contains("<SearchUrl>" + tidal.apiBase() + "rising/8/tracks?countryCode=US&amp;offset=1&amp;limit=50<"));
    }

    /** A search tab tapped while another tab's search is pending lists its own results. */
    @Test
    public void aSearchTabTappedWhileAnotherSearchIsPendingListsItsOwnResults() throws Exception {
        ServicePages screens = signedIn();
        screens.click(R.id.vmore).click(R.id.vsearch_box).search("miles");
        // TRACKS is tapped while the search is pending, then ALBUMS. Only the tab tapped last may
        // fill the list.
        ServicePages.find(screens.page(), "TRACKS").performClick();
        ServicePages.find(screens.page(), "ALBUMS").performClick();
        ServicePages.idle(3);
        assertTrue(screens.text(), screens.text().endsWith("ALBUMS\nPLAYLISTS\nKind of Blue\nMiles Davis\n"));
    }

    /** An alarm's TIDAL picker: the last track of an album tapped, the alarm's list starts with it. */
    @Test
    public void anAlarmGivenTheLastTrackOfAnAlbumStartsWithIt() throws Exception {
        // vdslv lists the speakers, and the settings button on row 0 opens that speaker's
        // settings.
        ListView speakers = signedIn().activity.findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
        CompletableFuture<AlarmMusicItem> picked = new CompletableFuture<>();
        // The picker reports its choice through AlbumInfoManager, so the test listens there for
        // the first AlarmMusicItem it sends.
        Observer alarmPages = (o, message) -> {
            if (((AlbumInfoMessage) message).getData() instanceof AlarmMusicItem) {
                picked.complete((AlarmMusicItem) ((AlbumInfoMessage) message).getData());
            }
        };
        AlbumInfoManager.getInstance().addObserver(alarmPages);
        AlarmMusicSelectActivity picker = Robolectric.buildActivity(AlarmMusicSelectActivity.class,
                new Intent().putExtra("MusicSourceType", "Tidal")).setup().get();
        ServicePages.idle(1.5);
        // The picker path is What's New, the album, its Albums tab, the album again, then its last
        // track.
        for (String text : new String[]{"What's New", "Blue Train", "Albums", "Blue Train", "Moment's Notice"}) {
            tap(picker, text);
        }
        // The chosen item's data holds the alarm's track list, and its first entry must be the
        // tapped last track.
        List<AlbumInfo> tracks = ((MusicSourceContent) picked.get(5, TimeUnit.SECONDS).getData()).items;
        AlbumInfoManager.getInstance().deleteObserver(alarmPages);
        assertEquals("Moment's Notice", tracks.get(0).title);
    }

    /** Taps the text, or the list row that shows it, on the page the activity shows. */
    private static void tap(FragmentActivity host, String text) throws Exception {
        View page = host.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView();
        // The page is given a fixed size and laid out so that its list rows exist as child views
        // before the text is searched for.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        View v = ServicePages.find(page, text);
        // Climbs from the text view until it reaches a view that takes clicks or a direct child of
        // an AdapterView, so a label inside a row resolves to the row.
        while (!v.isClickable() && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A row with no click listener of its own is activated through the list's item click at
        // its position, just as a touch would be.
        if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        // Every tap is followed by an idle, so the next lookup sees the page that the tap opened.
        ServicePages.idle(1.5);
    }

    /** The TIDAL page of the side menu, signed in as ann on the speaker. */
    private ServicePages signedIn() throws Exception {
        speaker();
        // Signs in with the catalogue account and returns the page as it shows after confirm.
        return new ServicePages().menu("TIDAL").type(R.id.veditname, "ann").type(R.id.veditpwd, "secret").click(R.id.vconfirm);
    }

    @Test
    public void tidal2PagesSearchWithTheStoredTokenAndPlayThroughThePlaylistCallback() throws Exception {
        LoopbackSpeaker speaker = speaker();
        // Stores a token for country DE, which the search request below must use as its
        // countryCode.
        com.zentalia.lpmstidal.account.TidalAccountManager.saveUserInfo(new Gson().fromJson(
                "{\"access_token\":\"T2\",\"expires_in\":3600,\"user\":{\"userId\":\"77\",\"countryCode\":\"DE\"}}",
                TidalUserInfo.class), true);
        CompletableFuture<List<LPPlayMusicList>> found = new CompletableFuture<>();
        TidalManager.getInstance().search("blue", "tracks", 0, 20, new PlaylistCallback() {
            public void onPlaylistsLoaded(List<LPPlayMusicList> playlists) {
                found.complete(playlists);
            }

            // The stored token has not expired, so a request for a refresh counts as a failure.
            public void refreshAndRetry(TokenCallback callback) {
                found.completeExceptionally(new AssertionError("refresh asked"));
            }

            public void onError(Exception e) {
                found.completeExceptionally(e);
            }
        });
        LPPlayMusicList list = found.get(5, TimeUnit.SECONDS).get(0);
        // The search is sent with the stored country and the given offset and limit.
        assertEquals("/v1/search/?query=blue&countryCode=DE&types=TRACKS&offset=0&limit=20", tidal.requests.get(0));
        assertEquals(3, list.getList().size());
        assertEquals("Moment's Notice", list.getList().get(1).getTrackName());
        assertEquals("John Coltrane", list.getList().get(1).getTrackArtist());
        // The header type of a search result list must equal the value the result is expected to
        // carry.
        assertEquals(5, list.getHeader().getHeadType());

        // The static callback plays the list. The loop waits up to 40 rounds of 0.2 seconds for
        // the play call to reach the speaker.
        PlaylistContext.callback.playMusic(new ServicePages().activity, list);
        for (int i = 0; i < 40 && speaker.callsOf("PlayQueueWithIndex").isEmpty(); i++) {
            ServicePages.idle(0.2);
        }
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(xml, xml.contains("<ListName>TIDAL SEARCH</ListName>"));
        // The queue's URL is the search endpoint with its query, escaped for XML.
        assertTrue(xml, xml.contains(tidal.apiBase() + "search/?query=blue&amp;countryCode=DE&amp;types=TRACKS"));
        // Exactly one play call shows the list was queued once.
        assertEquals(1, speaker.callsOf("PlayQueueWithIndex").size());
    }

    @Test
    public void aSpeakerThatRefusesTheAccountQuestionIsAFailure() throws Exception {
        LoopbackSpeaker speaker = speaker();
        // Refusing GetQueueOnlineInfo makes the account question fail at the speaker.
        speaker.failing.add("GetQueueOnlineInfo");
        CompletableFuture<Throwable> refused = new CompletableFuture<>();
        TiDalLoginManager.getInstance().getUserInfo(speaker.deviceItem, "Tidal", new TiDalLoginManager.UserInfoCallback() {
            public void onSuccess(TiDalGetUserInfoItem item) {
                // A success completes the future with null, which makes the assertNotNull below
                // fail.
                refused.complete(null);
            }

            public void onFailure(Throwable error) {
                refused.complete(error);
            }
        });
        assertNotNull(refused.get(5, TimeUnit.SECONDS));
    }

    /**
     * A speaker on TIDAL 2: the side menu's TIDAL row opens the sign-in page; signed in there (the
     * page's script and the redirect played as the WebView's engine), the speaker exchanges the
     * code at the TIDAL stand-in, and a track of a home row's album plays.
     */
    @Test
    public void signInOnATidal2SpeakerAndPlayATrackFromTheHomePage() throws Exception {
        ServicePages screens = tidal2SignedIn();
        // On TIDAL 2 the album is tapped from the home row and again on its own page before the
        // second track is tapped.
        screens.tap("What's New").tap("Blue Train").tap("Blue Train").tap("Moment's Notice");
        assertTrue(speaker.callsOf("CreateQueue").get(0).get("QueueContext").contains("albums/9/tracks"));
        assertEquals("Blue Train", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("2", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    /** TIDAL 2: a home row left before its empty list arrives leaves the home page as it was. */
    @Test
    public void aTidal2HomeRowLeftBeforeItsEmptyListArrivesLeavesTheHomePage() throws Exception {
        // Restarts the server with the account alone and no tracks, so the rows it lists are
        // empty. The client's API base is then moved to the new server.
        tidal.stop();
        tidal = new TidalStandIn(new Catalogue().account("ann", "secret"));
        TidalUrls.API_BASE = tidal.apiBase();
        ServicePages screens = tidal2SignedIn();
        synchronized (tidal.requests) { // the stand-in answers the row's list once it is left
            screens.tap("Playlists");
            ViewGroup pages = screens.page().findViewById(R.id.fragment_root);
            // The last child of fragment_root is the row page just opened, and its header back
            // leaves it while its list is still pending.
            pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.tidal_header_back).performClick();
            ServicePages.idle(1);
        }
        // Once the block ends, the pending empty answer arrives. The home page must still end with
        // its usual rows afterwards.
        ServicePages.idle(2);
        assertTrue(screens.text(), screens.text().endsWith("Playlists\nGenres\nMy Music\nAccount\n"));
    }

    /** TIDAL 2: a search made once the sign-in token has expired gets a new one from the speaker and lists its tracks. */
    @Test
    public void aTidal2SearchAfterTheTokenExpiredListsWhatItFinds() throws Exception {
        ServicePages screens = tidal2SignedIn();
        TidalUserInfo user = com.zentalia.lpmstidal.account.TidalAccountManager.getTidalUserInfo();
        // An expiry of 0, once saved, makes the next search need a new token from the speaker.
        user.setExpires_in(0);
        com.zentalia.lpmstidal.account.TidalAccountManager.saveUserInfo(user, true);
        // tidal_radio_four picks the tab whose results are listed under Tracks, as the assertion
        // below shows.
        screens.click(R.id.tidal_header_search).click(R.id.tidal_radio_four).type(R.id.tidal_search_input, "blue").click(R.id.tidal_search_go);
        assertTrue(screens.text(), screens.text().contains("Tracks\nBlue Train\nJohn Coltrane\n10:43\n"));
    }

    /** The TIDAL page of the side menu on a TIDAL 2 speaker, signed in as ann on its sign-in page. */
    private ServicePages tidal2SignedIn() throws Exception {
        // The account is given this plan before the sign-in page is used.
        tidal.plan("ann", "PREMIUM");
        TidalUrls.LOGIN_BASE = tidal.loginBase();
        // The speaker reports TIDAL version 2.0 with a client id, a redirect URL and a token URL,
        // all on the local login server.
        speaker = ServicePages.online(new LoopbackSpeaker("uuid:tidal2-speaker", "FF31A0E61A5A4F6B", "Den")
                .tidal("2.0", "app-client", tidal.loginBase() + "done", tidal.loginBase() + "oauth2/token"));
        ServicePages screens = new ServicePages().menu("TIDAL");
        android.webkit.WebView web = screens.page().findViewById(R.id.id_webView);
        // Robolectric's WebView does not run pages, so the URL it was asked to load is read back
        // from its shadow.
        String login = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        // The sign-in page's own finish asks the speaker nothing.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, login);
        ServicePages.idle(1);
        assertTrue(speaker.commands.toString(), speaker.commands.stream().noneMatch(c -> c.startsWith("tidallogin")));
        // The test posts the sign-in form itself, and the server answers with JSON naming the
        // redirect.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(login).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("username=ann&password=secret".getBytes());
        String redirect = JsonParser.parseString(new String(post.getInputStream().readAllBytes())).getAsJsonObject().get("redirect").getAsString();
        // The client must let the WebView follow the redirect, not handle it itself.
        assertTrue(redirect, !org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // Finishing on the redirect page is what makes the speaker exchange the code at the token
        // URL.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        ServicePages.idle(3);
        // After the exchange, the home page shows the TIDAL 2 rows with Account instead of the
        // name and Log out.
        assertTrue(screens.text(), screens.text().contains("What's New\nTIDAL Rising\nPlaylists\nGenres\nMy Music\nAccount\n"));
        return screens;
    }

    /**
     * TIDAL Discovery's tracks page: a track of the second tab queues that tab; back on the home
     * page, whose view the page's opening replaced, the rows show once.
     */
    @Test
    public void aTrackOfTheSecondDiscoveryTabQueuesThatTabAndHomeListsItsRowsOnce() throws Exception {
        ServicePages screens = signedIn().tap("TIDAL Discovery").click(R.id.vmore_tracks).click(R.id.radio_two).tap("So What");
        String xml = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        // As with TIDAL Rising, the second tab's SearchUrl must carry offset=1 and limit=50 for
        // the discovery list.
        assertTrue(xml, xml.contains("<SearchUrl>" + tidal.apiBase() + "discovery/8/tracks?countryCode=US&amp;offset=1&amp;limit=50<"));
        screens.click(R.id.vback).click(R.id.vback);
        // Two backs reach the home page, which must end with its rows and the account entries
        // shown once, not twice.
        assertTrue(screens.text(), screens.text().endsWith("More\nWhat's New\nTIDAL Rising\nTIDAL Discovery\nPlaylists\nGenres\nMy Music\nann\nLog out\n"));
    }

    /** TIDAL Rising's albums page, for a rising list of two sections, offers a tab for each and no third. */
    @Test
    public void theRisingAlbumsPageOfTwoSectionsOffersTwoTabs() throws Exception {
        ServicePages screens = signedIn().tap("TIDAL Rising").click(R.id.vmore_albums);
        // The page ends with the two section titles as tabs, followed by the first section's
        // album.
        assertTrue(screens.text(), screens.text().endsWith("More\nBlue Train\nKind of Blue\nBlue Train\nJohn Coltrane\n"));
    }

    /**
     * Turns TiDalLoginManager's login outcomes into a future, completing normally on success and
     * exceptionally on failure.
     */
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
}
