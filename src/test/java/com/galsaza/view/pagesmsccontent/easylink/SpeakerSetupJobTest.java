/*
 * Drives LinkDeviceAddActivity's speaker-setup pages under Robolectric. Each test builds the
 * activity, clicks to a step or jumps straight to it, then checks the fragment in
 * R.id.vlink_add_frame and the commands a speaker received. A LoopbackHttpServer started before
 * each test answers /httpapi.asp as a speaker in AP mode: it records each command and returns
 * apList for the network-list command. Other tests add LoopbackSpeaker instances reached through
 * DiscoveryJobTest's UPnP helpers, with phoneOn setting the Wi-Fi the phone reports. waitUntil and
 * waitFor poll in real time while draining the main looper, and teardown stops whatever a test
 * started.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.androidwiimusdk.library.smartlinkver2.SmartLinker;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DiscoveryJobTest;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkFailed;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkInputPwd;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkWPS;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragFabriqEasyLinkConfig;
import standin.LoopbackHttpServer;
import standin.speaker.LoopbackSpeaker;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3Indicator;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3PowerOn;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.FragBLELink3SearchBLE;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4ChangePhoneWiFi;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4ConnectSuccess;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4Connecting;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4EnterPassword;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4WiFiList;
import com.galsaza.view.pagesmsccontent.easylink.directez4.FragDirectEZ4WiFiTips;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.FragOtherNetwork;
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.FragSelectSecurity;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * A new speaker on Wi-Fi: in AP mode the setup screens ask the speaker (a stand-in HTTP API
 * on loopback) for the networks it sees, and send it the chosen network's name and password.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSetupJobTest {

    /** "Home", "Office" and the open "Guest", as the speaker spells SSIDs (hex). */
    private static final String AP_LIST = "{\"res\":\"0\",\"aplist\":["
            + "{\"ssid\":\"486F6D65\",\"bssid\":\"aa:bb:cc:dd:ee:01\",\"rssi\":\"60\",\"channel\":\"6\",\"auth\":\"WPA2PSK\",\"encry\":\"AES\",\"extch\":\"0\"},"
            + "{\"ssid\":\"4F6666696365\",\"bssid\":\"aa:bb:cc:dd:ee:02\",\"rssi\":\"80\",\"channel\":\"11\",\"auth\":\"WPA2PSK\",\"encry\":\"AES\",\"extch\":\"0\"},"
            + "{\"ssid\":\"4775657374\",\"bssid\":\"aa:bb:cc:dd:ee:03\",\"rssi\":\"40\",\"channel\":\"1\",\"auth\":\"OPEN\",\"encry\":\"NONE\",\"extch\":\"0\"}]}";

    /**
     * The body returned for wlanGetApListEx, which a test may replace before opening the list. The
     * two counters are volatile because the route handler that reads them may run on a server
     * thread rather than the test's.
     */
    private volatile String apList = AP_LIST;
    /**
     * How many more wlanGetApListEx requests get a 500 before the list is served.
     */
    private volatile int listFailures;
    /**
     * The app's selected device, pointing at the loopback server. A test can set its
     * devStatus.essid to mark the network the speaker is on.
     */
    private DeviceItem device;

    private LoopbackHttpServer speaker;
    /**
     * Every decoded command the route receives, in arrival order. The list is synchronized because
     * the handler adds entries while the test reads its size and contents.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by every helper that builds LinkDeviceAddActivity. Teardown clears the connecting page's
     * waiting flag through it and destroys the activity.
     */
    private ActivityController<LinkDeviceAddActivity> controller;
    private boolean firstRun;
    /**
     * A speaker built by a test, stopped in teardown. phoneOn reads its host when the phone is
     * placed on the speaker's own network, so it must be assigned before that call.
     */
    private LoopbackSpeaker joined;
    private ServiceController<DiscoveryJobTest.LoopbackUpnpService> upnp;

    @Before
    public void startSpeaker() throws Exception {
        // Kept so teardown can put the first-run flag back to what it was before this test.
        firstRun = AppFirstTimeSessions.getAppRunFirstStatus();
        speaker = new LoopbackHttpServer().route("/httpapi.asp", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Keeps everything after the first '=' of the raw query, URL-decoded. The '=' signs
            // inside a command such as wlanConnectApEx:ssid=...:ch=6 therefore stay in the
            // recorded text.
            String command = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
            commands.add(command);
            // The decrement runs only for list requests, because of the short-circuit. With
            // listFailures at 1, the first list request gets 500 and leaves 0, and every later one
            // is served. Counts below zero never fail again.
            if (command.equals("wlanGetApListEx") && listFailures-- > 0) {
                return LoopbackHttpServer.reply(500, "");
            }
            // Any command other than the list request is answered 200 with the body OK.
            return LoopbackHttpServer.reply(200, command.equals("wlanGetApListEx") ? apList : "OK");
        }).start();
        device = new DeviceItem();
        // IP carries host:port, so the app's HTTP API requests for this device reach the server's
        // route.
        device.IP = "127.0.0.1:" + speaker.port();
        device.uuid = "uuid:0000-speaker";
        device.Name = "Speaker_AP";
        // Making it the app-wide selected device is what lets the AP-mode pages talk to this
        // server.
        WAApplication.instance.selectedDevice = device;
    }

    @After
    public void stopSpeaker() throws Exception {
        // Restores the first-run flag read before the test, so screens that change it do not alter
        // later tests.
        AppFirstTimeSessions.saveAppRunFirstStatus(firstRun);
        if (controller != null) {
            Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
            if (page instanceof FragDirectEZ4Connecting) {
                // The field is read through reflection and setAccessible, because it is not
                // accessible from this class. It is set to false before the activity goes through
                // pause, stop and destroy.
                java.lang.reflect.Field waiting = FragDirectEZ4Connecting.class.getDeclaredField("waiting");
                waiting.setAccessible(true);
                waiting.setBoolean(page, false);
            }
            controller.pause().stop().destroy();
        }
        speaker.stop();
        if (joined != null) {
            joined.stop();
        }
        if (upnp != null) {
            upnp.destroy();
        }
        // Empties the shared device list and clears the port property, so the next test starts
        // without either.
        UpnpDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    @Test
    public void apModeListsTheSpeakersNetworksAndSendsTheChosenOnesPassword() throws Exception {
        LinkDeviceAddActivity activity = openWifiList();
        ListView networks = networks(activity, 3);
        // The list request is the first command the speaker receives.
        assertEquals("wlanGetApListEx", commands.get(0));

        assertEquals("Home", ((android.widget.TextView) networks.getAdapter().getView(1, null, networks)).getText().toString());
        // Picks position 1, Home. selectedProduct keeps the SSID in the hex form the speaker
        // reported.
        networks.performItemClick(null, 1, 1);
        assertEquals("486F6D65", LinkDeviceAddActivity.selectedProduct.ssid);
        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.btn_continue).performClick();
        FragDirectEZ4EnterPassword password = waitFor(activity, FragDirectEZ4EnterPassword.class);
        ((EditText) password.getView().findViewById(R.id.edit_password)).setText("secret99");
        password.getView().findViewById(R.id.btn_continue).performClick();
        waitFor(activity, FragDirectEZ4Connecting.class);
        // The connect command is the second command, after the list request.
        waitUntil(() -> commands.size() == 2);
        // ch, auth and encry are copied from Home's list entry (6, WPA2PSK, AES). The typed
        // password travels hex-encoded in pwd.
        assertEquals("wlanConnectApEx:ssid=486F6D65:ch=6:auth=WPA2PSK:encry=AES:pwd=7365637265743939:chext=1",
                commands.get(1));
    }

    @Test
    public void aFailedNetworkListIsAskedForAgainWithoutHoldingTheScreen() throws Exception {
        // One failed list request. The page must ask again without blocking the main looper.
        listFailures = 1;
        LinkDeviceAddActivity activity = openWifiList();
        long longest = 0;
        long end = System.currentTimeMillis() + 3000;
        // For 3 s of real time, drains the main looper in slices and measures each slice. A slice
        // longer than 1500 ms would mean a task held the main thread while waiting for the retry.
        while (System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
            Thread.sleep(20);
        }
        assertTrue("main thread held " + longest + " ms", longest < 1500);

        // Moves the looper's clock 2 s forward, so a retry posted with a delay runs. The list then
        // arrives from exactly two requests: the failed one and the one that succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        networks(activity, 3);
        assertEquals(2, commands.size());
    }

    @Test
    public void passwordStepKeepsShortPasswordsAndAPhoneOffTheSpeakersNetwork() throws Exception {
        LinkDeviceAddActivity activity = openWifiList();
        ListView networks = networks(activity, 3);
        networks.performItemClick(null, 1, 1);
        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.btn_continue).performClick();
        FragDirectEZ4EnterPassword password = waitFor(activity, FragDirectEZ4EnterPassword.class);

        ((EditText) password.getView().findViewById(R.id.edit_password)).setText("abcd");
        password.getView().findViewById(R.id.btn_continue).performClick();
        // linkedSsid was recorded from the phone's SSID when the list opened. Changing it makes
        // the phone look off the speaker's network, so a valid password is refused too.
        LinkDeviceAddActivity.linkedSsid = "Elsewhere";
        ((EditText) password.getView().findViewById(R.id.edit_password)).setText("secret99");
        password.getView().findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a background send time to happen, so the single recorded command proves that no
        // connect command was sent.
        Thread.sleep(200);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame) instanceof FragDirectEZ4EnterPassword);
        assertEquals(1, commands.size());
    }

    @Test
    public void openNetworkSkipsThePasswordAndJoinsWithNone() throws Exception {
        LinkDeviceAddActivity activity = openWifiList();
        ListView networks = networks(activity, 3);
        // Position 2 is the open Guest network. Continue goes straight to the connecting page,
        // with no password step.
        networks.performItemClick(null, 2, 2);
        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.btn_continue).performClick();

        waitFor(activity, FragDirectEZ4Connecting.class);
        waitUntil(() -> commands.size() == 2);
        // Guest's entry supplies ch=1, auth=OPEN and encry=NONE, and pwd is empty.
        assertEquals("wlanConnectApEx:ssid=4775657374:ch=1:auth=OPEN:encry=NONE:pwd=:chext=1", commands.get(1));
    }

    @Test
    public void hiddenNetworkIsJoinedByItsTypedNameInHex() throws Exception {
        LinkDeviceAddActivity activity = openWifiList();
        networks(activity, 3);
        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.other_network).performClick();
        FragOtherNetwork other = waitFor(activity, FragOtherNetwork.class);
        ((EditText) other.getView().findViewById(R.id.et_ssid)).setText("Hidden");
        ((EditText) other.getView().findViewById(R.id.et_password)).setText("wep12");
        other.getView().findViewById(R.id.btn_next).performClick();

        waitFor(activity, FragDirectEZ4Connecting.class);
        waitUntil(() -> commands.size() == 2);
        // No list entry is involved, and the command carries ch=0 and an empty encry. The typed
        // name and password are both hex-encoded.
        assertEquals("wlanConnectApEx:ssid=48696464656E:ch=0:auth=WEP:encry=:pwd=7765703132:chext=1", commands.get(1));
    }

    @Test
    public void truncatedListKeepsWholeEntriesAndPreselectsTheSpeakersNetwork() throws Exception {
        // Cuts the text inside the third entry's opening {"ssid":" field, so the JSON has two
        // whole entries, a partial third and no closing brackets. Only the two whole entries must
        // be listed.
        apList = AP_LIST.substring(0, AP_LIST.indexOf("4775657374") - 5);
        // The speaker reports Office as its current network. Continue, with no tap on the list,
        // must carry that SSID on.
        device.devStatus.essid = "4F6666696365";
        LinkDeviceAddActivity activity = openWifiList();
        networks(activity, 2);

        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.btn_continue).performClick();
        waitFor(activity, FragDirectEZ4EnterPassword.class);
        assertEquals("4F6666696365", LinkDeviceAddActivity.selectedProduct.ssid);
    }

    /**
     * The BLE pages, opened at their first step: the app's configuration (blesetup "false") turns
     * BLE off, so no tap of a user reaches them.
     */
    @Test
    public void bleSearchFindsNoSpeakerWithoutARadioAndOffersApMode() throws Exception {
        phoneOn("Attic-5G", false);
        controller = Robolectric.buildActivity(LinkDeviceAddActivity.class, new Intent()).setup();
        LinkDeviceAddActivity activity = controller.get();
        // The test jumps straight to the first BLE step instead of tapping to it.
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_POWERON);
        waitFor(activity, FragBLELink3PowerOn.class).getView().findViewById(R.id.btn_next).performClick();
        waitFor(activity, FragBLELink3Indicator.class).getView().findViewById(R.id.btn_indicator_blinking).performClick();
        FragBLELink3SearchBLE search = waitFor(activity, FragBLELink3SearchBLE.class);
        View choices = search.getView().findViewById(R.id.btm_layout);

        // Advances the looper's clock 16 s without real waiting, so the search page's delayed
        // tasks run. The page then shows its alternative choices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, choices.getVisibility());
        search.getView().findViewById(R.id.btn_alternative).performClick();
        waitFor(activity, FragDirectEZ4WiFiTips.class);
    }

    @Test
    public void wpsSetupHandsTheTypedPasswordAndThePhonesNetworkToSmartLinkAndEndsWhenTheSpeakerAppears() throws Exception {
        phoneOn("Orchard", false);
        // Binds the test's UPnP service, so the page can search for the speaker that comes online
        // later.
        upnp = DiscoveryJobTest.bindUpnp();
        LinkDeviceAddActivity activity = smartLinkFromTheMainScreen("pear tree");
        // The smart link must be given the phone's network, Orchard, and the password typed on the
        // first page.
        waitUntil(() -> "Orchard".equals(sent("ssid")));
        assertEquals("pear tree", sent("password"));

        // The new speaker joins the network: it answers the page's search and reports itself online.
        joined = new LoopbackSpeaker("uuid:0000-new-speaker", "FF31A0000038", "Orchard speaker").serve(true);
        Map<String, String> online = new HashMap<>();
        // The UUID is given without the uuid: prefix the speaker's own id carries. The IP is the
        // joined speaker's address.
        online.put("UUID", "0000-new-speaker");
        online.put("IP", joined.host());
        // Calls the smart link's online callback directly, as its receiver would on a device
        // report.
        FragFabriqEasyLinkConfig.smartLink.onDeviceOnline(online);
        assertTrue(DiscoveryJobTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame)
                instanceof com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSuccess));
    }

    /** From the main screen's Add, the password typed, WPS pressed: the smart-link page. */
    private LinkDeviceAddActivity smartLinkFromTheMainScreen(String typed) throws InterruptedException {
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        main.findViewById(R.id.vadd).performClick();
        // Robolectric does not start activities itself, so the intent the Add click started is
        // taken from the shadow and used to build LinkDeviceAddActivity.
        controller = Robolectric.buildActivity(LinkDeviceAddActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LinkDeviceAddActivity activity = controller.get();
        Fragment password = waitFor(activity, FragEasyLinkInputPwd.class);
        ((EditText) password.getView().findViewById(R.id.vsetup_input)).setText(typed);
        password.getView().findViewById(R.id.vsetup_primary).performClick();
        // WPS is pressed on the page after the password, which leads to the smart-link
        // configuration page.
        waitFor(activity, FragEasyLinkWPS.class).getView().findViewById(R.id.vsetup_primary).performClick();
        waitFor(activity, FragFabriqEasyLinkConfig.class);
        return activity;
    }

    /** What the smart-link stand-in was given to send. */
    private static String sent(String field) {
        SmartLinker link = FragFabriqEasyLinkConfig.smartLink;
        // Returns null until the configuration page has created the smart link. Otherwise it reads
        // the named field by reflection.
        return link == null ? null : org.robolectric.util.ReflectionHelpers.getField(link, field);
    }

    /**
     * The phone on the Wi-Fi network named ssid; its gateway is the speaker (at its own address) when
     * it is on the speaker's own network.
     */
    private void phoneOn(String ssid, boolean speakersNetwork) throws Exception {
        // Builds WifiInfo through its no-argument constructor by reflection, and sets its SSID as
        // a WifiSsid made from the name's bytes.
        android.net.wifi.WifiInfo wifi = android.net.wifi.WifiInfo.class.getConstructor().newInstance();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(wifi, "setSSID",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.net.wifi.WifiSsid.class,
                        android.net.wifi.WifiSsid.fromBytes(ssid.getBytes())));
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = speakersNetwork ? java.nio.ByteBuffer.wrap(java.net.InetAddress.getByName(joined.host()).getAddress())
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager)
                WAApplication.instance.getSystemService(android.content.Context.WIFI_SERVICE);
        // The shadow WifiManager then reports this connection and DHCP data to the app.
        shadowOf(wifiManager).setConnectionInfo(wifi);
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * A smart link that finds no speaker (its 100 s not waited out) offers AP mode: Next on the
     * failure page opens the EZ4 pages, which join the speaker to the phone's network.
     */
    @Test
    public void failedSmartLinkOffersApModeWhoseTipsNameTheSpeakersNetworkAndAHiddenWpa2NetworkIsJoinedByItsKeptNameAndShowsItsSignal() throws Exception {
        phoneOn("Attic-5G", false);
        joined = new LoopbackSpeaker("uuid:0000-ap-speaker", "FF31A0000043", "Zentalia_5A1C");
        // The speaker reports RSSI -62 and sees two networks: Cellar, secured with WPA2PSK, and
        // Garden, which is open.
        joined.statusFields.put("RSSI", "-62");
        joined.networks.put("Cellar", "WPA2PSK");
        joined.networks.put("Garden", "OPEN");
        upnp = DiscoveryJobTest.onTheNetwork(joined);
        LinkDeviceAddActivity activity = smartLinkFromTheMainScreen("quince-jam-31");
        // Jumps to the failure step instead of waiting out the smart link.
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_FAILED);
        waitFor(activity, FragEasyLinkFailed.class).getView().findViewById(R.id.vnext).performClick();
        View tips = waitFor(activity, FragDirectEZ4WiFiTips.class).getView();
        // Lays the window out, so the tips' views have their final text and size before they are
        // read.
        layOut(activity);

        assertEquals("Setup", ((TextView) tips.findViewById(R.id.vtitle)).getText().toString());
        // The hint shows Zentalia_XXXX, not the speaker's full name Zentalia_5A1C.
        assertEquals("2. Tap on \"Zentalia_XXXX\" in the list of networks",
                ((TextView) tips.findViewById(R.id.tv_label3)).getText().toString());
        assertEquals("Zentalia_XXXX", ((TextView) tips.findViewById(R.id.tvt_ssid_hint)).getText().toString());

        // In the phone's settings the user joins the speaker's own network, then comes back.
        controller.pause().stop();
        // The phone now reports the speaker's own network, with the speaker's address as its
        // gateway. Resuming makes the page ask the speaker for its list.
        phoneOn("Zentalia_5A1C", true);
        controller.restart().start().resume();
        // The list shows the networks the speaker sees (the hidden one is not among them); one is picked.
        ListView seen = networks(activity, 2);
        assertEquals("Garden", ((TextView) seen.getAdapter().getView(0, null, seen)).getText().toString());
        assertEquals("Cellar", ((TextView) seen.getAdapter().getView(1, null, seen)).getText().toString());
        seen.performItemClick(null, 1, 1);
        // Picking Cellar stores its name hex-encoded, as the speaker list gives SSIDs.
        assertEquals("43656C6C6172", LinkDeviceAddActivity.selectedProduct.ssid);
        activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView()
                .findViewById(R.id.other_network).performClick();
        FragOtherNetwork other = waitFor(activity, FragOtherNetwork.class);
        // The other-network page is filled in with the phone's earlier network, Attic-5G, not the
        // network picked in the list.
        assertEquals("Attic-5G", ((EditText) other.getView().findViewById(R.id.et_ssid)).getText().toString());
        other.getView().findViewById(R.id.tv_security).performClick();
        View security = waitFor(activity, FragSelectSecurity.class).getView();
        // RecyclerView creates view holders only once it is laid out. Without this,
        // findViewHolderForAdapterPosition(3) would return null.
        layOut(activity);
        ((RecyclerView) security.findViewById(R.id.recycleView)).findViewHolderForAdapterPosition(3).itemView.performClick();
        security.findViewById(R.id.vback).performClick();
        other = waitFor(activity, FragOtherNetwork.class);
        // Row 3 of the security list shows up on the other-network page as WPA2.
        assertEquals("WPA2", ((TextView) other.getView().findViewById(R.id.tv_security)).getText().toString());
        ((EditText) other.getView().findViewById(R.id.et_password)).setText("attic pass");
        other.getView().findViewById(R.id.btn_next).performClick();

        waitFor(activity, FragDirectEZ4Connecting.class);
        waitUntil(() -> joined.commands.stream().anyMatch(command -> command.startsWith("wlanConnectApEx:")));
        // The command carries the kept name Attic-5G and the typed password, both hex-encoded,
        // with ch=0, auth=WPA2PSK and an empty encry.
        assertTrue(joined.commands.contains(
                "wlanConnectApEx:ssid=41747469632D3547:ch=0:auth=WPA2PSK:encry=:pwd=61747469632070617373:chext=1"));
        // Once the speaker is on that network, the page's poll finds it there and moves on.
        assertTrue(DiscoveryJobTest.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.vlink_add_frame) instanceof FragDirectEZ4ConnectSuccess));
        View success = activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame).getView();
        SeekBar strength = success.findViewById(R.id.vseek_strength);
        // Waits for the bar to reach 76, the value expected for the speaker's RSSI of -62. The tip
        // text shows the same percentage.
        waitUntil(() -> strength.getProgress() == 76);
        assertEquals("Current Wi-Fi strength of device: 76%",
                ((TextView) success.findViewById(R.id.wifi_strength_tip)).getText().toString());
        // The seek bar's progress layer is a ScaleDrawable inside a LayerDrawable, and it must
        // wrap a drawable for the strength to show.
        assertNotNull(((android.graphics.drawable.ScaleDrawable) ((android.graphics.drawable.LayerDrawable)
                strength.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress)).getDrawable());

        // The phone is still on the speaker's network: it is asked to change to the joined one by its
        // name, and once it has, the set-up goes on.
        success.findViewById(R.id.btn_connect_success_next).performClick();
        // The phone's gateway is still the speaker, so this page asks the user to change the
        // phone's network to Attic-5G.
        assertEquals("Change the Wi-Fi of your mobile device to \"Attic-5G\", that is the same network as the speaker",
                ((TextView) waitFor(activity, FragDirectEZ4ChangePhoneWiFi.class).getView().findViewById(R.id.tv_label1)).getText().toString());
        controller.pause().stop();
        // Once the phone reports Attic-5G and the activity resumes, the setup goes back to the
        // connecting page.
        phoneOn("Attic-5G", false);
        controller.restart().start().resume();
        waitFor(activity, FragDirectEZ4Connecting.class);
    }

    /**
     * The new-UI page that sends the user to the phone's Wi-Fi settings: back on the speaker's own
     * network, its poll finds the speaker, moves on and ends.
     */
    @Test
    public void theNewWifiSettingPageFindsTheSpeakerOnItsNetworkMovesOnAndEndsItsPoll() throws Exception {
        LinkDeviceAddActivity activity = newWifiSettingPageOnTheSpeakersNetwork();

        assertTrue(DiscoveryJobTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame)
                instanceof com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork));
        // Finding the speaker makes it the app's selected device.
        assertEquals(joined.udn, WAApplication.instance.selectedDevice.uuid);
        // Waits until no thread of a class named WaitForConnectThread is alive, so the page's poll
        // must end rather than keep running.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("WaitForConnectThread")));
    }

    /** Back twice from the phone's Wi-Fi settings while the page polls: its one poll moves the setup on one step. */
    @Test
    public void theNewWifiSettingPageMovesOnOnceAfterReturnsFromTheWifiSettings() throws Exception {
        LinkDeviceAddActivity activity = newWifiSettingPageOnTheSpeakersNetwork();
        shadowOf(Looper.getMainLooper()).idle();
        // The back stack size is recorded after idling, once the new page has been committed.
        int steps = activity.getSupportFragmentManager().getBackStackEntryCount();
        // Two pause, stop, restart and resume cycles act out two returns from the phone's Wi-Fi
        // settings.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop();
            controller.restart().start().resume();
        }

        waitFor(activity, com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork.class);
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("WaitForConnectThread")));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new back-stack entry is allowed: the two returns must not move the setup on
        // twice.
        assertEquals(steps + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The new-UI page put up with the speaker in AP mode on the network and the phone on its Wi-Fi
     * (the app's configuration shows the older page, so it is put up here as the step would).
     */
    private LinkDeviceAddActivity newWifiSettingPageOnTheSpeakersNetwork() throws Exception {
        joined = new LoopbackSpeaker("uuid:0000-ap-speaker", "FF31A0000043", "Zentalia_5A1C");
        upnp = DiscoveryJobTest.onTheNetwork(joined);
        // The phone is placed on the speaker's network, and ConnectivityManager reports a
        // connected Wi-Fi network, before the page is shown.
        phoneOn("Zentalia_5A1C", true);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                WAApplication.instance.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        controller = Robolectric.buildActivity(LinkDeviceAddActivity.class, new Intent()).setup();
        LinkDeviceAddActivity activity = controller.get();
        // The new-UI page is put up directly, as the step itself would put it up.
        activity.replaceFragment(new com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewDeviceWiFiSetting(), true);
        return activity;
    }

    /** Lays the window out at 1080x1920, as a phone's screen does. */
    private static void layOut(LinkDeviceAddActivity activity) {
        View window = activity.getWindow().getDecorView();
        // Measures with EXACTLY specs, so the decor view takes the full 1080x1920 size. Layout
        // then places it there, and the global-layout dispatch runs the listeners registered on
        // its tree observer.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private LinkDeviceAddActivity openWifiList() {
        controller = Robolectric.buildActivity(LinkDeviceAddActivity.class, new Intent()).setup();
        LinkDeviceAddActivity activity = controller.get();
        // Idles so the activity's first step is committed before it is checked and replaced.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame));
        // Records the phone's current SSID. The password step compares the phone's network against
        // this value.
        LinkDeviceAddActivity.linkedSsid = WifiUtils.getCurrentSsid();
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CHOOSE_APLIST);
        return activity;
    }

    private static ListView networks(LinkDeviceAddActivity activity, int count) throws InterruptedException {
        FragDirectEZ4WiFiList list = waitFor(activity, FragDirectEZ4WiFiList.class);
        ListView networks = list.getView().findViewById(R.id.vlist);
        // The list arrives from the speaker in the background, so the wait lasts until the adapter
        // exists and holds exactly count rows.
        waitUntil(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == count);
        return networks;
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls for up to 5 s of real time, sleeping 20 ms and draining the main looper on each pass
     * so results posted from background threads run.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluates the condition once more after the loop, so a timeout fails the test.
        assertTrue(condition.holds());
    }

    private static <T extends Fragment> T waitFor(LinkDeviceAddActivity activity, Class<T> type) throws InterruptedException {
        // Waits until the fragment shown in vlink_add_frame is of the given type, then returns it
        // cast to that type.
        waitUntil(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame));
    }
}
