/*
 * Drives the app's account, Alexa and Amazon Music screens under Robolectric against local sign-in
 * and cloud services and a loopback speaker, then checks what those services and the speaker
 * received. setUp starts the services and publishes their addresses as system properties, which
 * the app reads when a page opens. tearDown stops them, takes a found speaker offline and clears
 * every property a test may set. Tests build their screens through helpers: openAccountPage for
 * the account activity, alexaSpeakerFound and openAlexaSignIn for a discovered speaker and its
 * Alexa sign-in page, and signedInToAlexaAndTheIotCloud for both sign-ins. Replies come back on
 * other threads, so await drains the main looper until a condition holds; the fields carry the
 * helpers' pages and speaker into the test bodies.
 */
package com.galsaza.view.iotaccountcontrol;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.row;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.alexa.AlexaLanguageItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.AlexaSettingsActivity;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonLogout;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonVoice;
import com.galsaza.view.pagesmsccenter.AlexaPlayControlFragment;
import standin.amazon.AmazonSignIn;
import standin.iot.IotCloud;
import standin.speaker.LoopbackSpeaker;
import com.zentalia.alexa.AlexaActivity;
import com.zentalia.amazonmusic_library.bean.AMTokenBean;
import com.zentalia.amazonmusic_library.common.SearchCallback;
import com.zentalia.amazonmusic_library.repository.PrimeMusicRepository;
import com.zentalia.amazonmusic_library.utils.CacheManager;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.alexa.AlexaLanguageChooseFragment;
import com.zentalia.alexa.AlexaLoggingFragment;
import com.zentalia.alexa.AlexaLoginFailedFragment;
import com.zentalia.alexa.AlexaOptions_Far;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

/**
 * The IoT account sign-in page sends the credentials to the account cloud that
 * {@code iot.cloud.url} names, keeps the tokens it gets, and shows a refusal or a failure, and its
 * switch-account page's change of password names the signed-in account; the
 * skills page lists the cloud's skills; the Alexa sign-in trades the Login with Amazon code at
 * {@code amazon.auth.url} and hands the tokens to the speaker, whose Alexa settings page shows its
 * language; Amazon Music pages come from {@code amazon.music.url} with the stored token. A
 * speaker the app finds that reports Alexa and MQTT opens its Alexa page from its options, and the
 * side menu its Alexa sign-in (once signed in there, its page, whose intercom names it and sends it
 * what the microphone records), its IoT account and Amazon Music,
 * whose sign-in ends at its redirect and whose index then plays a tapped track on it (a song
 * Amazon explains it cannot play opens a page with that explanation); a speaker
 * playing Alexa shows the Alexa player with what plays; one bound to the IoT cloud (signed in to
 * Alexa and the IoT account, reporting MQTT), renamed, is updated there under its new name; bound from
 * the bind page, it is added to the cloud and given the cloud's device id, certificate and the account's tokens. The sign-in services and the speaker are
 * the stand-ins from stubs/standin, the speaker found by the app's own discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobTest {

    /**
     * The account cloud; its requests list records each request as method, path and body (for
     * example "POST /user/login " followed by the JSON), and devices holds bound devices by
     * serial.
     */
    private IotCloud cloud;
    /**
     * The Amazon token, sign-in and music service; its requests list records what each test sent
     * there, in order.
     */
    private AmazonSignIn amazon;
    /**
     * The account page last opened by openAccountPage or built by a test; signIn acts on whichever
     * page this holds.
     */
    private AccountLoginActivity activity;
    /**
     * Set by openAlexaSignIn; alexaPage reads the fragment shown in this activity's container.
     */
    private AlexaActivity alexa;
    /**
     * Kept so a test can pause, resume or destroy the Alexa activity while a sign-in is under way.
     */
    private ActivityController<AlexaActivity> alexaHost;
    /**
     * Stays null until a helper or test finds a speaker, which is why tearDown checks it.
     */
    private LoopbackSpeaker alexaSpeaker;

    @Before
    public void setUp() throws Exception {
        // The cloud knows only this account and password; the tests' other passwords are refused
        // by it or by the page.
        cloud = new IotCloud().account("ann@example.org", "secret-pass");
        amazon = new AmazonSignIn();
        // The app takes the service addresses from these properties, so they are set before any
        // page is opened.
        System.setProperty("iot.cloud.url", cloud.url());
        System.setProperty("amazon.auth.url", amazon.tokenUrl());
        System.setProperty("amazon.music.url", amazon.musicUrl());
    }

    @After
    public void tearDown() {
        // The speaker is taken offline before the services stop, so the app's discovery of it ends
        // with this test.
        if (alexaSpeaker != null) {
            ServicePages.offline(alexaSpeaker);
        }
        cloud.stop();
        amazon.stop();
        System.clearProperty("iot.cloud.url");
        System.clearProperty("amazon.auth.url");
        System.clearProperty("amazon.music.url");
        // These two are set only by some tests; clearing them here keeps them from reaching later
        // tests in the same process.
        System.clearProperty("amazon.api.url");
        System.clearProperty("amazon.signin.url");
    }

    private void openAccountPage(String page) {
        // FRAGMENT_TAG picks which account page the activity shows, e.g. "SIGN IN" or "SWITCH
        // ACCOUNT".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class)
                .putExtra("FRAGMENT_TAG", page);
        // setup() runs the activity through create, start and resume, and the result replaces the
        // field, so later signIn calls act on this page.
        activity = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
    }

    @Test
    public void signInSendsTheCredentialsAndKeepsTheTokens() throws Exception {
        openAccountPage("SIGN IN");
        // Checked before signing in, so a dialog seen afterwards can only come from the request.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().isEmpty()); // no "Logging in" before a request
        signIn("ann@example.org", "secret-pass");
        // The token is stored only after the cloud replies, so the wait covers both the request
        // and its result.
        await(() -> !cloud.requests.isEmpty() && "at-1".equals(IOTLocalPreference.Companion.getAccessToken()));

        assertEquals(1, cloud.requests.size());
        // The recorded request is the method and path followed by one space and then the JSON
        // body, so the prefix is cut off before parsing.
        JSONObject body = new JSONObject(cloud.requests.get(0).substring("POST /user/login ".length()));
        assertEquals("ann@example.org", body.getString("username"));
        assertEquals("secret-pass", body.getString("password"));
        assertEquals("rt-1", IOTLocalPreference.Companion.getRefreshToken());
        assertEquals("ann@example.org", IOTLocalPreference.Companion.getUsername());
        // A fresh switch-account page reads the username kept by the sign-in above.
        openAccountPage("SWITCH ACCOUNT");
        assertEquals("Your current login account is:\n\nann@example.org. If you want to switch accounts,\n\nplease log out first.",
                ((TextView) activity.findViewById(R.id.txt_account)).getText().toString());
        // Changing the password moves to a page whose hint names the signed-in account's mailbox.
        activity.findViewById(R.id.txt_change_password).performClick();
        await(() -> activity.findViewById(R.id.txt_hint) != null);
        assertEquals("The verification code has been sent to your mailbox ann@example.org. Please check and enter the verification code.",
                ((TextView) activity.findViewById(R.id.txt_hint)).getText().toString());
    }

    @Test
    public void aRefusalAndAFailureReachTheUserAndKeepNoToken() throws Exception {
        openAccountPage("SIGN IN");
        // Whatever token an earlier test left is kept, because the last check needs only that none
        // of these attempts changed it.
        String tokenBefore = IOTLocalPreference.Companion.getAccessToken();
        // A password this short is turned down on the page itself: no request reaches the cloud,
        // only a toast.
        signIn("ann@example.org", "short");
        assertTrue(cloud.requests.isEmpty());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // A wrong password does reach the cloud, and its refusal is shown as a toast.
        signIn("ann@example.org", "wrong-pass");
        await(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));

        // With the cloud stopped the request cannot complete, and the toast text differs from the
        // refusal's.
        cloud.stop();
        signIn("ann@example.org", "secret-pass");
        await(() -> "your email or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // Only the wrong-password request was recorded; the stopped cloud recorded nothing.
        assertEquals(1, cloud.requests.size());
        assertEquals(tokenBefore, IOTLocalPreference.Companion.getAccessToken());
    }

    @Test
    public void forgetPasswordFindsTheAccountOfAnEmailTypedWithATrailingSpace() throws Exception {
        openAccountPage("FORGET PASSWORD");
        ((EditText) activity.findViewById(R.id.edit_name)).setText("ann@example.org ");
        // The typed name keeps its trailing space; the recorded body shows it sent without it.
        activity.findViewById(R.id.btn_next).performClick();
        await(() -> activity.findViewById(R.id.txt_hint) != null);

        // The forgot-password request is expected as the second one the cloud recorded, with the
        // username trimmed.
        assertEquals("POST /user/password/forgot {\"username\":\"ann@example.org\"}", cloud.requests.get(1));
    }

    @Test
    public void theHelpPageClosesItsLoadingDialogOnceThePageHasLoaded() throws Exception {
        openAccountPage("iot instruction helper");
        // Draining the looper lets the page show its loading dialog before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        WebView help = activity.findViewById(R.id.webview_instruction);
        // Robolectric's WebView loads nothing, so the page's own WebViewClient is told the last
        // loaded address finished, as a real WebView would do.
        shadowOf(help).getWebViewClient().onPageFinished(help, shadowOf(help).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSkillsPageListsTheSkillsOfTheSignedInAccount() throws Exception {
        // Registers project p-1 with two skills, each given as id then name, for the signed-in
        // account.
        cloud.project("p-1", "s-1", "Kitchen lights", "s-2", "Morning news");
        openAccountPage("SIGN IN");
        signIn("ann@example.org", "secret-pass");
        await(() -> !cloud.requests.isEmpty() && "at-1".equals(IOTLocalPreference.Companion.getAccessToken()));

        openAccountPage("LINK SKILLS HOME");
        // The list fills only after the cloud answers, so the whole window's text is polled until
        // a skill appears.
        await(() -> shownText(activity.getWindow().getDecorView()).contains("Morning news"));
        assertTrue(shownText(activity.getWindow().getDecorView()).contains("Kitchen lights"));
        // The third recorded request must be the skills query for the account's project; the
        // request itself is the failure message.
        assertTrue(cloud.requests.get(2), cloud.requests.get(2).startsWith("GET /project/skills?projectId=p-1"));
    }

    @Test
    public void alexaSignInHandsTheTokensToTheSpeakerThenSetsItsLanguage() throws Exception {
        // Only an issued code is accepted by the token service; openAlexaSignIn then hands the
        // same code to the sign-in page.
        amazon.issueCode("code-1");
        openAlexaSignIn("code-1");
        await(() -> alexaPage() instanceof AlexaLanguageChooseFragment);

        // The code is exchanged as an authorization_code grant with client id "cid", which
        // openAlexaSignIn put in the profile.
        assertTrue(amazon.requests.get(0), amazon.requests.get(0).startsWith("POST /auth/o2/token grant_type=authorization_code&code=code-1&client_id=cid"));
        List<String> commands = alexaSpeaker.commands;
        // The speaker gets the access token and the refresh token that the token service returned,
        // in one command.
        assertTrue(commands.contains("setAlexaAccessToken:Atza-1:Atzr-1"));
        assertTrue(alexa.getDevice().bAlexaLogin);

        // The language page asks the speaker for its current language before offering the list.
        await(() -> commands.contains("getAlexaLanguage"));
        ListView languages = find(alexaPage().getView(), ListView.class);
        int german = -1;
        // Scans the adapter for the de-DE item; if several matched, the last index would win.
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("de-DE".equals(((AlexaLanguageItem) languages.getAdapter().getItem(i)).code)) {
                german = i;
            }
        }
        // Choosing a language opens a confirmation dialog instead of sending it at once.
        languages.performItemClick(null, german, 0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<Button> buttons = new ArrayList<>();
        // The dialog's buttons are gathered in view order, and the last one is the one that leads
        // to setAlexaLanguage, as the wait below shows.
        collect(dialog, Button.class, buttons);
        buttons.get(buttons.size() - 1).performClick();
        await(() -> commands.contains("setAlexaLanguage:de-DE"));
        // The speaker must have its tokens before the app asks for its language.
        assertTrue(commands.indexOf("setAlexaAccessToken:Atza-1:Atzr-1") < commands.indexOf("getAlexaLanguage"));
        await(() -> alexaPage() instanceof AlexaOptions_Far);
    }

    @Test
    public void anAlexaSignInThatTheUserLeavesAndComesBackToSendsTheCodeOnceAndGoesOn() throws Exception {
        amazon.issueCode("code-1");
        openAlexaSignIn("code-1");
        // Pausing while the exchange runs stands for the user leaving the page; the tokens still
        // reach the speaker while paused.
        alexaHost.pause();
        await(() -> alexaSpeaker.commands.contains("setAlexaAccessToken:Atza-1:Atzr-1"));
        alexaHost.resume();

        await(() -> alexaPage() instanceof AlexaLanguageChooseFragment);
        // Extra time lets a second exchange happen if resuming started one; the count below then
        // shows exactly one.
        ServicePages.idle(1);
        assertEquals(1, amazon.requests.size());
        assertTrue(alexaPage() instanceof AlexaLanguageChooseFragment);
    }

    @Test
    public void renamingASpeakerBoundToTheIotCloudUpdatesItThereUnderItsNewName() throws Exception {
        ServicePages main = signedInToAlexaAndTheIotCloud();
        ListView speakers = main.activity.findViewById(R.id.vdslv);
        // getView builds row 0 with its settings button; clicking it opens the options popup.
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Clicks each option whose text contains "Name Device"; matching by text keeps the test
        // independent of the option order.
        for (int i = 0; i < options.getCount(); i++) {
            if (shownText(options.getAdapter().getView(i, null, options)).contains("Name Device")) {
                options.performItemClick(null, i, i);
            }
        }
        Intent toName;
        // Other activities may have been started first, so started intents are drained until the
        // alias page's one appears.
        do {
            toName = shadowOf(main.activity).getNextStartedActivity();
        } while (!toName.getComponent().getClassName().equals(AliasSettingActivity.class.getName()));
        AliasSettingActivity names = Robolectric.buildActivity(AliasSettingActivity.class, toName).setup().get();
        ((ListView) names.findViewById(R.id.vlist)).performItemClick(null, 3, 3);
        names.findViewById(R.id.vmore).performClick();
        // Renaming a bound speaker asks for re-binding, and the dialog's first line says so.
        await(() -> "Need to re-Binding Device after renaming".equals(ServicePages.dialog().split("\n")[0]));
        ServicePages.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Binding Device").performClick();
        // waitFor comes from the discovery tests and returns whether the condition came true in
        // time.
        assertTrue(waitFor(() -> cloud.requests.stream().anyMatch(r -> r.startsWith("POST /device/update "))));
        // The update is taken as the last recorded request, and its JSON body follows the "POST
        // /device/update " prefix.
        JSONObject update = new JSONObject(cloud.requests.get(cloud.requests.size() - 1).substring("POST /device/update ".length()));
        assertEquals(alexaSpeaker.name, update.getString("name"));
        // The new name goes both into the device name and into the endpoint's friendlyName.
        assertEquals(alexaSpeaker.name, update.getJSONObject("pda").getJSONArray("endpoints").getJSONObject(0).getString("friendlyName"));
    }

    @Test
    public void theBindPageAddsTheSpeakerToTheIotCloudAndGivesTheSpeakerItsCredentials() throws Exception {
        signedInToAlexaAndTheIotCloud();
        // IOT_CURRENT_DEVICE hands the bind page the speaker the main screen made current.
        activity = Robolectric.buildActivity(AccountLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class)
                .putExtra("FRAGMENT_TAG", "to add device for IOT").putExtra("IOT_CURRENT_DEVICE", WAApplication.instance.currentDevice)).setup().get();
        activity.findViewById(R.id.btn_bind).performClick();
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragIOTBindSuccess));

        // The cloud stores the device under the serial that alexaSpeakerFound gave the speaker.
        JSONObject device = cloud.devices.get("FF31A0000050");
        // "Den" is the endpoint name signedInToAlexaAndTheIotCloud made the speaker report.
        assertEquals("Den", device.getJSONObject("pda").getJSONArray("endpoints").getJSONObject(0).getString("friendlyName"));
        // The speaker's properties must hold the id and certificate the cloud created, plus a
        // client config carrying the account's access token.
        assertEquals(device.getString("deviceUid"), alexaSpeaker.properties.get("deviceId"));
        assertEquals(device.getString("certificatePem"), alexaSpeaker.properties.get("certificatePem"));
        assertEquals("at-1", new JSONObject(alexaSpeaker.properties.get("clientConfig")).getString("accessToken"));
    }

    @Test
    public void theSideMenusAlexaRowOpensTheSignInPageOfTheSpeakersProfileWhileItIsSignedOut() throws Exception {
        // menu comes from the main-screen helper and opens the side menu row with this label.
        ServicePages main = alexaSpeakerFound().menu("Amazon Alexa");
        await(() -> main.activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAlexaSplash);

        // The sign-in address carries the speaker's own profile: client id cid-den, product
        // den_product and its serial, as passed to alexa(...).
        String url = shadowOf(find(main.page(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.contains("client_id=cid-den") && url.contains("den_product") && url.contains("FF31A0000050"));
        // The app reads the account status before the profile; the order is checked by index in
        // the command log.
        int status = alexaSpeaker.commands.indexOf("getAccountStatus:ALEXA");
        assertTrue(status >= 0 && alexaSpeaker.commands.indexOf("getAlexaProfileV2") > status);
    }

    @Test
    public void aSpeakerPlayingAlexaShowsTheAlexaPlayerWithItsTitleAndArtist() throws Exception {
        ServicePages main = alexaSpeakerFound();
        // The speaker now reports Alexa as its medium, which the app sees only at its next poll.
        alexaSpeaker.infoEx.put("PlayMedium", "ALEXA");
        alexaSpeaker.infoEx.put("TrackSource", "Amazon Music");
        // Alexa starts on the speaker, which the app reads at its next poll, then what it plays
        assertTrue(waitFor(() -> WAApplication.instance.currentDevice != null
                && "ALEXA".equals(WAApplication.instance.currentDevice.devInfoExt.getDlnaPlayMedium())));
        alexaSpeaker.infoEx.put("TrackMetaData", "<DIDL-Lite><item><dc:title>So What</dc:title>"
                + "<upnp:artist>Miles Davis</upnp:artist></item></DIDL-Lite>");

        assertTrue(waitFor(() -> main.activity.getSupportFragmentManager().findFragmentById(R.id.vplayctrl) instanceof AlexaPlayControlFragment));
        View player = main.activity.getSupportFragmentManager().findFragmentById(R.id.vplayctrl).getView();
        // shownText puts a newline after each child's text, so "So What\n" matches a child whose
        // text ends with the title.
        await(() -> shownText(player).contains("So What\n") && shownText(player).contains("Miles Davis\n"));
    }

    @Test
    public void aRefusedAlexaCodeIsTriedFourTimesThenShowsTheFailurePage() throws Exception {
        // code-2 was never issued, so the token service refuses each exchange.
        openAlexaSignIn("code-2");
        await(() -> alexaPage() instanceof AlexaLoginFailedFragment);

        // Four refused exchanges are made before the failure page, and each is a token request.
        assertEquals(4, amazon.requests.size());
        assertTrue(amazon.requests.stream().allMatch(r -> r.startsWith("POST /auth/o2/token")));
        // After the failure the speaker is not marked as signed in to Alexa.
        assertFalse(alexa.getDevice().bAlexaLogin);
    }

    @Test
    public void theAlexaSettingsPageShowsTheSpeakersLanguage() throws Exception {
        alexaSpeakerFound();
        // The settings page reads the speaker set here, so it is set before the activity is built.
        AlexaSettingsActivity.setCurrentDevice(alexaSpeaker.deviceItem);
        Activity settings = Robolectric.buildActivity(AlexaSettingsActivity.class).setup().get();

        // The display name is looked up the same way the page does, so the check follows the app's
        // wording for en-US.
        await(() -> shownText(settings.getWindow().getDecorView()).contains(AlexaLanguageItem.getDisplayName("en-US")));
        assertTrue(alexaSpeaker.commands.containsAll(Arrays.asList("getAlexaLanguage", "getAlexaSound",
                "getAccountStatus:ALEXA")));
    }

    @Test
    public void aSpeakerSignedInFromItsAlexaRowTalksThroughTheIntercomOfItsSignedInPage() throws Exception {
        // The host's part: a microphone that gives a tone at the pace it is recorded, and frames
        // that come with the clock, as on a device (the sign-in page's spinner never ends, and
        // frames that don't wait for the clock would turn it forever at one instant).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Reads take 1 ms per 16 bytes, e.g. 3200 bytes take 200 ms, so recording runs
                    // at a clock pace rather than instantly.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns no data instead of filling the buffer.
                    return 0;
                }
                // Every recorded byte is 40, which lets the final check tell the microphone's data
                // apart from anything else.
                Arrays.fill(data, offset, offset + size, (byte) 40);
                return size;
            }
        });
        // With the choreographer paused, frames follow the clock instead of running on their own.
        ShadowChoreographer.setPaused(true);
        System.setProperty("amazon.signin.url", amazon.signInUrl());
        // A second speaker is found as well, so the Alexa pages must act on the one chosen below.
        LoopbackSpeaker attic = new LoopbackSpeaker("uuid:attic-" + System.nanoTime(), "FF31A0000051", "Attic").serve(true);
        try {
            ServicePages main = alexaSpeakerFound();
            assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(attic.udn) != null));
            // The Den row is then tapped so that, with two speakers found, the following pages act
            // on Den, as the name check below requires.
            main.activity.findViewById(R.id.vimg_know).performClick();
            row(main.activity, "Den").findViewById(R.id.vsong_album).performClick();
            ServicePages.idle(1);
            main.menu("Amazon Alexa");
            assertTrue(waitFor(() -> main.activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAlexaSplash));
            // What the splash page's set-up button does: its script calls the page's bridge.
            WebView splash = find(main.page(), WebView.class);
            ((FragAlexaSplash.JsBridge) shadowOf(splash).getJavascriptInterface("AlexaSplashScreen")).setUpAlexa("");
            ServicePages.idle(1);
            WebView signIn = find(main.page(), WebView.class);
            // The sign-in redirect is handed to the page's WebViewClient as if the browser had
            // been sent there.
            shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn, redirectOf(shadowOf(signIn).getLastLoadedUrl()));
            ServicePages.idle(3);
            // The command log is the failure message, so a missing token shows what the speaker
            // did receive.
            assertTrue(alexaSpeaker.commands.toString(), waitFor(() -> alexaSpeaker.commands.contains("setAlexaAccessToken:Atza-1:Atzr-1")));

            // Once signed in, the same menu row shows the sign-out page rather than the splash.
            main.menu("Amazon Alexa");
            assertTrue(main.activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAmazonLogout);
            main.tap("In APP Alexa");
            assertTrue(main.activity.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof FragAmazonVoice);
            assertEquals("Den", ((TextView) main.page().findViewById(R.id.device_name)).getText().toString());
            View talk = main.page().findViewById(R.id.voice_talk);
            // Holding the talk button starts recording; the wait confirms voice data reaches the
            // speaker.
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            await(() -> alexaSpeaker.commands.contains("sendVoiceData:2"));
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
            // Time after release lets the last recorded bytes reach the speaker.
            ServicePages.idle(0.5);
            byte[] voice = alexaSpeaker.voice.toByteArray();
            // The speaker's voice data must be non-empty and made only of the microphone's byte
            // 40.
            assertTrue(voice.length > 0 && IntStream.range(0, voice.length).allMatch(i -> voice[i] == 40));
        } finally {
            attic.stop();
        }
    }

    @Test
    public void amazonMusicPagesAreSignedCachedAndTellUpsellFromErrors() throws Exception {
        // Each page gets a status and body: catalog succeeds, locked answers 409 with a general
        // error report, upsell answers 409 with an upsell banner.
        amazon.acceptToken("am-1").page("catalog", 200, "{\"nodes\":[]}")
                .page("locked", 409, "{\"result\":\"#E1\",\"generalErrorReports\":{\"E1\":\"Not in your region\"}}")
                .page("upsell", 409, "{\"upsell_banner\":{}}");
        AMTokenBean token = new AMTokenBean();
        token.setAccess_token("am-1");
        // The repository takes its bearer token from this saved token.
        LogUtils.saveTokenBean(WAApplication.instance, token);
        PrimeMusicRepository repository = new PrimeMusicRepository(WAApplication.instance);
        String base = amazon.musicUrl();
        // Callbacks may arrive on other threads, so a thread-safe list collects them.
        List<String> results = new CopyOnWriteArrayList<>();
        SearchCallback callback = new SearchCallback() {
            @Override public void onSuccess(String result) { results.add("ok " + result); }
            @Override public void onError(Exception e, int code) { results.add("error " + code); }
            @Override public void onUpsell(String result) { results.add("upsell"); }
            @Override public void onGeneralError(String text) { results.add("general " + text); }
        };

        repository.loadPrimeBaseData(base + "catalog", callback);
        await(() -> results.size() == 1);
        // The second catalog load is answered without a request; only one catalog request appears
        // below.
        repository.loadPrimeBaseData(base + "catalog", callback);
        repository.loadPrimeBaseData(base + "locked", callback);
        await(() -> results.size() == 3);
        repository.loadPrimeBaseData(base + "upsell", callback);
        await(() -> results.size() == 4);

        assertEquals(Arrays.asList("ok {\"nodes\":[]}", "ok {\"nodes\":[]}", "general Not in your region", "upsell"), results);
        // Each request is recorded as its method line followed by its Authorization header, so
        // every page carried the saved token and catalog was fetched once.
        assertEquals(Arrays.asList("GET /music/catalog ", "Bearer am-1", "GET /music/locked ", "Bearer am-1",
                "GET /music/upsell ", "Bearer am-1"), amazon.requests);
    }

    @Test
    public void aFoundAlexaSpeakerOpensItsAlexaPageAndTheMenuItsIotAccountAndAmazonMusicWhichPlaysOnIt() throws Exception {
        // Starts the app's UPnP discovery service, which finds the speaker below.
        ServiceController<?> upnp = bindUpnp();
        LoopbackSpeaker den = new LoopbackSpeaker("uuid:voice-speaker", "FF31A000037000C0FFEE", "Den");
        // Adds the Alexa version, MQTT support and stream fields to the status the speaker
        // reports.
        den.status = den.status.replace("}", ",\"alexa_ver\":\"2.0\",\"mqtt_support\":\"1\",\"streams\":\"2147483647\"}");
        // The app reaches the speaker's status at the port given in this property.
        System.setProperty("audiocast.speaker.port", String.valueOf(den.serve(true).port()));
        // The music API address is the token address with its path swapped for "user/".
        System.setProperty("amazon.api.url", amazon.tokenUrl().replace("auth/o2/token", "user/"));
        System.setProperty("amazon.signin.url", amazon.signInUrl());
        // The music root lists one item whose playable leads to a track with an audio address.
        amazon.page("", 200, "{\"result\":\"#root\",\"navigationNodeDescriptions\":{\"root\":{\"items\":[\"#i1\"]}},"
                + "\"itemDescriptions\":{\"i1\":{\"itemLabel\":\"So What\",\"playable\":\"#p1\"}},\"playables\":{\"p1\":{\"trackDefinition\":\"#t1\"}},"
                + "\"trackDefinitions\":{\"t1\":{\"trackTag\":\"tr1\",\"audio\":{\"uri\":\"http://127.0.0.1/so.mp3\",\"expires\":\"2099-01-01T00:00:00.000Z\"}}}}");
        try {
            assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(den.udn) != null));
            ServicePages main = new ServicePages();
            ListView speakers = main.activity.findViewById(R.id.vdslv);
            speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
            ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The Alexa option is expected as the last entry of the speaker's options.
            int last = options.getAdapter().getCount() - 1;
            assertEquals("Amazon Alexa", shownText(options.getAdapter().getView(last, null, options)).trim());
            options.performItemClick(null, last, last);
            // Building the started settings activity makes it query the speaker, e.g. for its
            // language.
            Robolectric.buildActivity(AlexaSettingsActivity.class, shadowOf(main.activity).getNextStartedActivity()).setup();
            await(() -> den.commands.contains("getAlexaLanguage"));

            main.menu("Account login");
            assertEquals(AccountLoginActivity.class.getName(), shadowOf(main.activity).getNextStartedActivity().getComponent().getClassName());

            main.menu("Amazon Music");
            WebView signIn = find(main.page(), WebView.class);
            String signInPage = shadowOf(signIn).getLastLoadedUrl();
            // The sign-in page itself is left to the WebView; only its redirect is taken by the
            // app.
            assertFalse(shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn, signInPage));
            shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn, redirectOf(signInPage));
            await(() -> find(main.page(), RecyclerView.class) != null && find(main.page(), RecyclerView.class).getChildCount() == 1);
            assertEquals("So What", shownText(find(main.page(), RecyclerView.class)).trim());
            find(main.page(), RecyclerView.class).getChildAt(0).performClick();
            // Tapping the track makes the app send the speaker a queue whose context holds the
            // track's audio address.
            await(() -> den.callsOf("CreateQueue").size() == 1);
            assertTrue(den.callsOf("CreateQueue").get(0).get("QueueContext").contains("<URL>http://127.0.0.1/so.mp3</URL>"));
            // The fourth and fifth recorded entries are the music root request and the bearer
            // token the sign-in produced.
            assertEquals(Arrays.asList("GET /music/ ", "Bearer Atza-2"), amazon.requests.subList(3, 5));
        } finally {
            // Stops the speaker and discovery and empties the device list, so later tests start
            // with no speaker found.
            den.stop();
            upnp.destroy();
            UpnpDeviceManager.getInstance().clearDevices();
        }
    }

    @Test
    public void anAmazonMusicSongThatCannotPlayOpensAPageWithAmazonsExplanation() throws Exception {
        alexaSpeaker = new LoopbackSpeaker("uuid:prime-speaker-" + System.nanoTime(), "FF31A000005100C0FFEE", "Den");
        // Reports every stream as supported, so Amazon Music is offered for this speaker.
        alexaSpeaker.statusFields.put("streams", String.valueOf(Integer.MAX_VALUE));
        ServicePages.found(alexaSpeaker);
        System.setProperty("amazon.api.url", amazon.tokenUrl().replace("auth/o2/token", "user/"));
        System.setProperty("amazon.signin.url", amazon.signInUrl());
        Field pages = CacheManager.class.getDeclaredField("CACHE"); // as a new process, without the pages earlier tests kept
        pages.setAccessible(true);
        ((Map<?, ?>) pages.get(null)).clear();
        // One category leads to a node holding one track whose definition points at an error with
        // an explanation.
        amazon.page("", 200, "{\"result\":\"#root\",\"navigationNodeDescriptions\":{\"root\":{\"items\":[\"#i1\"]},\"n1\":{\"items\":[\"#ti1\"]}},"
                + "\"itemDescriptions\":{\"i1\":{\"itemLabel\":\"Regional Hits\",\"navigationNodeSummary\":\"#s1\"}},\"navigationNodeSummaries\":{\"s1\":{\"description\":\"#n1\"}},"
                + "\"trackInstances\":{\"ti1\":{\"trackDefinition\":\"#t1\"}},\"trackDefinitions\":{\"t1\":{\"title\":\"Locked Song\",\"error\":\"#E1\"}},"
                + "\"generalErrorReports\":{\"E1\":{\"explanation\":\"Not available in your region.\"}}}");
        ServicePages main = new ServicePages().menu("Amazon Music");
        WebView signIn = find(main.page(), WebView.class);
        shadowOf(signIn).getWebViewClient().shouldOverrideUrlLoading(signIn, redirectOf(shadowOf(signIn).getLastLoadedUrl()));
        await(() -> find(main.page(), RecyclerView.class) != null && find(main.page(), RecyclerView.class).getChildCount() == 1);
        // The first tap opens the category; the second tap opens the song that cannot play.
        find(main.page(), RecyclerView.class).getChildAt(0).performClick();
        await(() -> main.text().contains("Locked Song"));
        find(main.page(), RecyclerView.class).getChildAt(0).performClick();
        await(() -> main.activity.findViewById(com.zentalia.amazonmusic_library.R.id.prime_last_node_tv) != null);
        assertEquals("Not available in your region.",
                ((TextView) main.activity.findViewById(com.zentalia.amazonmusic_library.R.id.prime_last_node_tv)).getText().toString());
    }

    /** The Alexa speaker found by the app's own discovery, on the main screen, which makes it the current one. */
    private ServicePages alexaSpeakerFound() throws Exception {
        // The nanoTime in the UDN makes each test's speaker new to discovery; alexa(...) sets the
        // profile the sign-in page uses.
        alexaSpeaker = ServicePages.found(new LoopbackSpeaker("uuid:alexa-speaker-" + System.nanoTime(), "FF31A0000050", "Den")
                .alexa("20180101", "den_product", "cid-den", "cs-den", "https://127.0.0.1/redirect"));
        // A new main screen picks the found speaker as its current device.
        return new ServicePages();
    }

    /** The speaker found, signed in to Alexa, reporting MQTT and an endpoint, and the IoT account signed in; returns the main screen. */
    private ServicePages signedInToAlexaAndTheIotCloud() throws Exception {
        amazon.issueCode("code-1");
        ServicePages main = openAlexaSignIn("code-1");
        // After the Alexa sign-in the speaker starts reporting MQTT support and an endpoint named
        // Den.
        alexaSpeaker.statusFields.put("mqtt_support", "1");
        alexaSpeaker.endpoints.put("den-1", "Den");
        openAccountPage("SIGN IN");
        signIn("ann@example.org", "secret-pass");
        await(() -> alexaSpeaker.commands.contains("setAlexaAccessToken:Atza-1:Atzr-1") && "at-1".equals(IOTLocalPreference.Companion.getAccessToken()));
        // The app sees MQTT support only once its poll rereads the speaker's status.
        assertTrue(waitFor(() -> "1".equals(WAApplication.instance.currentDevice.devStatus.mqtt_support)));
        return main;
    }

    /** What the sign-in page's web view does: loads the page and takes the address it is sent on to. */
    private static String redirectOf(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read; any
        // other status fails the test.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static String shownText(View view) {
        // A TextView yields its text; other views that are not groups yield an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child's text is followed by a newline, e.g. a group with texts "A" and "B"
                // yields "A\nB\n".
                text.append(shownText(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** The Alexa sign-in page of the speaker found, given the code; returns the main screen. */
    private ServicePages openAlexaSignIn(String code) throws Exception {
        ServicePages main = alexaSpeakerFound();
        // The Alexa activity reads the selected device, so it is set before the activity is built.
        WAApplication.instance.selectedDevice = alexaSpeaker.deviceItem;
        alexaHost = Robolectric.buildActivity(AlexaActivity.class).setup();
        alexa = alexaHost.get();
        // The profile's client id "cid" is what the token exchange sends.
        AlexaProfileInfo profile = new AlexaProfileInfo();
        profile.client_id = "cid";
        profile.client_secert = "cs";
        profile.url = "https://127.0.0.1/redirect";
        AlexaAuthCode auth = new AlexaAuthCode();
        auth.code = code;
        AlexaLoggingFragment page = new AlexaLoggingFragment();
        page.setProfileInfo(profile);
        page.setAmazonAuth(auth);
        // commitNow attaches the sign-in fragment at once, so it starts exchanging the code before
        // this returns.
        alexa.getSupportFragmentManager().beginTransaction().replace(R.id.rl_alexa_container, page).commitNow();
        return main;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first with the view itself first, returning the first match or null.
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The starting view itself can match, not only its descendants.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private Fragment alexaPage() {
        // The fragment currently in the Alexa container, or null if none.
        return alexa.getSupportFragmentManager().findFragmentById(R.id.rl_alexa_container);
    }

    private void signIn(String name, String password) throws Exception {
        // Sets the application's lastToastTime to zero before each attempt, so the toast this
        // attempt causes does not depend on when an earlier toast was shown.
        Field lastToast = WAApplication.class.getDeclaredField("lastToastTime");
        lastToast.setAccessible(true);
        lastToast.setLong(WAApplication.instance, 0);
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_pwd)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        // Draining the looper lets the click's immediate effects, such as a page-side refusal
        // toast, happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5000 ms, draining the looper and sleeping 20 ms between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Test
    public void theSwitchAccountPageOfASpeakerWithADottedAlexaVersionAsksItsProfileAndDropsAnAnswerThatComesAfterTheUserLeft() throws Exception {
        // This speaker reports a dotted Alexa version and an empty client secret.
        alexaSpeaker = ServicePages.found(new LoopbackSpeaker("uuid:alexa-speaker-" + System.nanoTime(), "FF31A0000050", "Den")
                .alexa("2.0", "den_product", "cid-den", "", "https://127.0.0.1/redirect"));
        WAApplication.instance.selectedDevice = alexaSpeaker.deviceItem;
        alexaHost = Robolectric.buildActivity(AlexaActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlexaActivity.class)
                .putExtra("ZENTALIA_ALEXA_VIEW", "ZENTALIA_ALEXA_SWITCH")).setup();
        alexaHost.get().findViewById(R.id.btn_switch).performClick();
        alexaHost.get().findViewById(R.id.btn_skip).performClick();
        // The activity is destroyed right after the clicks, before the speaker can answer the
        // profile request.
        alexaHost.pause().stop().destroy();

        // The profile request still reaches the speaker after the activity is gone.
        assertTrue(waitFor(() -> alexaSpeaker.commands.contains("getAlexaProfile")));
        ServicePages.idle(1);
        // No toast appears after the answer, because the answer that comes after the activity was
        // destroyed is not shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
