package com.zentalia.mrm;

import static com.galsaza.service.DiscoveryJobTest.announce;
import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.DiscoveryJobTest.Speaker;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.GroupDeviceUtils;
import com.galsaza.view.pagesdevconfig.AboutDeviceActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zalsabex.SkinStrings;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiroom on stand-in speakers on loopback: grouping and ungrouping from the group dialog, as the
 * device list opens it, and ungrouping through the multiroom manager; the group state follows what
 * the master then reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {

    private ServiceController<LoopbackUpnpService> upnp;
    private Speaker master;
    private Speaker slave;

    @Before
    public void setUp() throws Exception {
        upnp = bindUpnp();
        master = new Speaker("uuid:group-job-master", "FF31A0000010", "Living");
        slave = new Speaker("uuid:group-job-slave", "FF31A0000011", "Bath");
        master.slaveList = "{\"slaves\":1,\"slave_list\":[{\"ip\":\"127.0.0.1\",\"uuid\":\"" + slave.udn
                + "\",\"name\":\"Bath\",\"mask\":\"0\",\"volume\":20,\"mute\":\"0\",\"channel\":0}]}";
        System.setProperty("audiocast.speaker.port", String.valueOf(master.port()));
    }

    @After
    public void tearDown() {
        master.stop();
        slave.stop();
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    private static void alive(Speaker speaker) throws Exception {
        WAApplication.instance.upnpService.getRegistry().update(new RemoteDeviceIdentity(
                UDN.valueOf(speaker.udn.substring(5)), 1800, speaker.descriptor(), null, InetAddress.getByName("127.0.0.1")));
    }

    private static void byebye(Speaker speaker) {
        Registry registry = WAApplication.instance.upnpService.getRegistry();
        registry.removeDevice(registry.getRemoteDevice(UDN.valueOf(speaker.udn.substring(5)), true));
    }

    /** Opens the row's group dialog, clicks the row of the given entry and presses Done. */
    private static void groupDialog(MusicContentPagersActivity main, DeviceItem device, int row) {
        DeviceListAdapter2.ViewHolder holder = new DeviceListAdapter2(main, null).new ViewHolder();
        holder.deviceInfoLayout = new LinearLayout(main);
        holder.groupDeviceText = new TextView(main);
        GroupDeviceUtils.showGroupDevices(main, holder, device, null, 0);
        holder.groupDeviceText.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.vlinearlayout1);
        rows.getChildAt(row).findViewById(R.id.item_layout).performClick();
        dialog.findViewById(R.id.vcancel).performClick();
    }

    @Test
    public void speakersAreGroupedAndUngroupedFromTheGroupDialog() throws Exception {
        master.slaveList = "{\"slaves\":0}";
        announce(master);
        announce(slave);
        assertTrue(waitFor(() -> ServiceManager.getInstance().getService(master.udn) != null
                && ServiceManager.getInstance().getService(slave.udn) != null));
        DeviceItem living = UpnpDeviceManager.getInstance().findDeviceByUuid(master.udn);
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();

        groupDialog(main, living, 1);
        assertTrue(waitFor(() -> master.commands.stream().anyMatch(c -> c.startsWith("ConnectMasterAp:ssid="))));
        assertTrue(master.commands.contains("getWlanPassword"));
        byebye(slave);
        master.slaveList = "{\"slaves\":1,\"slave_list\":[{\"ip\":\"127.0.0.1\",\"uuid\":\"" + slave.udn
                + "\",\"name\":\"Bath\",\"mask\":\"0\"}]}";
        alive(master);
        assertTrue(waitFor(() -> SlaveDeviceManager.getInstance().getGroupDevices(master.udn).size() == 1));
        assertNull(UpnpDeviceManager.getInstance().findDeviceByUuid(slave.udn));
        assertTrue(waitFor(() -> SkinStrings.get("devicelist_Multi_room_mode_successful").equals(ShadowToast.getTextOfLatestToast())));
        ListView speakers = main.findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View bathRow = ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.vlinearlayout1)).getChildAt(1).findViewById(R.id.item_layout);
        assertTrue(bathRow.getHeight() > 0);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        bathRow.performClick();
        assertEquals(AboutDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        groupDialog(main, living, 1);
        assertTrue(waitFor(() -> master.commands.contains("multiroom:SlaveKickout:127.0.0.1")));
        announce(slave);
        assertTrue(waitFor(() -> SlaveDeviceManager.getInstance().getGroupDevices(master.udn).isEmpty()
                && UpnpDeviceManager.getInstance().findDeviceByUuid(slave.udn) != null));
        assertTrue(waitFor(() -> SkinStrings.get("devicelist_Single_room_mode_successful").equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void multiroomManagerKicksTheSlaveOutAndItStandsAlone() throws Exception {
        announce(master);
        assertTrue(waitFor(() -> UpnpDeviceManager.getInstance().findDeviceByUuid(master.udn) != null
                && SlaveDeviceManager.getInstance().getDeviceByUuid(slave.udn) != null));
        DeviceItem living = UpnpDeviceManager.getInstance().findDeviceByUuid(master.udn);
        assertEquals(1, GroupDeviceHelper.instance.findGroupMembers(living).size());

        AtomicBoolean finished = new AtomicBoolean();
        MultiroomManager.INSTANCE.formGroup(living, Collections.singletonList(living), () -> finished.set(true));
        assertTrue(waitFor(() -> master.commands.contains("multiroom:SlaveKickout:127.0.0.1")));

        announce(slave);
        assertTrue(waitFor(finished::get));
        assertNull(SlaveDeviceManager.getInstance().getDeviceByUuid(slave.udn));
        assertEquals("Bath", UpnpDeviceManager.getInstance().findDeviceByUuid(slave.udn).Name);
        assertTrue(GroupDeviceHelper.instance.findGroupMembers(living).isEmpty());
    }

    private static DeviceItem item(String uuid, String name) {
        DeviceItem item = new DeviceItem();
        item.uuid = uuid;
        item.Name = name;
        item.IP = "127.0.0.1";
        item.devStatus.uuid = uuid.substring(5);
        item.devStatus.ssid = name;
        return item;
    }

    @Test
    public void groupingFinishesWhenTheSpeakersDoNotAnswer() throws Exception {
        master.stop();
        DeviceItem living = item(master.udn, "Living");
        DeviceItem bath = item(slave.udn, "Bath");
        bath.Router = living.uuid;
        SlaveDeviceManager.getInstance().addDevice(bath.uuid, bath);
        DeviceItem kitchen = item("uuid:group-job-kitchen", "Kitchen");

        AtomicBoolean finished = new AtomicBoolean();
        MultiroomManager.INSTANCE.formGroup(living, Arrays.asList(living, kitchen), () -> finished.set(true));
        assertTrue(waitFor(finished::get));
        assertEquals(1, GroupDeviceHelper.instance.findGroupMembers(living).size());
    }
}
