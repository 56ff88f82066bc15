/*
 * Robolectric tests of the app's iHeartRadio screens and its IHeartDataLoader, run against a local
 * iHeartRadio server built from a Catalogue and a LoopbackSpeaker that records each call it gets.
 * setUp clears the loader's static cache and starts the server with one account and three
 * stations. It points the app at the server through the iheartradio.api.base system property and
 * brings the speaker online; tearDown undoes all three. Some tests click through ServicePages
 * screens, some feed track metadata into the speaker's infoEx for the app's polling to read, and
 * some call loadForYou directly and check the callbacks and the server's request log.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.view.pagesmsccenter.IHeartRadioPlayViewFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.Catalogue;
import standin.iheartradio.IHeartRadioStandIn;

/**
 * iHeartRadio: the sign-in form, the stations for the user, the side menu's live radio and a
 * station played on the speaker, against the iHeartRadio stand-in; the user's own lists go with
 * the session and are kept, and a session the service did not give fails.
 */
@RunWith(RobolectricTestRunner.class)
public class IHeartRadioJobTest {

    /**
     * Rebuilt for each test. Its requests list is what the tests count, so each test sees only its
     * own requests.
     */
    private IHeartRadioStandIn iheart;
    /**
     * The speaker that ServicePages.online returned, handed back to ServicePages.offline in
     * tearDown.
     */
    private LoopbackSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // The loader's cache is a static map, so it lives across tests. Clearing it makes the
        // first loadForYou in a test reach the server; otherwise cached[0] could come back true
        // from an earlier test's list.
        Field cache = IHeartDataLoader.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // One account and three stations. The first two share the genre "Top 40", which the Live
        // Radio page shows as its first group, with Z100 as its first title.
        iheart = new IHeartRadioStandIn(new Catalogue().account("ann@example.org", "secret1")
                .track("1469", "Z100", "New York's hit music", "2", "Top 40", 0)
                .track("1477", "Power 105", "Hip hop", "2", "Top 40", 0)
                .track("2001", "Jazz FM", "Smooth jazz", "3", "Jazz", 0));
        // Set before any screen or loader call in the test, so every request goes to this run's
        // server port.
        System.setProperty("iheartradio.api.base", iheart.apiBase());
        // signsInAt ties the speaker's iHeartRadio sign-in to this server, so the speaker answers
        // from the same account and catalogue as the app's own requests.
        speaker = ServicePages.online(new LoopbackSpeaker().signsInAt("iHeartRadio", iheart));
    }

    @After
    public void tearDown() {
        // Stops the server before the property is cleared and the speaker goes offline, so no
        // request from this test reaches a later test's server.
        iheart.stop();
        System.clearProperty("iheartradio.api.base");
        ServicePages.offline(speaker);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms each time, which is roughly 10 s. Idling the main
     * looper runs whatever the background work posted to the UI thread. The final assert fails the
     * test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void signInBrowseLiveRadioAndPlayAStationFromTheScreens() throws Exception {
        // Clicking log in with the form still empty must raise the "Invalid Email Address" dialog
        // before any account is tried.
        ServicePages screens = new ServicePages().menu("iHeartRadio").click(R.id.btn_log_in).click(R.id.btn_iheart_login);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("Invalid Email Address"));
        // The right email with a wrong password must give "Authentication Failed" from the server,
        // not the email check.
        screens.type(R.id.iheart_accont_edit, "ann@example.org").type(R.id.iheart_password_edit, "wrong1")
                .click(R.id.btn_iheart_login);
        assertTrue(ServicePages.dialog(), ServicePages.dialog().contains("Authentication Failed"));
        screens.type(R.id.iheart_password_edit, "secret1").click(R.id.btn_iheart_login);
        // The screen text lists each station's name and then its description, in catalogue order.
        assertTrue(screens.text(), screens.text().contains("Z100\nNew York's hit music\nPower 105\nHip hop\nJazz FM\n"));

        screens.click(R.id.viv_slidemenu).tap("Live Radio");
        // The qualifiers give the test a real screen size, so the views are laid out and the width
        // check below can mean something.
        assertTrue(screens.text(), screens.text().contains("LIVE RADIO\nMore\nTop 40\n"));
        TextView name = screens.page().findViewById(R.id.iheartradio_item_title);
        assertEquals("Z100", name.getText().toString());
        assertTrue("the station's name has no width", name.getWidth() > 0);
        screens.tap("Z100");

        // Only the first CreateQueue call is read. Its queue XML must name the source and carry
        // the server's live-station URL for station id 1469, which is Z100 in the catalogue.
        String queue = speaker.callsOf("CreateQueue").get(0).get("QueueContext");
        assertTrue(queue, queue.contains("<SourceName>iHeartRadio</SourceName>"));
        assertTrue(queue, queue.contains("<SearchUrl>" + iheart.apiBase() + "api/v2/content/liveStations/1469</SearchUrl>"));
        // The speaker is asked to play the queue named after the station, at index "1".
        assertEquals("Z100", speaker.callsOf("PlayQueueWithIndex").get(0).get("QueueName"));
        assertEquals("1", speaker.callsOf("PlayQueueWithIndex").get(0).get("Index"));
    }

    @Test
    public void aStationPlayingOnTheSpeakerOpensTheIHeartRadioPlayView() throws Exception {
        // Signs in directly on the server and stores the user for the current device's uuid. This
        // way the play view has a signed-in user without going through the sign-in screens.
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceItem device = WAApplication.instance.currentDevice;
        IHeartRadioUserManager.getInstance().saveUserInfo(NIHeartRadioGetUserInfoItem.fromJson(
                new JSONObject(iheart.signIn("ann@example.org", "secret1"))), device.uuid);
        device.iheartradioUser = IHeartRadioUserManager.getInstance().getCurrentUser();
        // the speaker starts the station, which the app reads at its next poll, and the station
        // goes on to its next show
        speaker.infoEx.put("TrackSource", "iHeartRadio");
        speaker.infoEx.put("TrackMetaData", "<DIDL-Lite><item><dc:title>Morning Show</dc:title>"
                + "<upnp:album>Z100</upnp:album></item></DIDL-Lite>");
        ServicePages.idle(6);
        // The title changes but the album stays Z100. The play view and devInfoExt.albumInfo must
        // still show the station after a new show starts.
        speaker.infoEx.put("TrackMetaData", "<DIDL-Lite><item><dc:title>Traffic and Weather</dc:title>"
                + "<upnp:album>Z100</upnp:album></item></DIDL-Lite>");

        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vplayctrl) instanceof IHeartRadioPlayViewFragment);
        assertEquals("Z100", ((IHeartRadioAlbumInfo) WAApplication.instance.currentDevice.devInfoExt.albumInfo).album);
    }

    @Test
    public void aUserInfoRequestTheSpeakerFailsIsNotSentAgainAndAgain() throws Exception {
        // Every GetUserInfo call to the speaker fails from now on.
        speaker.failing.add("GetUserInfo");
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        speaker.infoEx.put("TrackSource", "iHeartRadio");
        speaker.infoEx.put("TrackMetaData", "<DIDL-Lite><item><dc:title>Morning Show</dc:title>"
                + "<upnp:album>Z100</upnp:album></item></DIDL-Lite>");
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vplayctrl) instanceof IHeartRadioPlayViewFragment);
        ServicePages.idle(3);

        // Counts the MUZO-UI log lines that start with "IHEART_NEW 1." over the wait. Fewer than
        // 10 means the failed request is not re-sent on every poll.
        long asked = ShadowLog.getLogsForTag("MUZO-UI").stream().filter(l -> l.msg.startsWith("IHEART_NEW 1.")).count();
        assertTrue(asked + " requests", asked < 10);
    }

    @Test
    public void theSpeakersAccountGoesWithItsOwnRequestsAndListsAreKept() throws Exception {
        String uuid = speaker.deviceItem.uuid;
        NIHeartRadioGetUserInfoItem user = NIHeartRadioGetUserInfoItem.fromJson(new JSONObject(iheart.signIn("ann@example.org", "secret1")));
        IHeartRadioUserManager.getInstance().saveUserInfo(user, uuid);
        final List<List<IHeartRadioItem>> got = new CopyOnWriteArrayList<>();
        // Indexed by got.size() before the add, so the first callback writes cached[0] and the
        // second writes cached[1]. A third callback would overflow the array.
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
        // First load with false. It goes to the server, and await waits for its callback.
        IHeartDataLoader.loadForYou(uuid, false, callback);
        await(() -> got.size() == 1);
        // Second load with true. The assert on the next line runs without waiting, so this cached
        // answer must arrive during the call itself.
        IHeartDataLoader.loadForYou(uuid, true, callback);

        assertEquals(2, got.size());
        // The server logs each request as path|profileId|sessionId. This proves the session from
        // sign-in travelled with the request, and the size check that follows proves the second
        // load sent nothing.
        assertEquals("/api/v2/recs/forYou|" + user.profileId + "|" + user.sessionId, iheart.requests.get(0));
        assertEquals(1, iheart.requests.size());
        assertEquals("Power 105", got.get(0).get(1).name);
        assertEquals(false, cached[0]);
        assertEquals(true, cached[1]);
    }

    @Test
    public void aSessionTheServiceDidNotGiveReachesTheFailurePath() throws Exception {
        // A profile and session that the server never issued, so the loader's request is refused
        // and only onFailure is expected.
        IHeartRadioUserManager.getInstance().saveUserInfo(NIHeartRadioGetUserInfoItem.fromJson(new JSONObject(
                "{\"msg\":\"Auto_Define\",\"profileId\":\"p7\",\"sessionId\":\"s9\"}")), speaker.deviceItem.uuid);
        final Throwable[] failed = new Throwable[1];
        IHeartDataLoader.loadForYou(speaker.deviceItem.uuid, false, new IHeartDataLoader.ListCallback<IHeartRadioItem>() {
            @Override
            public void onSuccess(List<IHeartRadioItem> items, boolean fromCache) {
            }

            @Override
            public void onFailure(Throwable error) {
                failed[0] = error;
            }
        });
        await(() -> failed[0] != null);
        assertNotNull(failed[0]);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anExplicitContentChangeTheServiceRefusesIsSentOnceAndTakenBack() throws Exception {
        ServicePages screens = new ServicePages().menu("iHeartRadio").click(R.id.btn_log_in)
                .type(R.id.iheart_accont_edit, "ann@example.org").type(R.id.iheart_password_edit, "secret1")
                .click(R.id.btn_iheart_login);
        // Opens Settings from the side menu and then the Explicit Content page.
        screens.click(R.id.viv_slidemenu).tap("Settings").tap("Explicit Content");
        android.widget.CheckBox explicit = screens.page().findViewById(R.id.btn_explicit);
        // The server refuses this preference change. The checkbox must end up unchecked again, and
        // exactly one preferences request must have been sent.
        explicit.performClick();
        ServicePages.idle(3);

        assertEquals(false, explicit.isChecked());
        assertEquals(1, iheart.requests.stream().filter(r -> r.contains("/profile/preferences")).count());
    }
}
