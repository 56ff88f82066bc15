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
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.upgrade.UpgradeServer;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import standin.LoopbackHttpServer;
import standin.firmware.UpdateServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Firmware upgrade against stand-ins on this machine: the update server answering the firmware
 * check from the releases it holds, and the speaker's HTTP API taking the upgrade start and
 * reporting its download status.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeJobTest {

    private UpdateServer updates;
    private LoopbackHttpServer speaker;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private DeviceItem device;
    private ActivityController<MusicContentPagersActivity> main;

    @Before
    public void setUp() throws Exception {
        UpnpDeviceManager.getInstance().clearDevices();
        // Main screens of earlier tests stay observers (their exit ends the process): drop them.
        RightFragObservable.getInstance().deleteObservers();
        MusicContentPagersActivity.sUpdateShown = false;
        // A bus made in an earlier test posts to that test's main looper queue: start a new one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        updates = new UpdateServer();
        UpgradeServer.setBaseUrl(updates.baseUrl());
        speaker = new LoopbackHttpServer().route("/httpapi.asp", exchange -> {
            String command = exchange.getRequestURI().getQuery();
            commands.add(command);
            return LoopbackHttpServer.reply(200, command.endsWith("getMvRomDownloadStatus")
                    ? "{\"status\":1,\"progress\":63,\"tsize\":20000,\"csize\":2000}" : "OK");
        }).start();
        System.setProperty("audiocast.speaker.port", String.valueOf(speaker.port()));

        device = new DeviceItem();
        device.uuid = "uuid:upgrade-test";
        device.IP = "127.0.0.1";
        device.Name = "Hall";
        device.ssidName = "Hall";
        device.pendSlave = "master";
        device.devStatus.project = "AudioCast_M30";
        device.devStatus.firmware = "4.2.1";
        device.devStatus.NewVer = "4.6.0";
        device.devStatus.mcu_ver_new = "0";
        device.devStatus.build = "release";
        device.devStatus.VersionUpdate = "1";
    }

    @After
    public void tearDown() {
        UpnpDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
        speaker.stop();
        updates.stop();
    }

    /** Opens the main screen, which finds the speaker and asks the update server about it. */
    private MusicContentPagersActivity mainScreenWithSpeaker() {
        UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);
        main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);
        await(() -> updates.checks.contains("project=AudioCast_M30&version=4.2.1"));
        return main.get();
    }

    /** The intent of the given page if the activity started it within two seconds, else null. */
    private Intent startedPage(Activity activity, Class<?> page) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } else if (intent.getComponent().getClassName().equals(page.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aForcedReleaseOpensTheUpgradePageFromTheMainScreenWhichStartsTheSpeakersUpgrade() throws Exception {
        updates.release("AudioCast_M30", "4.6.0", true);
        MusicContentPagersActivity main = mainScreenWithSpeaker();
        Intent page = startedPage(main, DeviceForceUpgradeActivity.class);
        assertNotNull(page);
        WAApplication.instance.selectedDevice = null;
        Robolectric.buildActivity(DeviceForceUpgradeActivity.class, page).setup();

        assertTrue(WAApplication.instance.selectedDevice == device);
        await(() -> commands.contains("command=getMvRomDownloadStatus"));
        int start = commands.indexOf("command=getMvRemoteUpdateStart");
        assertTrue(commands.toString(), start >= 0 && start < commands.indexOf("command=getMvRomDownloadStatus"));
    }

    @Test
    public void theUpgradeByChoiceShowsTheSpeakersDownloadPercent() {
        WAApplication.instance.selectedDevice = device;
        Activity page = Robolectric.buildActivity(com.galsaza.view.pagesdevconfig.DeviceUpgradeActivity.class).setup().get();

        TextView download = page.findViewById(R.id.id_txt_download_precent);
        await(() -> "63%".equals(download.getText().toString()));
        assertTrue(commands.contains("command=getMvRemoteUpdateStart"));
    }

    @Test
    public void anUnforcedReleaseOpensNoUpgradePage() throws Exception {
        updates.release("AudioCast_M30", "4.6.0", false);
        assertNull(startedPage(mainScreenWithSpeaker(), DeviceForceUpgradeActivity.class));
    }

    @Test
    public void theForcedUpdatePromptIsNotShownAgainOnceTheFirmwareWasTaken() {
        UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);
        assertTrue(OtaUtil.INSTANCE.hasUpdateAvailable());
        assertTrue(OtaUtil.INSTANCE.shouldShowUpdate());
        OtaUtil.INSTANCE.markUpdated();
        assertFalse(OtaUtil.INSTANCE.shouldShowUpdate());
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
