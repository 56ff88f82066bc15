package com.galsaza.view.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;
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
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.android.AndroidUpnpService;

/**
 * Alarms of a speaker stand-in: a jupnp LocalDevice that keeps the alarms it is sent and lists
 * them, holds two presets, and records the actions it gets; the speaker's HTTP API answers its
 * status (date and time). The alarms open from the speaker's options on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {

    private static final List<String> actions = new CopyOnWriteArrayList<>();
    /** The speaker's alarms by name, as its alarm list holds them. */
    private static final Map<String, String> kept = new ConcurrentSkipListMap<>();

    private LoopbackHttpServer http;
    private TimeZone zone;
    private AlarmSettingMainActivity activity;

    @Before
    public void setUp() throws Exception {
        actions.clear();
        kept.clear();
        keepAlarm("clock_1", "Enable", "Once", "PlayKeyMap", "", "06:45:00", "2", "30");
        keepAlarm("clock_3", "Disable", "EveryDay", "PlayQueue", "1000001", "21:30:00", "clock_3_Morning", "40");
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
        device.pendSlave = "master";
        device.devStatus.preset_key = 2;
        UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);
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
        UpnpDeviceManager.getInstance().clearDevices();
    }

    @Test
    public void theSpeakersOptionsOpenItsAlarmsWhereOneIsAddedWithAPresetAndAnotherEdited() {
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        ListView speakers = main.findViewById(R.id.vdslv);
        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.vmenu_setting_device).performClick();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Alarm Clock", rowText(options, 0));
        options.performItemClick(null, 0, 0);
        Intent toAlarms = shadowOf(main).getNextStartedActivity();
        AlarmSettingMainActivity alarms = Robolectric.buildActivity(AlarmSettingMainActivity.class, toAlarms).setup().get();
        ListView list = (ListView) alarms.findViewById(R.id.listview_all_alarm);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("6:45 AM  clock_1  \u2713", rowText(list, 0));

        click(alarms, R.id.vmore);
        click(alarms, R.id.relative_music);
        ((ListView) alarms.findViewById(R.id.frg_ttmusic_listview)).performItemClick(null, 0, 0);
        idle();
        ListView presets = (ListView) alarms.findViewById(R.id.vlist1);
        await(() -> presets.getAdapter().getCount() == 2);
        presets.performItemClick(null, 0, 0);
        click(alarms, R.id.vmore);
        click(alarms, R.id.vback);
        assertEquals("Morning radio", ((TextView) alarms.findViewById(R.id.choos_music_text)).getText().toString());
        click(alarms, R.id.vmore);
        await(() -> list.getAdapter().getCount() == 3);
        assertTrue(actions.get(0), actions.get(0).startsWith("SetAlarmQueue AlarmName=clock_2 Enable=Enable ")
                && actions.get(0).contains(" Operation=PlayKeyMap ") && actions.get(0).contains(" Context=1 "));

        list.performItemClick(null, 2, 2);
        idle();
        click(alarms, R.id.vmore);
        await(() -> actions.stream().anyMatch(a -> a.startsWith("SetAlarmQueue AlarmName=clock_3 ")));
        assertTrue(kept.get("clock_3"), kept.get("clock_3").contains("<Operation>PlayQueue</Operation>")
                && kept.get("clock_3").contains("<Context>clock_3_Morning</Context>"));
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

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.vtitle))).getText().toString();
    }

    private static void click(AlarmSettingMainActivity activity, int id) {
        activity.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(id).performClick();
        idle();
    }

    private static void keepAlarm(String name, String enable, String trigger, String operation, String date,
                                  String time, String context, String volume) {
        kept.put(name, "<Alarm><AlarmName>" + name + "</AlarmName><Enable>" + enable + "</Enable><Trigger>" + trigger
                + "</Trigger><Operation>" + operation + "</Operation><Date>" + date + "</Date><Time>" + time
                + "</Time><Context>" + context + "</Context><Volume>" + volume + "</Volume></Alarm>");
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
            return "<AlarmList>" + String.join("", kept.values()) + "</AlarmList>";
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
            keepAlarm(name, enable, trigger, operation, date, time, context, volume);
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

        @UpnpAction(name = "GetKeyMapping", out = @UpnpOutputArgument(name = "QueueContext", stateVariable = "A_ARG_TYPE_String"))
        public String getKeyMapping() {
            return "<KeyList><ListName>KeyMappingQueue</ListName><MaxNumber>2</MaxNumber>"
                    + "<Key1><Name>Morning radio</Name><Url>http://127.0.0.1/a</Url><Source>TuneIn</Source><Radio>1</Radio></Key1>"
                    + "<Key2><Name>Jazz</Name><Url>http://127.0.0.1/b</Url><Source>Deezer</Source><Radio>0</Radio></Key2></KeyList>";
        }
    }
}
