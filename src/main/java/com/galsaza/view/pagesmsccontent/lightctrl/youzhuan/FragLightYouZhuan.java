/*
 * Drives a light controller screen for the current device: it opens a SocketCommThread to the
 * device, sends power, brightness and mode commands from the buttons and the circular seek bar,
 * and mirrors light statuses that reach update(). Per-device state lives in the static
 * deviceStates map keyed by uuid, so the level and power flag survive recreation of the fragment
 * and are shared by every instance. initViews must run before setListeners and before any command,
 * because it creates the socket thread and seeds the map entry that every state helper needs. View
 * changes made from level updates are posted through handler rather than applied directly.
 */
package com.galsaza.view.pagesmsccontent.lightctrl.youzhuan;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStateDrawables;
import com.zalsabex.SkinStrings;
import com.zalsabex.SkinTheme;
import com.views.view.seekbar.MapCircleSeekBar;
import com.galsaza.AudioCast.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.utils.mcu.lumisound.SocketCommThread;
import com.galsaza.utils.mcu.youzhuan.MCUYZHCommandIDEnum;
import com.galsaza.utils.mcu.youzhuan.MCUYZHCommandStatus;
import com.galsaza.view.pagesmsccontent.lightctrl.FragLightControllerBase;
import com.galsaza.view.pagesmsccontent.lightctrl.LightCtrlActivity;

import java.util.HashMap;
import java.util.Observable;

/**
 * 灯光控制页面
 */
public class FragLightYouZhuan extends FragLightControllerBase {

    /**
     * Per-device record: brightness is the last level shown or sent, and savedBrightness holds the
     * level across an off press followed by an on press. The on flag is cleared whenever
     * showProgress shows a positive level and set whenever it shows 0.
     */
    public class LightState {
        public int brightness;
        public int savedBrightness = 0;
        public boolean on;

        LightState(int val, boolean state) {
            brightness = val;
            on = state;
        }
    }

    private Button btnOnOff = null;
    private Button btnMin = null;
    private Button btnMax = null;
    private Button btnMusic = null;
    private Button btnWarm = null;
    private Button btnNight = null;
    private Button btnBright = null;

    private ImageView bulbBg = null;
    private ImageView bulbBow = null;

    private MapCircleSeekBar circleSeekBar = null;

    /**
     * Static, so it outlives the fragment. Entries are added only in initViews and never removed,
     * and each state helper below does nothing, or returns a default, when the current device has
     * no entry.
     */
    private static HashMap<String, LightState> deviceStates = new HashMap<String, LightState>();

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; showProgress and refreshBrightnessView route their view changes through it.
     */
    private Handler handler = new Handler();

    /**
     * lastProgress is the level last sent during a drag, and lastSeekTime and seekTime are the
     * timestamps that throttle those sends.
     */
    private int lastProgress = 0;
    private long lastSeekTime = 0;
    private long seekTime = 0;
    /**
     * Stays null until initViews finds a current device. Every sender checks it, so without a
     * device the dial moves only locally and the buttons do nothing.
     */
    private SocketCommThread socketThread = null;

    @Override
    public int getLayoutId() {
        return R.layout.frag_yz_lightctrl;
    }

    @Override
    public void initViews() {
        TextView lTitle = (TextView) rootView.findViewById(R.id.vtitle);
        if (lTitle != null) {
            lTitle.setText(SkinStrings.getString("devicelist_Light_Control").toUpperCase());
        }

        btnOnOff = (Button) rootView.findViewById(R.id.vbulb_btn_onoff);
        btnMin = (Button) rootView.findViewById(R.id.vbulb_btn_min);
        btnMusic = (Button) rootView.findViewById(R.id.vbulb_btn_music);
        btnMax = (Button) rootView.findViewById(R.id.vbulb_btn_max);

        btnWarm = (Button) rootView.findViewById(R.id.vbtn_warm);
        btnNight = (Button) rootView.findViewById(R.id.vbtn_night);
        btnBright = (Button) rootView.findViewById(R.id.vbtn_bright);

        bulbBg = (ImageView) rootView.findViewById(R.id.vbulb_bg);
        bulbBow = (ImageView) rootView.findViewById(R.id.vbulb_bow);

        btnWarm.setText(SkinStrings.getString("warm"));
        btnNight.setText(SkinStrings.getString("night"));
        btnBright.setText(SkinStrings.getString("bright"));

        circleSeekBar = (MapCircleSeekBar) rootView.findViewById(R.id.vlightctrl_circle);
        circleSeekBar.setLineVisible(false);
        circleSeekBar.setBGRotate(false);
        circleSeekBar.setProgressMapped(0);

        final DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {

            // Seeded only once per uuid, with level 0 and the flag set, so coming back to this
            // screen keeps the earlier values.
            if(deviceStates.get(dev.uuid) == null) {
                deviceStates.put(dev.uuid, new LightState(0, true));
            }

            // Opened with the device's uuid, IP and uart_pass_port, then started before
            // queryStatus is called. A CMD_LIGHT status that later reaches update() moves the dial
            // again.
            socketThread = new SocketCommThread(dev.uuid, dev.IP, dev.devStatus.uart_pass_port);

            socketThread.start();
            socketThread.queryStatus();

            // Shows the cached level at once, before any status arrives, so the dial starts where
            // it was last left for this device.
            int brightness = deviceStates.get(dev.uuid).brightness;

            circleSeekBar.setProgressMapped(brightness);

            refreshBrightnessView(brightness);
        }
    }

    @Override
    public void setListeners() {
        super.setListeners();
        Button btnBack = (Button) rootView.findViewById(R.id.vback);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppManager.getInstance().finishActivity(LightCtrlActivity.class);
                }
            });
        }
        btnOnOff.setOnClickListener(buttonClickListener);

        btnMin.setOnClickListener(buttonClickListener);
        btnMusic.setOnClickListener(buttonClickListener);
        btnMax.setOnClickListener(buttonClickListener);

        btnWarm.setOnClickListener(buttonClickListener);
        btnNight.setOnClickListener(buttonClickListener);
        btnBright.setOnClickListener(buttonClickListener);

        circleSeekBar.setOnSeekBarChangeListener(new MapCircleSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(MapCircleSeekBar seekBar, int progress) {

                // Skips a resend when the final level equals the one last sent while dragging. For
                // example, if the throttled drag last sent 40 and the finger lifts at 40, nothing
                // goes out, but lifting at 43 sends 43. lastProgress is not updated here, so the
                // end of the next drag is compared with its last throttled value.
                if (lastProgress == progress) {
                    return;
                }

                if (socketThread != null) {
                    socketThread.setBrightness(progress);
                }

                saveBrightness(progress);
                showProgress(progress);
            }

            @Override
            public void onProgressChanged(MapCircleSeekBar seekBar, int progress) {
                // Example with lastSeekTime still 0: changes at 1000 ms, 1300 ms and 1550 ms give
                // the first one sent, the second dropped (300 < 500) and the third sent (550 ≥
                // 500). A dropped final value is caught by onStopTrackingTouch.
                seekTime = System.currentTimeMillis();
                // send at most one command every 500 ms while dragging
                if ((seekTime - lastSeekTime) < 500) {
                    return;
                }

                if (socketThread != null) {
                    socketThread.setBrightness(progress);
                }
                saveBrightness(progress);

                showProgress(progress);

                // Both values are updated only when a command is actually sent, so the next 500 ms
                // window and the lift-off comparison both count from this send.
                lastProgress = progress;
                lastSeekTime = seekTime;
            }

            @Override
            public void onStartTrackingTouch(MapCircleSeekBar seekBar) {
            }
        });
    }

    /**
     * Shared by all seven buttons, and every press is ignored while socketThread is null. The
     * on/off button updates deviceStates, min and max only send a command, and the mode buttons
     * fall through to onButtonClick.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (socketThread == null) {
                return;
            }

            if (view == btnOnOff) {
                // Example: at brightness 60 a press sends turnOff, backs up 60 and stores 0; the
                // next press sends turnOn and restores 60. Both branches end in showProgress,
                // which sets the flag again from the resulting level, except when turnOn restores
                // a level of 0; then the flag stays cleared and only the button image changes.
                if (isPowerOn()) {
                    socketThread.turnOn();
                    restoreBrightness();
                    setPowerState(false);
                } else {
                    socketThread.turnOff();
                    backupBrightness();
                    setPowerState(true);
                    saveBrightness(0);
                }

                if (getBrightness() > 0 || isPowerOn()) {
                    showProgress(getBrightness());
                } else {
                    btnOnOff.setBackgroundDrawable(SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed"));
                }

            } else if (view == btnMin) {
                // Nothing is saved locally here. The dial and deviceStates change only if a
                // CMD_LIGHT status later reaches update().
                socketThread.setMinBrightness();
            } else if (view == btnMax) {
                socketThread.setMaxBrightness();
            } else {
                onButtonClick(view);
            }
        }
    };

    /**
     * Maps each mode button to a fixed code string that is passed unchanged to setLightMode. Any
     * other view, or a null socketThread, sends nothing.
     */
    private void onButtonClick(View view) {
        if (socketThread == null) {
            return;
        }

        if (view == btnWarm) {
            socketThread.setLightMode("000");
        } else if (view == btnNight) {
            socketThread.setLightMode("001");
        } else if (view == btnBright) {
            socketThread.setLightMode("002");
        }

    }


    @Override
    public void afterViewCreated() {
        super.afterViewCreated();

        applySkinDrawables();
    }

    /**
     * Replaces layout images with skin drawables. Each one is applied only when the skin returns
     * it, otherwise the layout's image stays. It returns early if the views have not been
     * inflated.
     */
    public void applySkinDrawables() {
        if (rootView == null) {
            return;
        }

        Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_bulb_bg");
        if(drawable != null && bulbBg != null) {
            bulbBg.setBackgroundDrawable(drawable);
        }

        drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_bulb_fg");
        if(drawable != null) {
            bulbBow.setBackgroundDrawable(drawable);
        }

        drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_ring_bg");
        if(drawable != null) {
            circleSeekBar.setClockDrawable(drawable);
        }

        // The on/off button gets a normal/pressed state list. showProgress and
        // refreshBrightnessView later set a single drawable on the same button, which replaces
        // this list.
        StateListDrawable stateListDrawableBtn = SkinStateDrawables.getInstance(getActivity()).createStateListDrawable(getResources(), SkinTheme.getCurrentSkin(), "icon_lightctrl_btn_on", "icon_lightctrl_btn_on_pressed");
        if(stateListDrawableBtn != null && btnOnOff != null) {
            btnOnOff.setBackgroundDrawable(stateListDrawableBtn);
        }
    }

    /**
     * Posts the dial update so it runs on the handler's thread. The level also drives the power
     * flag and the button image: 25 clears the flag and shows the pressed image, while 0 sets the
     * flag and shows the normal image. The flag changes only when the runnable runs, which is
     * after any code that follows the call.
     */
    private void showProgress(final int progress) {
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (circleSeekBar != null) {
                    circleSeekBar.setProgressMapped(progress);
                }

                if (progress > 0) {
                    setPowerState(false);
                    Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed");
                    btnOnOff.setBackgroundDrawable(drawable);
                } else {
                    setPowerState(true);
                    Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on");
                    btnOnOff.setBackgroundDrawable(drawable);
                }
            }
        });
    }

    /**
     * Returns true when there is no current device or no entry, so the on/off button then takes
     * the turnOn branch.
     */
    private boolean isPowerOn() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return true;
            }

            return deviceStates.get(dev.uuid).on;
        }

        return true;
    }

    /**
     * Like the other state helpers, it silently does nothing when there is no current device or no
     * entry for it.
     */
    private void setPowerState(boolean on) {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return;
            }

            deviceStates.get(dev.uuid).on = on;
        }
    }

    private void saveBrightness(int brightness) {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return;
            }

            deviceStates.get(dev.uuid).brightness = brightness;
        }
    }

    /**
     * Copies the level into savedBrightness before the off branch zeroes it, so that
     * restoreBrightness on the next press can bring it back.
     */
    private void backupBrightness() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return;
            }

            deviceStates.get(dev.uuid).savedBrightness = deviceStates.get(dev.uuid).brightness;
        }
    }

    private void restoreBrightness() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return;
            }

            deviceStates.get(dev.uuid).brightness = deviceStates.get(dev.uuid).savedBrightness;
        }
    }

    /**
     * Returns 0 both for a missing device or entry and for a stored level of 0, so callers cannot
     * tell these cases apart.
     */
    private int getBrightness() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            if(deviceStates.get(dev.uuid) == null) {
                return 0;
            }

            return deviceStates.get(dev.uuid).brightness;
        }

        return 0;
    }

    /**
     * Called only from initViews. Besides setting the dial, it writes the level as text on
     * btnMusic and chooses the button image from the flag alone: a set flag gives the normal image
     * and a cleared one gives the pressed image, matching showProgress. A fresh entry (0, flag
     * set) therefore shows the normal image.
     */
    private void refreshBrightnessView(final int brightness) {
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (circleSeekBar != null) {
                    circleSeekBar.setProgressMapped(brightness);
                }

                btnMusic.setText("" + brightness);

                if (isPowerOn()) {
                    Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on");
                    btnOnOff.setBackgroundDrawable(drawable);
                } else {
                    Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed");
                    btnOnOff.setBackgroundDrawable(drawable);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the socket thread before the base teardown; initViews creates a new one each time
        // the view is built.
        if(socketThread != null) {
            socketThread.close();
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only CMD_LIGHT statuses wrapped in a MessageMenuObject are handled; anything else goes
        // only to the base class. The reported level is stored right away, while the dial and
        // power flag change only when the posted runnable runs.
        if ((data != null) && (data instanceof MessageMenuObject)) {
            MessageMenuObject obj = (MessageMenuObject) data;
            if ((obj.getMessage() != null) && ((obj.getMessage() instanceof MCUYZHCommandStatus)) ) {

                MCUYZHCommandStatus status = (MCUYZHCommandStatus) obj.getMessage();
                if(status.cmdID == MCUYZHCommandIDEnum.CMD_LIGHT) {
                    showProgress(status.mseekBarProgress);
                    saveBrightness(status.mseekBarProgress);
                }
            }
        }
    }

}
