package com.zentalia.mrm;

import static com.galsaza.service.DiscoveryJobTest.bindUpnp;
import static com.galsaza.service.DiscoveryJobTest.mainScreenListing;
import static com.galsaza.service.DiscoveryJobTest.row;
import static com.galsaza.service.DiscoveryJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DiscoveryJobTest.LoopbackUpnpService;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zalsabex.SkinStrings;

import java.util.Arrays;

import standin.speaker.LoopbackSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiroom on stand-in speakers the app found on loopback: two speakers grouped under a third
 * from the master row's group button, and listed by name under the master once it reports them,
 * on a window tall enough to list the three.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class GroupJobTest {

    private ServiceController<LoopbackUpnpService> upnp;
    private final LoopbackSpeaker master = new LoopbackSpeaker("uuid:group-job-master", "FF31A0000010", "Living");
    private final LoopbackSpeaker bath = new LoopbackSpeaker("uuid:group-job-bath", "FF31A0000011", "Bath");
    private final LoopbackSpeaker den = new LoopbackSpeaker("uuid:group-job-den", "FF31A0000012", "Den");

    @After
    public void tearDown() {
        for (LoopbackSpeaker speaker : new LoopbackSpeaker[]{master, bath, den}) {
            speaker.stop();
        }
        upnp.destroy();
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        System.clearProperty("audiocast.speaker.port");
    }

    /** Opens the group dialog from the master row's button, taps the rows of names and presses Done. */
    private static void groupDialog(View masterRow, String... names) {
        masterRow.findViewById(R.id.vmenu_group_device).performClick();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.vlinearlayout1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.tv_title);
            if (Arrays.asList(names).contains(title.getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.item_layout).performClick();
            }
        }
        ViewGroup root = (ViewGroup) rows.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.vcancel) {
                root.getChildAt(i).performClick();
            }
        }
    }

    private static boolean took(LoopbackSpeaker speaker, String prefix, int count) throws InterruptedException {
        return waitFor(() -> {
            synchronized (speaker.commands) {
                return speaker.commands.stream().filter(c -> c.startsWith(prefix)).count() == count;
            }
        });
    }

    private static String member(LoopbackSpeaker slave) {
        return "{\"ip\":\"127.0.0.1\",\"uuid\":\"" + slave.udn + "\",\"name\":\"" + slave.name
                + "\",\"mask\":\"0\",\"volume\":20,\"mute\":\"0\",\"channel\":0}";
    }

    @Test
    public void twoSpeakersGroupedUnderAThirdAreListedUnderIt() throws Exception {
        upnp = bindUpnp();
        MusicContentPagersActivity main = mainScreenListing(master, bath, den);
        View living = row(main, "Living");
        assertEquals("Group", ((TextView) living.findViewById(R.id.vmenu_group_device)).getText().toString());
        assertNotNull(((TextView) living.findViewById(R.id.vmenu_group_device)).getCompoundDrawables()[0]);

        groupDialog(living, "Bath", "Den");
        assertTrue(took(master, "ConnectMasterAp:ssid=", 2));
        // Both join the master's network: they leave the LAN and the master reports them.
        Registry registry = WAApplication.instance.upnpService.getRegistry();
        for (LoopbackSpeaker slave : new LoopbackSpeaker[]{bath, den}) {
            slave.stop();
            registry.removeDevice(registry.getRemoteDevice(UDN.valueOf(slave.udn.substring(5)), true));
        }
        master.slaveList = "{\"slaves\":2,\"slave_list\":[" + member(bath) + "," + member(den) + "]}";
        assertTrue(waitFor(() -> SlaveDeviceManager.getInstance().getGroupDevices(master.udn).size() == 2));
        assertTrue(waitFor(() -> SkinStrings.get("devicelist_Multi_room_mode_successful").equals(ShadowToast.getTextOfLatestToast())));
        ViewGroup members = row(main, "Living").findViewById(R.id.device_info_layout);
        assertTrue(waitFor(() -> members.getChildCount() == 3));
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"Living", "Bath", "Den"}[i],
                    ((TextView) members.getChildAt(i).findViewById(R.id.drag_handle_title)).getText().toString());
        }
    }
}
