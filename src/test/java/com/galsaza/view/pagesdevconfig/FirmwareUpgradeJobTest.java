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
import android.app.Dialog;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.DiscoveryJobTest;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.upgrade.UpgradeServer;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.view.ForceUpdateActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.ServicePages;

import standin.firmware.UpdateServer;
import standin.speaker.LoopbackSpeaker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Firmware upgrade against stand-ins on this machine: the update server answering the firmware
 * check from the releases it holds, and the speaker stand-in, found by the app's discovery, holding
 * a newer version, which it downloads and writes once the upgrade page starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeJobTest {

    private UpdateServer updates;
    private LoopbackSpeaker speaker;
    private ServiceController<LoopbackUpnpService> upnp;
    private ActivityController<MusicContentPagersActivity> main;

    @Before
    public void setUp() throws Exception {
        UpnpDeviceManager.getInstance().clearDevices();
        // Main screens of earlier tests stay observers (their exit ends the process): drop them.
        RightFragObservable.getInstance().deleteObservers();
        MusicContentPagersActivity.sUpdateShown = false;
        // The update prompt's kept "taken" marks (an earlier test's Update all) outlive the test.
        OtaUtil.INSTANCE.getOtaPrefs().clear();
        // A bus made in an earlier test posts to that test's main looper queue: start a new one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        updates = new UpdateServer();
        UpgradeServer.setBaseUrl(updates.baseUrl());
        speaker = new LoopbackSpeaker("uuid:upgrade-test", "FF31A0000040", "Hall").newVersion("4.6.0");
        speaker.statusFields.put("project", "AudioCast_M30");
        speaker.statusFields.put("firmware", "4.2.1");
        speaker.statusFields.put("mcu_ver_new", "0");
        upnp = DiscoveryJobTest.onTheNetwork(speaker);
    }

    @After
    public void tearDown() {
        // A main screen left resumed would go on putting up its update prompt in later tests.
        if (main != null) {
            main.pause();
        }
        WAApplication.instance.pauseServices();
        UpnpDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
        speaker.stop();
        upnp.destroy();
        updates.stop();
    }

    /** Opens the main screen, which lists the speaker and asks the update server about it. */
    private MusicContentPagersActivity mainScreenWithSpeaker() {
        main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup();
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

        // the app may have swapped in a fresh item for the speaker since (each status read makes one)
        assertEquals(speaker.udn, WAApplication.instance.selectedDevice.uuid);
        await(() -> speaker.commands.contains("getMvRomDownloadStatus"));
        int start = speaker.commands.indexOf("getMvRemoteUpdateStart");
        assertTrue(speaker.commands.toString(), start >= 0 && start < speaker.commands.indexOf("getMvRomDownloadStatus"));
    }

    @Test
    public void theBadgeOfTheSpeakersRowLeadsToAnUpgradeThatRunsToItsEnd() throws Exception {
        ListView speakers = mainScreenWithSpeaker().findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vdev_update_new).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Upgrade");
        Intent page = startedPage(main.get(), DeviceUpgradeActivity.class);
        DeviceUpgradeActivity upgrading = Robolectric.buildActivity(DeviceUpgradeActivity.class, page).setup().get();
        android.widget.TextView downloaded = upgrading.findViewById(R.id.id_txt_download_precent);
        String steps = "";

        // the speaker downloads and writes as its state is read (every 2 s), then tells it is
        // done (6) and restarts; once it answers again the page says the update succeeded
        long end = System.currentTimeMillis() + 20_000;
        while (!finished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            if (steps.isEmpty() && downloaded.length() > 0) {
                steps = ServicePages.text(upgrading.findViewById(R.id.vlayout4_1));
            }
        }
        assertTrue(speaker.commands.toString(), finished());
        // the page reads step by step: the download's percent stands beside its name
        assertTrue(steps, steps.matches("Download\n\\d+%\nUpdate\nDevice Reboot\n"));
        assertEquals("4.6.0", speaker.statusFields.get("firmware"));
        assertEquals("0", speaker.infoEx.get("VerUpdateFlag"));
        // its Confirm leaves the page
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        assertTrue(upgrading.isFinishing());
    }

    @Test
    public void aBackupSpeakerOffItsRouterJoinsANetworkOnTheWifiPageOfItsBadgeThenUpgrades() throws Exception {
        speaker.statusFields.put("build", "release-backup");
        speaker.statusFields.put("netstat", "0");
        speaker.networks.put("HomeNet", "WPA2PSK");
        speaker.networks.put("GardenOpen", "OPEN");
        ListView speakers = mainScreenWithSpeaker().findViewById(R.id.vdslv);
        // the badge asks for the firmware fix once the app has read the backup build from the speaker's status
        await(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(speaker.udn).devStatus.isBuildBackup());
        badgeThenOk(speakers);
        Intent page = startedPage(main.get(), DeviceConnectAPActivity.class);
        ListView networks = Robolectric.buildActivity(DeviceConnectAPActivity.class, page).setup().get().findViewById(R.id.vlist);
        await(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == 2);
        int home = "HomeNet".contentEquals(((android.widget.TextView) networks.getAdapter().getView(0, null, networks)).getText()) ? 0 : 1;
        networks.performItemClick(null, home, home);
        android.view.ViewGroup password = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((android.widget.EditText) ((android.view.ViewGroup) password.getChildAt(0)).getChildAt(2)).setText("kettle-42");
        tap(password, "Confirm");

        // the speaker joins; once it is back the wait ends, and the page shows it on HomeNet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && ((android.widget.TextView) networks.getAdapter()
                .getView(home, null, networks)).getCurrentTextColor() == config.ThemeColors.colorTint);
        assertTrue(speaker.commands.toString(), speaker.commands.contains("wlanConnectApEx:ssid=486F6D654E6574:ch=0:auth=WPA2PSK:encry=AES:pwd=6b6574746c652d3432:chext=1"));
        assertEquals(config.ThemeColors.colorBlack, ((android.widget.TextView) networks.getAdapter().getView(1 - home, null, networks)).getCurrentTextColor());
        badgeThenOk(speakers);
        assertNotNull(startedPage(main.get(), DeviceUpgradeActivity.class));
    }

    @Test
    public void updateAllOnTheMainScreensPromptEndsDoneOnceTheSpeakerIsBackOnItsNewVersion() throws Exception {
        ForceUpdateActivity page = updateAll(mainScreenWithSpeaker());
        android.widget.TextView button = page.findViewById(R.id.btn_update);

        // the speaker downloads, writes and restarts; the page looks for it from the 20th of its
        // reboot ticks (2 s each) on, and finds it back on 4.6.0
        android.view.View row = rowOnceDone(page, 90_000, () -> { });
        assertTrue(ServicePages.text(row), row.findViewById(R.id.update_item_checked).isShown());
        assertFalse(row.findViewById(R.id.update_retry).isShown());
        button.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void updateAllOfAnA98SpeakerWhoseDownloadStallsAfterAnEmptyStatusReplyEndsFailed() throws Exception {
        // an A98 speaker is upgraded by polling its download status; its first answer comes empty
        speaker.statusFields.put("hardware", "A98");
        speaker.emptyOnce.add("getMvRomDownloadStatus");
        ForceUpdateActivity page = updateAll(mainScreenWithSpeaker());

        // at 75% (after 50%) the speaker goes off the internet and its download holds; two minutes
        // (of the machine's clock) on with no progress the page gives the speaker up
        android.view.View row = rowOnceDone(page, 150_000, () -> {
            if (speaker.commands.stream().filter("getMvRomDownloadStatus"::equals).count() >= 3) {
                speaker.statusFields.put("internet", "0");
            }
        });
        assertTrue(ServicePages.text(row), row.findViewById(R.id.update_retry).isShown());
        assertEquals("4.2.1", speaker.statusFields.get("firmware"));
    }

    @Test
    public void updateAllOfAnA98SpeakerWhoseFirstStatusReadIsRefusedEndsDone() throws Exception {
        // an A98 speaker is upgraded by polling its download status; its first read is refused
        speaker.statusFields.put("hardware", "A98");
        speaker.failing.add("getMvRomDownloadStatus");
        ForceUpdateActivity page = updateAll(mainScreenWithSpeaker());

        android.view.View row = rowOnceDone(page, 90_000, () -> {
            if (speaker.commands.contains("getMvRomDownloadStatus")) {
                speaker.failing.remove("getMvRomDownloadStatus");
            }
        });
        assertTrue(ServicePages.text(row), row.findViewById(R.id.update_item_checked).isShown());
        assertEquals("4.6.0", speaker.statusFields.get("firmware"));
    }

    /** The page's speaker row once its button says Done (or ms on), running whileWaiting on each tick. */
    private static android.view.View rowOnceDone(ForceUpdateActivity page, long ms, Runnable whileWaiting) throws InterruptedException {
        android.widget.TextView button = page.findViewById(R.id.btn_update);
        long end = System.currentTimeMillis() + ms;
        while (!"Done".contentEquals(button.getText()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
            whileWaiting.run();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((RecyclerView) page.findViewById(R.id.recyclerView)).getChildAt(0);
    }

    /** Update all on the upgrade page that OK on the main screen's own prompt opens. */
    private ForceUpdateActivity updateAll(MusicContentPagersActivity screen) throws InterruptedException {
        // the prompt, 1.2 s on: "New version 4.6.0.1" (firmware and MCU version), OK
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "New version 4.6.0.1") != null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        ForceUpdateActivity page = Robolectric.buildActivity(ForceUpdateActivity.class, startedPage(screen, ForceUpdateActivity.class)).setup().get();
        page.findViewById(R.id.btn_update).performClick();
        return page;
    }

    /** Taps the speaker's badge, then OK on the prompt it shows (not on another dialog that shows first). */
    private static void badgeThenOk(ListView speakers) {
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vdev_update_new).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK") != null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
    }

    private static boolean finished() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && find(dialog.getWindow().getDecorView(), "Update successful") != null;
    }

    private static void tap(android.view.View view, String text) {
        find(view, text).performClick();
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anUnforcedReleaseOpensNoUpgradePage() throws Exception {
        updates.release("AudioCast_M30", "4.6.0", false);
        assertNull(startedPage(mainScreenWithSpeaker(), DeviceForceUpgradeActivity.class));
    }

    @Test
    public void theForcedUpdatePromptIsNotShownAgainOnceTheFirmwareWasTaken() {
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
