package com.galsaza.view.iotaccountcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.alexa.AlexaLanguageItem;
import standin.LoopbackHttpServer;
import com.zentalia.alexa.AlexaActivity;
import com.zentalia.amazonmusic_library.bean.AMTokenBean;
import com.zentalia.amazonmusic_library.common.SearchCallback;
import com.zentalia.amazonmusic_library.repository.PrimeMusicRepository;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Job 18: the IoT account sign-in page sends the credentials to the account cloud that
 * {@code iot.cloud.url} names, keeps the tokens it gets, and shows a refusal or a failure; the
 * Alexa sign-in trades the Login with Amazon code at {@code amazon.auth.url} and hands the tokens
 * to the speaker; Amazon Music pages come from {@code amazon.music.url} with the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobTest {

    private LoopbackHttpServer server;
    private volatile String answer;
    private volatile String tokenAnswer;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private AccountLoginActivity activity;
    private AlexaActivity alexa;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer().route("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.startsWith("/music")) {
                requests.add(exchange.getRequestHeaders().getFirst("Authorization"));
                String body = path.endsWith("/locked") ? "{\"result\":\"#E1\",\"generalErrorReports\":{\"E1\":\"Not in your region\"}}"
                        : path.endsWith("/upsell") ? "{\"upsell_banner\":{}}" : "{\"nodes\":[]}";
                exchange.getResponseHeaders().add("Cache-Control", "public, max-age=300");
                return LoopbackHttpServer.reply(body.startsWith("{\"nodes") ? 200 : 409, body);
            }
            String text = path.startsWith("/httpapi.asp") ? ("command=getAlexaLanguage".equals(query) ? "en-US" : "OK")
                    : path.startsWith("/auth") ? tokenAnswer : answer;
            return LoopbackHttpServer.reply(text.contains("\"error\"") ? 400 : 200, text);
        }).start();
        String base = server.url("");
        System.setProperty("iot.cloud.url", base);
        System.setProperty("amazon.auth.url", base + "/auth/o2/token");
        System.setProperty("amazon.music.url", base + "/music/");
        System.setProperty("audiocast.speaker.port", String.valueOf(server.port()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("iot.cloud.url");
        System.clearProperty("amazon.auth.url");
        System.clearProperty("audiocast.speaker.port");
        System.clearProperty("amazon.music.url");
    }

    private void openSignIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class)
                .putExtra("FRAGMENT_TAG", "SIGN IN");
        activity = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
    }

    @Test
    public void signInSendsTheCredentialsAndKeepsTheTokens() throws Exception {
        openSignIn();
        answer = "{\"code\":\"0\",\"message\":\"ok\",\"result\":{\"accessToken\":\"at-1\",\"refreshToken\":\"rt-1\"}}";
        signIn("ann@example.org", "secret-pass");
        await(() -> "at-1".equals(IOTLocalPreference.Companion.getAccessToken()));

        assertEquals(1, requests.size());
        JSONObject body = new JSONObject(requests.get(0).substring("POST /user/login ".length()));
        assertEquals("ann@example.org", body.getString("username"));
        assertEquals("secret-pass", body.getString("password"));
        assertEquals("rt-1", IOTLocalPreference.Companion.getRefreshToken());
        assertEquals("ann@example.org", IOTLocalPreference.Companion.getUsername());
    }

    @Test
    public void aRefusalAndAFailureReachTheUserAndKeepNoToken() throws Exception {
        openSignIn();
        String tokenBefore = IOTLocalPreference.Companion.getAccessToken();
        signIn("ann@example.org", "short");
        assertTrue(requests.isEmpty());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        answer = "{\"code\":\"1\",\"message\":\"Account locked\"}";
        signIn("ann@example.org", "secret-pass");
        await(() -> "Account locked".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        signIn("ann@example.org", "secret-pass");
        await(() -> "your email or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requests.size());
        assertEquals(tokenBefore, IOTLocalPreference.Companion.getAccessToken());
    }

    @Test
    public void alexaSignInHandsTheTokensToTheSpeakerThenSetsItsLanguage() throws Exception {
        tokenAnswer = "{\"access_token\":\"at-9\",\"refresh_token\":\"rt-9\",\"token_type\":\"bearer\"}";
        DeviceItem speaker = openAlexaSignIn("code-1");
        await(() -> alexaPage() instanceof AlexaLanguageChooseFragment);

        assertTrue(requests.get(0), requests.get(0).startsWith("POST /auth/o2/token grant_type=authorization_code&code=code-1&client_id=cid"));
        assertEquals("GET /httpapi.asp?command=setAlexaAccessToken:at-9:rt-9 ", requests.get(1));
        assertTrue(speaker.bAlexaLogin);

        await(() -> requests.size() == 3);
        ListView languages = find(alexaPage().getView(), ListView.class);
        int german = -1;
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("de-DE".equals(((AlexaLanguageItem) languages.getAdapter().getItem(i)).code)) {
                german = i;
            }
        }
        languages.performItemClick(null, german, 0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<Button> buttons = new ArrayList<>();
        collect(dialog, Button.class, buttons);
        buttons.get(buttons.size() - 1).performClick();
        await(() -> requests.size() == 4);
        assertEquals("GET /httpapi.asp?command=getAlexaLanguage ", requests.get(2));
        assertEquals("GET /httpapi.asp?command=setAlexaLanguage:de-DE ", requests.get(3));
        await(() -> alexaPage() instanceof AlexaOptions_Far);
    }

    @Test
    public void aRefusedAlexaCodeIsTriedFourTimesThenShowsTheFailurePage() throws Exception {
        tokenAnswer = "{\"error\":\"invalid_grant\",\"error_description\":\"code expired\"}";
        DeviceItem speaker = openAlexaSignIn("code-2");
        await(() -> alexaPage() instanceof AlexaLoginFailedFragment);

        assertEquals(4, requests.size());
        assertTrue(requests.stream().allMatch(r -> r.startsWith("POST /auth/o2/token")));
        assertFalse(speaker.bAlexaLogin);
    }

    @Test
    public void amazonMusicPagesAreSignedCachedAndTellUpsellFromErrors() throws Exception {
        AMTokenBean token = new AMTokenBean();
        token.setAccess_token("am-1");
        LogUtils.saveTokenBean(WAApplication.instance, token);
        PrimeMusicRepository repository = new PrimeMusicRepository(WAApplication.instance);
        String base = System.getProperty("amazon.music.url");
        List<String> results = new CopyOnWriteArrayList<>();
        SearchCallback callback = new SearchCallback() {
            @Override public void onSuccess(String result) { results.add("ok " + result); }
            @Override public void onError(Exception e, int code) { results.add("error " + code); }
            @Override public void onUpsell(String result) { results.add("upsell"); }
            @Override public void onGeneralError(String text) { results.add("general " + text); }
        };

        repository.loadPrimeBaseData(base + "catalog", callback);
        await(() -> results.size() == 1);
        repository.loadPrimeBaseData(base + "catalog", callback);
        repository.loadPrimeBaseData(base + "locked", callback);
        await(() -> results.size() == 3);
        repository.loadPrimeBaseData(base + "upsell", callback);
        await(() -> results.size() == 4);

        assertEquals(Arrays.asList("ok {\"nodes\":[]}", "ok {\"nodes\":[]}", "general Not in your region", "upsell"), results);
        assertEquals(Arrays.asList("GET /music/catalog ", "Bearer am-1", "GET /music/locked ", "Bearer am-1",
                "GET /music/upsell ", "Bearer am-1"), requests);
    }

    private DeviceItem openAlexaSignIn(String code) {
        DeviceItem speaker = new DeviceItem();
        speaker.uuid = "uuid-kitchen";
        speaker.Name = "Kitchen";
        speaker.IP = "127.0.0.1";
        WAApplication.instance.selectedDevice = speaker;
        alexa = Robolectric.buildActivity(AlexaActivity.class).setup().get();
        AlexaProfileInfo profile = new AlexaProfileInfo();
        profile.client_id = "cid";
        profile.client_secert = "cs";
        profile.url = "https://127.0.0.1/redirect";
        AlexaAuthCode auth = new AlexaAuthCode();
        auth.code = code;
        AlexaLoggingFragment page = new AlexaLoggingFragment();
        page.setProfileInfo(profile);
        page.setAmazonAuth(auth);
        alexa.getSupportFragmentManager().beginTransaction().replace(R.id.rl_alexa_container, page).commitNow();
        return speaker;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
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
        return alexa.getSupportFragmentManager().findFragmentById(R.id.rl_alexa_container);
    }

    private void signIn(String name, String password) throws Exception {
        Field lastToast = WAApplication.class.getDeclaredField("lastToastTime");
        lastToast.setAccessible(true);
        lastToast.setLong(WAApplication.instance, 0);
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_pwd)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
