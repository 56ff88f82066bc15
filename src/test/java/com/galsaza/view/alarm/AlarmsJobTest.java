package com.galsaza.view.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.service.DlnaServiceProvider;
import standin.LoopbackHttpServer;
import com.galsaza.service.ServiceManager;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.ControlPointImpl;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

/**
 * Alarms of a speaker stand-in: a jupnp LocalDevice whose RenderingControl and PlayQueue services
 * record the actions they get, and the speaker's HTTP API answering its status (date and time).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {

    private static final List<String> actions = new CopyOnWriteArrayList<>();

    private LoopbackHttpServer http;
    private TimeZone zone;
    private AlarmSettingMainActivity activity;

    @Before
    public void setUp() throws Exception {
        actions.clear();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        http = new LoopbackHttpServer().route("/httpapi.asp",
                exchange -> LoopbackHttpServer.reply(200, "{\"date\":\"2026-12-15\",\"time\":\"01:00:00\"}")).start();
        System.setProperty("audiocast.speaker.port", String.valueOf(http.port()));

        LocalDevice speaker = new LocalDevice(new DeviceIdentity(UDN.valueOf("alarm-speaker")),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Bedroom"),
                new LocalService[] {bind(AVTransport.class), bind(RenderingControl.class), bind(PlayQueue.class)});
        DeviceModelStore.getInstance().addMediaRenderer(speaker);
        WAApplication.instance.upnpService = new LocalUpnp();

        DeviceItem device = new DeviceItem();
        device.uuid = speaker.getIdentity().getUdn().toString();
        device.IP = "127.0.0.1";
        device.Name = "Bedroom";
        WAApplication.instance.selectedDevice = device;
        ServiceManager.getInstance().putProvider(device.uuid, new DlnaServiceProvider(device));

        activity = Robolectric.buildActivity(AlarmSettingMainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("audiocast.speaker.port");
        http.stop();
    }

    @Test
    public void theListShowsTheAlarmsTheSpeakerKeeps() {
        ListView list = (ListView) activity.findViewById(R.id.listview_all_alarm);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("6:45 AM  clock_1  \u2713", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("9:30 PM  clock_3", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
    }

    @Test
    public void aNewAlarmWithAPresetSourceIsSentAsAKeyMapAlarm() {
        FragAlarmSetting setting = openNewAlarm();
        AlarmMusicItem preset = new AlarmMusicItem("PresetSongs", null);
        preset.setIndex(3);
        activity.setSelectedItem(preset);
        setting.getView().findViewById(R.id.vmore).performClick();

        await(() -> !actions.isEmpty());
        String sent = actions.get(0);
        assertTrue(sent, sent.startsWith("SetAlarmQueue AlarmName=clock_"));
        assertTrue(sent, sent.contains(" Enable=Enable ") && sent.contains(" Operation=PlayKeyMap ")
                && sent.contains(" Context=3 "));
    }

    @Test
    public void aQueueSourceIsBackedUpOnTheSpeakerBeforeTheAlarmThatPlaysIt() {
        FragAlarmSetting setting = openNewAlarm();
        AlbumInfo song = new AlbumInfo();
        song.title = "Morning";
        song.playUri = "http://127.0.0.1/morning.mp3";
        AlarmMusicItem favourite = new AlarmMusicItem("MyFavouriteQueue", song);
        favourite.setName("Morning");
        activity.setSelectedItem(favourite);
        setting.getView().findViewById(R.id.vmore).performClick();

        await(() -> actions.size() >= 2);
        assertTrue(actions.get(0), actions.get(0).startsWith("BackUpQueue QueueContext=")
                && actions.get(0).contains("http://127.0.0.1/morning.mp3"));
        String alarm = actions.get(1);
        assertTrue(alarm, alarm.contains(" Operation=PlayQueue ") && alarm.contains("_Morning "));
    }

    @Test
    public void editingAnAlarmKeepsItsNameSourceAndTime() {
        AlarmInfo alarm = new AlarmInfo();
        alarm.setName("clock_2");
        alarm.setContext("5");
        alarm.setUTCTime("06:45:00");
        alarm.setVolume(30);
        alarm.setMethod(AlarmInfo.AlarmMethod.PlayKeyMap);
        alarm.setEnable(AlarmInfo.AlarmEnable.Enable);
        activity.setAlarmInfo(alarm);
        activity.setAlarmName(alarm.getName());
        FragAlarmSetting setting = new FragAlarmSetting();
        setting.setEditMode(true);
        setting.setIs24Hour(true);
        FragmentSwitcher.addFragment(activity, R.id.vfrag, setting, true);
        idle();
        setting.getView().findViewById(R.id.vmore).performClick();

        await(() -> actions.stream().anyMatch(a -> a.startsWith("SetAlarmQueue")));
        String sent = actions.stream().filter(a -> a.startsWith("SetAlarmQueue")).findFirst().get();
        assertTrue(sent, sent.startsWith("SetAlarmQueue AlarmName=clock_2 "));
        assertTrue(sent, sent.contains(" Operation=PlayKeyMap ") && sent.contains(" Time=06:45:00 ")
                && sent.contains(" Context=5 "));
    }

    @Test
    public void aNewAlarmWithoutMusicIsNotSent() throws Exception {
        FragAlarmSetting setting = openNewAlarm();
        setting.getView().findViewById(R.id.vmore).performClick();
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("[]", actions.toString());
    }

    private FragAlarmSetting openNewAlarm() {
        android.view.View list = activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView();
        list.findViewById(R.id.vmore).performClick();
        idle();
        return (FragAlarmSetting) activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time: " + actions, condition.getAsBoolean());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LocalService bind(Class<?> type) {
        LocalService service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new DefaultServiceManager(service, type));
        return service;
    }

    private static void record(String action, String... nameValues) {
        StringBuilder sb = new StringBuilder(action);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append(' ').append(nameValues[i]).append('=').append(nameValues[i + 1]);
        }
        actions.add(sb.append(' ').toString());
    }

    /** The app's UPnP stack with only a control point, which runs actions of local services in place. */
    static class LocalUpnp implements AndroidUpnpService {
        private final UpnpServiceConfiguration configuration = new DefaultUpnpServiceConfiguration(0, 0, false) { };
        private final ControlPoint controlPoint = new ControlPointImpl(configuration, null, null);

        public UpnpService get() {
            return null;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return configuration;
        }

        public Registry getRegistry() {
            return null;
        }

        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("AVTransport"),
            serviceType = @UpnpServiceType("AVTransport"))
    public static class AVTransport {
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "GetAlarmQueue", out = @UpnpOutputArgument(name = "AlarmContext", stateVariable = "A_ARG_TYPE_String"))
        public String getAlarmQueue(@UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_String") String id) {
            return "<AlarmList>"
                    + "<Alarm><AlarmName>clock_1</AlarmName><Enable>Enable</Enable><Trigger>Once</Trigger>"
                    + "<Operation>PlayKeyMap</Operation><Date></Date><Time>06:45:00</Time><Context>2</Context>"
                    + "<Volume>30</Volume></Alarm>"
                    + "<Alarm><AlarmName>clock_3</AlarmName><Enable>Disable</Enable><Trigger>EveryDay</Trigger>"
                    + "<Operation>PlayQueue</Operation><Date>1000001</Date><Time>21:30:00</Time>"
                    + "<Context>clock_3_Morning</Context><Volume>40</Volume></Alarm>"
                    + "</AlarmList>";
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId("RenderingControl"),
            serviceType = @UpnpServiceType("RenderingControl"))
    public static class RenderingControl {
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "SetAlarmQueue")
        public void setAlarmQueue(
                @UpnpInputArgument(name = "InstanceID", stateVariable = "A_ARG_TYPE_String") String id,
                @UpnpInputArgument(name = "AlarmName", stateVariable = "A_ARG_TYPE_String") String name,
                @UpnpInputArgument(name = "Enable", stateVariable = "A_ARG_TYPE_String") String enable,
                @UpnpInputArgument(name = "Trigger", stateVariable = "A_ARG_TYPE_String") String trigger,
                @UpnpInputArgument(name = "Operation", stateVariable = "A_ARG_TYPE_String") String operation,
                @UpnpInputArgument(name = "Date", stateVariable = "A_ARG_TYPE_String") String date,
                @UpnpInputArgument(name = "Time", stateVariable = "A_ARG_TYPE_String") String time,
                @UpnpInputArgument(name = "Context", stateVariable = "A_ARG_TYPE_String") String context,
                @UpnpInputArgument(name = "Volume", stateVariable = "A_ARG_TYPE_String") String volume) {
            record("SetAlarmQueue", "AlarmName", name, "Enable", enable, "Trigger", trigger, "Operation", operation,
                    "Date", date, "Time", time, "Context", context, "Volume", volume);
        }
    }

    @org.jupnp.binding.annotations.UpnpService(serviceId = @UpnpServiceId(namespace = "wiimu-com", value = "PlayQueue"),
            serviceType = @UpnpServiceType(namespace = "schemas-wiimu-com", value = "PlayQueue"))
    public static class PlayQueue {
        @UpnpStateVariable(sendEvents = false)
        private String A_ARG_TYPE_String;

        @UpnpAction(name = "BackUpQueue")
        public void backUpQueue(@UpnpInputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_String") String context) {
            record("BackUpQueue", "QueueContext", context);
        }
    }
}
