package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import standin.LoopbackHttpServer;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.upgrade.FirmwareChecker;
import com.galsaza.utils.upgrade.FirmwareUpgradeEvent;
import com.galsaza.utils.upgrade.UpgradeServer;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Firmware upgrade against stand-ins on this machine: the update server answering the firmware
 * check, and the speaker's HTTP API taking the upgrade start and reporting its download status.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeJobTest {

    private LoopbackHttpServer server;
    private final List<String> checks = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile String checkAnswer;
    private volatile FirmwareUpgradeEvent event;
    private DeviceItem device;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer().route("/firmware/check", exchange -> {
            checks.add(exchange.getRequestURI().getQuery());
            return LoopbackHttpServer.reply(200, checkAnswer);
        }).route("/httpapi.asp", exchange -> {
            String command = exchange.getRequestURI().getQuery();
            commands.add(command);
            return LoopbackHttpServer.reply(200, command.endsWith("getMvRomDownloadStatus") ? "{\"status\":1,\"progress\":40}" : "OK");
        }).start();
        String port = String.valueOf(server.port());
        UpgradeServer.setBaseUrl("http://127.0.0.1:" + port + "/");
        System.setProperty("audiocast.speaker.port", port);

        device = new DeviceItem();
        device.uuid = "uuid:upgrade-test";
        device.IP = "127.0.0.1";
        device.Name = "Hall";
        device.pendSlave = "master";
        device.devStatus.project = "AudioCast_M30";
        device.devStatus.firmware = "4.2.1";
        device.devStatus.NewVer = "4.6.0";
        device.devStatus.mcu_ver_new = "0";
        device.devStatus.build = "release";
        device.devStatus.VersionUpdate = "1";
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        System.clearProperty("audiocast.speaker.port");
        server.stop();
    }

    @Subscribe
    public void onFirmwareAnswer(FirmwareUpgradeEvent answer) {
        event = answer;
    }

    @Test
    public void aForcedAnswerOpensTheUpgradePageWhichStartsTheSpeakersUpgrade() {
        checkAnswer = "{\"code\":0,\"forced\":true,\"url\":\"http://127.0.0.1/fw/4.6.0.bin\"}";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FirmwareChecker checker = new FirmwareChecker();
        checker.check(home, Collections.singletonList(device));
        await(() -> event != null);
        assertEquals("project=AudioCast_M30&version=4.2.1", checks.get(0));

        checker.checkForcedUpgrade(home, event.url);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceForceUpgradeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/fw/4.6.0.bin", page.getStringExtra("url"));
        WAApplication.instance.selectedDevice = null;
        Robolectric.buildActivity(DeviceForceUpgradeActivity.class, page).setup();

        assertTrue(WAApplication.instance.selectedDevice == device);
        await(() -> commands.contains("command=getMvRomDownloadStatus"));
        int start = commands.indexOf("command=getMvRemoteUpdateStart");
        assertTrue(commands.toString(), start >= 0 && start < commands.indexOf("command=getMvRomDownloadStatus"));
    }

    @Test
    public void theOtaPageStartsAnUpgradeByChoiceAndFollowsTheDownload() {
        WAApplication.instance.selectedDevice = device;
        Robolectric.buildActivity(com.zentalia.ota.view.DeviceUpgradeActivity.class).setup();

        await(() -> commands.contains("command=getMvRomDownloadStatus"));
        assertEquals("command=getMvRemoteUpdateStart", commands.get(0));
    }

    @Test
    public void anUnforcedAnswerOpensNoUpgradePage() {
        checkAnswer = "{\"code\":0,\"forced\":false,\"url\":\"http://127.0.0.1/fw/4.6.0.bin\"}";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FirmwareChecker checker = new FirmwareChecker();
        checker.check(home, Collections.singletonList(device));
        await(() -> event != null);

        checker.checkForcedUpgrade(home, event.url);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anUnreadableAnswerTellsNothing() throws Exception {
        checkAnswer = "<html>busy</html>";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new FirmwareChecker().check(home, Collections.singletonList(device));
        await(() -> !checks.isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(event);
    }

    @Test
    public void theForcedUpdatePromptIsNotShownAgainOnceTheFirmwareWasTaken() {
        UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);
        try {
            assertTrue(OtaUtil.INSTANCE.hasUpdateAvailable());
            assertTrue(OtaUtil.INSTANCE.shouldShowUpdate());
            OtaUtil.INSTANCE.markUpdated();
            assertFalse(OtaUtil.INSTANCE.shouldShowUpdate());
        } finally {
            UpnpDeviceManager.getInstance().clearDevices();
        }
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("condition not met in time", condition.getAsBoolean() ? Boolean.TRUE : null);
    }
}
