package com.galsaza.view.pagesdevcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import standin.LoopbackHttpServer;
import com.galsaza.view.pagesdevcenter.equalizersettings.FragSpeakerEQ;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Speaker settings against stand-ins on this machine: the speaker's HTTP API (rename) and its
 * UART pass-through port (EQ, bass and treble, lights).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsJobTest {

    private LoopbackHttpServer http;
    private final List<String> httpCommands = new CopyOnWriteArrayList<>();
    private volatile int httpStatus = 200;
    private Uart uart;
    private DeviceItem device;

    @Before
    public void setUp() throws Exception {
        http = new LoopbackHttpServer().route("/httpapi.asp", exchange -> {
            httpCommands.add(exchange.getRequestURI().getQuery());
            return LoopbackHttpServer.reply(httpStatus, "OK");
        }).start();
        System.setProperty("audiocast.speaker.port", String.valueOf(http.port()));
        uart = new Uart();

        device = new DeviceItem();
        device.uuid = "uuid:settings-test";
        device.IP = "127.0.0.1";
        device.Name = "Kitchen";
        device.ssidName = "Kitchen";
        device.pendSlave = "master";
        device.devStatus.uart_pass_port = uart.port();
        WAApplication.instance.selectedDevice = device;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("audiocast.speaker.port");
        http.stop();
        uart.close();
    }

    @Test
    public void renameSendsTheChosenNameAndKeepsItLocally() {
        AliasSettingActivity activity = Robolectric.buildActivity(AliasSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.vlist);
        String name = (String) list.getAdapter().getItem(2);
        list.performItemClick(null, 2, 2);
        activity.findViewById(R.id.vmore).performClick();

        await(() -> !httpCommands.isEmpty());
        assertEquals("command=setDeviceName:" + name, httpCommands.get(0));
        assertEquals(name, device.Name);
    }

    @Test
    public void aRefusedRenameIsRetriedThreeTimesThenGivenUp() throws Exception {
        httpStatus = 500;
        AliasSettingActivity activity = Robolectric.buildActivity(AliasSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.vlist);
        list.performItemClick(null, 3, 3);
        activity.findViewById(R.id.vmore).performClick();

        await(() -> httpCommands.size() >= 4);
        settle();
        assertEquals(4, httpCommands.size());
    }

    @Test
    public void bassAndTrebleSliderValuesReachTheSpeaker() {
        connectUart();
        BassTrebleActivity activity = Robolectric.buildActivity(BassTrebleActivity.class).setup().get();
        SeekBar bass = activity.findViewById(R.id.sb_bass);
        SeekBar treble = activity.findViewById(R.id.sb_treble);
        bass.setProgress(7);
        shadowOf(bass).getOnSeekBarChangeListener().onStopTrackingTouch(bass);
        treble.setProgress(1);
        shadowOf(treble).getOnSeekBarChangeListener().onStopTrackingTouch(treble);

        await(() -> uart.received().contains("MCU+PAS+T-4&"));
        assertTrue(uart.received(), uart.received().contains("MCU+PAS+B02&"));
        assertEquals(2, device.bassValue);
        assertEquals(-4, device.trebleVlue);
    }

    @Test
    public void theEqScreenStepsTrebleUpFromTheLevelTheSpeakerReports() {
        device.project = "iEAST-01";
        uart.reply = "MCU+PAS+107&";
        connectUart();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragSpeakerEQ eq = new FragSpeakerEQ();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, eq).commitNow();
        View circles = eq.getView().findViewById(R.id.circle_seekbar_layout);
        await(() -> circles.getVisibility() == View.VISIBLE);

        long now = SystemClock.uptimeMillis();
        View treble = eq.getView().findViewById(R.id.circle_seekbar1);
        treble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, treble.getWidth() - 1f, 1f, 0));

        await(() -> uart.received().contains("MCU+PAS+108&MCU+PAS+EQG&"));
    }

    @Test
    public void theLightSwitchTurnsTheSpeakersLightOn() {
        connectUart();
        Intent page = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra(ContainerActivity.EXTRA_FRAGMENT_TAG, "iot_light_settings");
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, page).setup().get();
        Switch light = activity.findViewById(R.id.onOff);
        light.setPressed(true);
        light.performClick();

        await(() -> uart.received().contains("MCU+PAS+IOT1+ON&"));
    }

    private void connectUart() {
        WAApplication.instance.upnpDeviceManager.updateDlnaDevice(device);
        await(uart::connected);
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
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The speaker's UART pass-through port: accepts one connection and keeps what it reads. */
    static class Uart {
        private final ServerSocket server;
        private final StringBuffer received = new StringBuffer();
        private volatile Socket client;
        volatile String reply;

        Uart() throws Exception {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread reader = new Thread(() -> {
                try {
                    client = server.accept();
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[256];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        String data = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        received.append(data);
                        if (reply != null && data.contains("MCU+PAS+EQG&")) {
                            client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        int port() {
            return server.getLocalPort();
        }

        boolean connected() {
            return client != null;
        }

        String received() {
            return received.toString();
        }

        void close() throws Exception {
            server.close();
            if (client != null) {
                client.close();
            }
        }
    }
}
