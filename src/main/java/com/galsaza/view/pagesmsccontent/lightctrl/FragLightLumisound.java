/*
 * Drives a networked light from a ring seek bar and a set of buttons. It sends brightness and off
 * commands through a SocketCommThread opened to the current device's IP and UART pass-through
 * port. A static map keyed by device uuid keeps each light's on flag and brightness, so values
 * return when the screen is reopened for the same device. Status messages from MenuSlideManager
 * with command CMD_LIGHT are mirrored onto the ring and label. All view updates are posted through
 * a Handler rather than applied directly.
 */
package com.galsaza.view.pagesmsccontent.lightctrl;

import android.content.Intent;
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

import java.util.HashMap;
import java.util.Observable;

public class FragLightLumisound extends FragLightControllerBase
{
    /**
     * Static, so entries outlive each fragment instance for the life of the process. Entries are
     * created only in initViews.
     */
    private static HashMap<String, LightState> deviceStates = new HashMap<String, LightState>();

    private Button onOffButton = null;
    private Button minButton = null;
    private Button maxButton = null;
    private Button musicButton = null;
    private ImageView bulbBackground = null;
    private ImageView bulbForeground = null;
    private MapCircleSeekBar ringSeekBar = null;
    private Button warmButton = null;
    private Button nightButton = null;
    private Button brightButton = null;

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; the posted
     * runnables update views on that thread.
     */
    private Handler handler = new Handler();
    /**
     * lastProgress and lastUpdateTime record the last value sent while dragging, and when it was
     * sent; they drive the 500 ms throttle and the duplicate check on release.
     */
    private int lastProgress = 0;
    private long lastUpdateTime = 0L;
    private long currentTime = 0L;

    private SocketCommThread socketThread = null;

    /**
     * Per-device state: brightness is the last seek-bar value, and on is the flag read by isOn and
     * written by setOn, applyProgress and the on/off button.
     */
    public class LightState
    {
        public boolean on;
        public int brightness;

        LightState(int brightness, boolean on)
        {
            this.brightness = brightness;
            this.on = on;
        }
    }

    @Override
    public void initViews()
    {
        TextView title = (TextView) rootView.findViewById(R.id.vtitle);
        if (title != null)
        {
            title.setText(SkinStrings.getString("devicelist_Light_Control").toUpperCase());
        }

        onOffButton 		= (Button) rootView.findViewById(R.id.vbulb_btn_onoff);
        minButton 			= (Button) rootView.findViewById(R.id.vbulb_btn_min);
        musicButton 		= (Button) rootView.findViewById(R.id.vbulb_btn_music);
        maxButton 			= (Button) rootView.findViewById(R.id.vbulb_btn_max);
        warmButton          = (Button) rootView.findViewById(R.id.vbtn_warm);
        nightButton         = (Button) rootView.findViewById(R.id.vbtn_night);
        brightButton        = (Button) rootView.findViewById(R.id.vbtn_bright);
        bulbBackground 		= (ImageView) rootView.findViewById(R.id.vbulb_bg);
        bulbForeground 		= (ImageView) rootView.findViewById(R.id.vbulb_bow);
        warmButton.setText(SkinStrings.getString("warm"));
        brightButton.setText(SkinStrings.getString("bright"));


        ringSeekBar 		= (MapCircleSeekBar) rootView.findViewById(R.id.vlightctrl_circle);
        ringSeekBar.setLineVisible(false);
        ringSeekBar.setBGRotate(false);

        // Resets the ring to 0 first, so it reads 0 when there is no current device.
        ringSeekBar.setProgressMapped(0);

        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null)
        {
            // A device seen for the first time starts at brightness 0 with on set to true; these
            // are the same defaults isOn and getProgress return when no state exists.
            LightState state = deviceStates.get(deviceItem.uuid);
            if (state == null)
            {
                state = new LightState(0, true);
                deviceStates.put(deviceItem.uuid, state);
            }
        }
        if (deviceItem != null)
        {
            // A new socket thread is started each time the views are built; onDestroy closes the
            // latest one.
            socketThread = new SocketCommThread(deviceItem.uuid, deviceItem.IP, deviceItem.devStatus.uart_pass_port);
            socketThread.start();

            // The lookup cannot miss here, because the entry was created just above for this same
            // uuid.
            int brightValue = deviceStates.get(deviceItem.uuid).brightness;
            ringSeekBar.setProgressMapped(brightValue);
            refreshProgressUi(brightValue);
        }
    }

    @Override
    public void setListeners()
    {
        super.setListeners();

        Button back = (Button) rootView.findViewById(R.id.vback);
        if (back != null)
        {
            back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Closes the host activity through AppManager, in which LightCtrlActivity
                    // registers itself in onCreate.
                    AppManager.getInstance().finishActivity(LightCtrlActivity.class);

                }
            });
        }

        onOffButton.setOnClickListener(clickListener);
        minButton.setOnClickListener(clickListener);
        musicButton.setOnClickListener(clickListener);
        maxButton.setOnClickListener(clickListener);
        warmButton.setOnClickListener(clickListener);
        nightButton.setOnClickListener(clickListener);
        brightButton.setOnClickListener(clickListener);

        // The label shows the brightness number. The "0" set here is replaced once the runnable
        // posted by refreshProgressUi in initViews runs.
        musicButton.setText("0");


        ringSeekBar.setOnSeekBarChangeListener(new MapCircleSeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(MapCircleSeekBar seekBar, int progress)
            {
                // On release, nothing is sent if the final value equals the last value sent during
                // the drag. Otherwise the release always sends, so the value skipped by the
                // throttle still reaches the device.
                if (lastProgress == progress)
                {
                    return;
                }
                if (socketThread != null)
                {
                    socketThread.setBrightness(progress);
                }
                setProgress(progress);
                applyProgress(progress);
            }

            @Override
            public void onProgressChanged(MapCircleSeekBar seekBar, int progress)
            {
                // Example: updates at 1000 ms and 1300 ms send only the first, because 300 is
                // under 500. An update at 1600 ms sends, and lastUpdateTime becomes 1600.
                currentTime = System.currentTimeMillis();
                Button button = musicButton;
                // send at most one update every 500 ms while dragging
                if (currentTime - lastUpdateTime < 500L)
                {
                    return;
                }


                if (socketThread != null)
                {
                    socketThread.setBrightness(progress);
                }
                setProgress(progress);
                applyProgress(progress);
                lastProgress = progress;
                lastUpdateTime = currentTime;

            }

            @Override
            public void onStartTrackingTouch(MapCircleSeekBar seekBar)
            {

            }

        });
    }

    @Override
    public void afterViewCreated()
    {
        super.afterViewCreated();
        applyDrawables();
    }


    /**
     * Each skin drawable is applied only if found; otherwise the view keeps the image from the
     * layout.
     */
    public void applyDrawables()
    {
        if(rootView == null)
        {
            return;
        }
        Drawable bulbBackgroundDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_bulb_bg");
        if(bulbBackgroundDrawable != null)
        {
            if(bulbBackground != null)
            {
                bulbBackground.setBackgroundDrawable(bulbBackgroundDrawable);
            }
        }

        Drawable bulbForegroundDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_bulb_fg");
        if(bulbForegroundDrawable != null)
        {
            bulbForeground.setBackgroundDrawable(bulbForegroundDrawable);
        }

        Drawable seekbarBackgroundDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_ring_bg");
        if(seekbarBackgroundDrawable != null)
        {
            ringSeekBar.setClockDrawable(seekbarBackgroundDrawable);
        }

        // Builds a two-state background for the on/off button from its normal and pressed skin
        // images.
        StateListDrawable onOffButtonStatesDrawable = SkinStateDrawables.getInstance(getActivity()).createStateListDrawable(getResources(), SkinTheme.getCurrentSkin(), "icon_lightctrl_btn_on", "icon_lightctrl_btn_on_pressed");
        if(onOffButtonStatesDrawable != null)
        {
            if(onOffButton != null)
            {
                onOffButton.setBackgroundDrawable(onOffButtonStatesDrawable);
            }
        }
    }
    /**
     * One listener is shared by all seven buttons, but only the night and on/off buttons have
     * branches here; taps on the others do nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View button)
        {

            if (button == null)
            {
                return;
            }

            if (button == nightButton)
            {
                if (getActivity() != null)
                {
                    // ask to expand the slide menu and navigate to the middle page
                    getActivity().sendBroadcast(new Intent("expand slide and navigate middle"));

                    // then close the light control activity
                    getActivity().finish();
                    // Called after finish so this activity's closing uses the given enter and exit
                    // animations.
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_down_out);
                }
            }

            if (button == onOffButton)
            {
                // Branches on the stored flag for the current device: one branch resends the
                // stored brightness, the other calls turnOff. Each flips the flag and swaps the
                // button between its normal and pressed image.
                if (isOn())
                {
                    int progress = getProgress();
                    if (socketThread != null)
                    {
                        socketThread.setBrightness(progress);
                    }
                    setOn(false);
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed");
                    if (onOffButton != null)
                    {
                        onOffButton.setBackgroundDrawable(drawable);
                    }
                } else
                {
                    if (socketThread != null)
                    {
                        socketThread.turnOff();
                    }
                    setOn(true);
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on");
                    if (onOffButton != null)
                    {
                        onOffButton.setBackgroundDrawable(drawable);
                    }
                }
            }


        }

    };


    /**
     * Posts a UI update that also writes the on flag from the value. Example: 35 sets the label to
     * "35", stores on as false and shows the pressed image, while 0 stores on as true and shows
     * the normal image.
     */
    private void applyProgress(final int progress)
    {
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (ringSeekBar != null)
                {
                    ringSeekBar.setProgressMapped(progress);
                }
                musicButton.setText("" + progress);
                if (progress > 0)
                {
                    setOn(false);
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed");
                    onOffButton.setBackgroundDrawable(drawable);
                } else
                {
                    setOn(true);
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on");
                    onOffButton.setBackgroundDrawable(drawable);
                }
            }
        });
    }

    /**
     * Returns true when there is no current device or no stored state, matching the default
     * LightState.
     */
    private boolean isOn()
    {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null)
        {
            LightState state = deviceStates.get(deviceItem.uuid);
            if (state == null)
            {
                return true;
            }
            return state.on;
        }
        return true;
    }

    /**
     * With no stored state for the device, the call is ignored rather than creating an entry;
     * setProgress does the same.
     */
    private void setOn(boolean on)
    {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null)
        {
            LightState state = deviceStates.get(deviceItem.uuid);
            if (state == null)
            {
                return;
            }
            state.on = on;
        }
    }

    private void setProgress(int progress)
    {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null)
        {
            LightState state = deviceStates.get(deviceItem.uuid);
            if (state == null)
            {
                return;
            }
            state.brightness = progress;
        }
    }

    private int getProgress()
    {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null)
        {
            LightState state = deviceStates.get(deviceItem.uuid);
            if (state == null)
            {
                return 0;
            }
            return state.brightness;
        }
        return 0;
    }

    /**
     * Unlike applyProgress, this reads the stored on flag to choose the button image and never
     * changes it; initViews uses it to restore a saved state.
     */
    private void refreshProgressUi(final int progress)
    {
        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (ringSeekBar != null)
                {
                    ringSeekBar.setProgressMapped(progress);
                }
                musicButton.setText("" + progress);
                if (isOn())
                {
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on");
                    onOffButton.setBackgroundDrawable(drawable);
                } else
                {
                    Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_lightctrl_btn_on_pressed");
                    onOffButton.setBackgroundDrawable(drawable);
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // The socket is closed before super.onDestroy, which then removes this fragment from
        // MenuSlideManager's observers.
        if (socketThread != null)
        {
            socketThread.close();
        }
        super.onDestroy();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.frag_lightctrl_lumisound;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        // Only CMD_LIGHT status messages are handled. Their progress goes through applyProgress,
        // so the view work is posted to the handler's thread whatever thread delivered the
        // notification.
        if (data != null && data instanceof MessageMenuObject)
        {
            MessageMenuObject menuObj = (MessageMenuObject) data;
            if (menuObj.getMessage() != null && menuObj.getMessage() instanceof MCUYZHCommandStatus)
            {
                MCUYZHCommandStatus callbackStatus = (MCUYZHCommandStatus) menuObj.getMessage();
                if (callbackStatus.cmdID == MCUYZHCommandIDEnum.CMD_LIGHT)
                {
                    applyProgress(callbackStatus.mseekBarProgress);
                }
            }
        }
    }
}
