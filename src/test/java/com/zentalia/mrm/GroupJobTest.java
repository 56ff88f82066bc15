package com.zentalia.mrm;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.mainScreenListing;
import static com.galsaza.service.DiscoveryJobTest.row;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesdevconfig.AboutDeviceActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zalsabex.SkinStrings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.speaker.LoopbackSpeaker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiroom on stand-in speakers the app found on loopback, on a window tall enough to list the
 * three: two speakers grouped under a third from the master row's group button join its network
 * and are listed by name under it, where the group settings open a member's speaker info; one
 * unticked in the group dialog is kicked out and listed on its own again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class GroupJobTest {

    private ServiceController<LoopbackUpnpService> upnp;
    private final LoopbackSpeaker master = new LoopbackSpeaker("uuid:group-job-master", "FF31A0000010", "Living");
    private final LoopbackSpeaker bath = new LoopbackSpeaker("uuid:group-job-bath", "FF31A0000011", "Bath");
    private final LoopbackSpeaker den = new LoopbackSpeaker("uuid:group-job-den", "FF31A0000012", "Den");
    // UDNs that hold the speakers' own ids, as the volume dialog matches a group's members on them
    private final LoopbackSpeaker hall = new LoopbackSpeaker("uuid:FF31A000-0013-4a4a-9000-000000000013", "FF31A0000013", "Hall");
    private final LoopbackSpeaker porch = new LoopbackSpeaker("uuid:FF31A000-0014-4a4a-9000-000000000014", "FF31A0000014", "Porch");

    @After
    public void tearDown() {
        for (LoopbackSpeaker speaker : new LoopbackSpeaker[]{master, bath, den, hall, porch}) {
            speaker.stop();
        }
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    /** The row of the dialog's list that shows name. */
    private static View dialogRow(Dialog dialog, String name) {
        ViewGroup rows = dialog.findViewById(R.id.vlinearlayout1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText())) {
                return rows.getChildAt(i).findViewById(R.id.item_layout);
            }
        }
        return null;
    }

    /** Opens the group dialog from the master row's button, taps the rows of names and presses Done. */
    private static void groupDialog(MusicContentPagersActivity main, String... names) throws InterruptedException {
        row(main, "Living").findViewById(R.id.vmenu_group_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String name : names) {
            dialogRow(dialog, name).performClick();
        }
        TextView done = dialog.findViewById(R.id.vcancel);
        assertEquals("Done", done.getText().toString());
        done.performClick();
    }

    /** The names the master row lists, itself first. */
    private static List<String> members(MusicContentPagersActivity main) throws InterruptedException {
        ViewGroup info = row(main, "Living").findViewById(R.id.device_info_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < info.getChildCount(); i++) {
            names.add(((TextView) info.getChildAt(i).findViewById(R.id.drag_handle_title)).getText().toString());
        }
        return names;
    }

    /** Waits twice as long as waitFor: the app reads a master's group again on its search, every 5 s. */
    private static boolean soon(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition) || waitFor(condition);
    }

    /** Whether the speaker itself was told to join a master. */
    private static boolean joinAsked(LoopbackSpeaker speaker) {
        return speaker.commands.stream().anyMatch(c -> c.startsWith("ConnectMasterAp:"));
    }

    private static boolean toasted(String key) {
        return SkinStrings.get(key).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Groups Porch under Hall, both at volume 30, and opens Hall's volume dialog; returns its group bar, its drag begun. */
    private SeekBar groupBarDragged() throws Exception {
        hall.infoEx.put("CurrentVolume", "30");
        porch.infoEx.put("CurrentVolume", "30");
        upnp = bindUpnp();
        MusicContentPagersActivity main = mainScreenListing(hall, porch);
        row(main, "Hall").findViewById(R.id.vmenu_group_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogRow(dialog, "Porch").performClick();
        dialog.findViewById(R.id.vcancel).performClick();
        assertTrue(soon(() -> SlaveDeviceManager.getInstance().getGroupDevices(hall.udn).size() == 1));

        row(main, "Hall").findViewById(R.id.vdevice_select_volimg).performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.vlinearlayout1);
        SeekBar bar = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.seekbar_volume); // the group row, last
        assertEquals(30, bar.getProgress());
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar); // each touch event on its own
        shadowOf(Looper.getMainLooper()).idle();
        return bar;
    }

    /** The drag of the group bar moves on to volume. */
    private static void dragTo(SeekBar bar, int volume) {
        bar.setProgress(volume);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, volume, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGroupVolumeBarMovesTheGroupByTheStepDragged() throws Exception {
        SeekBar bar = groupBarDragged(); // a drag from 30 to 35
        dragTo(bar, 35);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(waitFor(() -> !"30".equals(hall.infoEx.get("CurrentVolume"))
                && hall.commands.stream().anyMatch(c -> c.startsWith("multiroom:SlaveVolume:"))));
        assertEquals("35", hall.infoEx.get("CurrentVolume"));
        assertTrue(hall.commands.toString(), hall.commands.stream().anyMatch(c -> c.matches("multiroom:SlaveVolume:[\\d.]+:35")));
    }

    @Test
    public void theGroupVolumeBarLetGoRightAfterAStepSetsTheGroupWhereItWasLetGo() throws Exception {
        SeekBar bar = groupBarDragged(); // 30 to 35, then on to 38 and let go at once
        dragTo(bar, 35);
        dragTo(bar, 38);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(waitFor(() -> "38".equals(hall.infoEx.get("CurrentVolume"))));
        assertTrue(hall.commands.toString(), waitFor(() -> hall.commands.stream().anyMatch(c -> c.matches("multiroom:SlaveVolume:[\\d.]+:38"))));
    }

    @Test
    public void theGroupVolumeBarOfAMasterLeftAloneMovesItByTheStepDragged() throws Exception {
        SeekBar bar = groupBarDragged();
        String porchIp = new JSONObject(hall.slaveList).getJSONArray("slave_list").getJSONObject(0).getString("ip");
        HttpURLConnection otherPhone = (HttpURLConnection) new URL("http://" + hall.host() + ":" + hall.port()
                + "/httpapi.asp?command=multiroom:SlaveKickout:" + porchIp).openConnection(); // another phone ungroups Porch
        assertEquals(200, otherPhone.getResponseCode());
        assertTrue(soon(() -> SlaveDeviceManager.getInstance().getGroupDevices(hall.udn).isEmpty()));
        dragTo(bar, 34);
        assertTrue(waitFor(() -> "34".equals(hall.infoEx.get("CurrentVolume"))));
        Thread.sleep(250);
        dragTo(bar, 38);
        assertTrue(waitFor(() -> !"34".equals(hall.infoEx.get("CurrentVolume"))));
        assertEquals("38", hall.infoEx.get("CurrentVolume"));
    }

    @Test
    public void twoSpeakersGroupedUnderAThirdAndOneUngrouped() throws Exception {
        upnp = bindUpnp();
        MusicContentPagersActivity main = mainScreenListing(master, bath, den);
        TextView groupButton = row(main, "Living").findViewById(R.id.vmenu_group_device);
        assertEquals("Group", groupButton.getText().toString());
        assertNotNull(groupButton.getCompoundDrawables()[0]);

        groupDialog(main, "Bath", "Den");
        assertTrue(waitFor(() -> joinAsked(bath) && joinAsked(den)) && !joinAsked(master));
        assertTrue(soon(() -> SlaveDeviceManager.getInstance().getGroupDevices(master.udn).size() == 2
                && UpnpDeviceManager.getInstance().getDeviceList().size() == 1));
        assertTrue(waitFor(() -> toasted("devicelist_Multi_room_mode_successful")));
        List<String> listed = members(main);
        listed.subList(1, listed.size()).sort(null); // each joins on its own, so the two join in either order
        assertEquals(Arrays.asList("Living", "Bath", "Den"), listed);

        row(main, "Living").findViewById(R.id.vmenu_setting_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View bathRow = dialogRow(ShadowDialog.getLatestDialog(), "Bath");
        assertTrue(bathRow.getHeight() > 0);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        bathRow.performClick();
        assertEquals(AboutDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        groupDialog(main, "Bath");
        assertTrue(waitFor(() -> master.commands.stream().anyMatch(c -> c.startsWith("multiroom:SlaveKickout:"))));
        assertTrue(soon(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(bath.udn) != null
                && SlaveDeviceManager.getInstance().getGroupDevices(master.udn).size() == 1));
        assertTrue(waitFor(() -> toasted("devicelist_Single_room_mode_successful")));
        assertEquals(Arrays.asList("Living", "Den"), members(main));
        assertNotNull(row(main, "Bath"));
    }
}
