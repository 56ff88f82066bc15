/*
 * Shows a connecting screen during direct setup and waits on a background thread for the selected
 * device to reach the network. onCreateView binds views, which also starts the loading animation
 * and the polling thread, and then picks the hint image by product variant. The thread disconnects
 * all devices and then polls about every 2.5 seconds. Each pass looks the device up by uuid, reads
 * its netstat and requests fresh properties, whose callback replaces the stored status. The thread
 * posts the success or failure step through the main-thread handler, and onDestroyView stops it.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.FragEasyLinkBackBase;

public class FragFabriqDirectResearch extends FragDirectLinkBase {
    private Activity activity;
    private View rootView = null;
    private ImageView loadingImage;
    private ImageView hintImage;
    private TextView hintText1;
    private TextView hintText2;

    Resources resources = WAApplication.instance.getResources();

    /**
     * Bound to the main looper, so Runnables posted from the polling thread run on the UI thread,
     * where showStep and view work must happen. handleMessage adds nothing, because the shown code
     * only posts Runnables.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and then kept, but every call still rebinds the views and
        // restarts the animation and polling, because onDestroyView has cleared the thread field.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_fabriq_direct_connecting, null);
        }
        activity = getActivity();
        bindViews();
        setHintImage();
        initContent();

        return rootView;
    }

    public void bindViews()
    {
        loadingImage = (ImageView)rootView.findViewById(R.id.vimg1);
        hintImage = (ImageView)rootView.findViewById(R.id.vimg2);
        hintText1 = (TextView)rootView.findViewById(R.id.txt_hint1);
        hintText2 = (TextView)rootView.findViewById(R.id.txt_hint2);
        // Must come after loadingImage is found, because startAnimation reads its drawable. It
        // also launches the polling thread, so binding views has that side effect.
        startAnimation();
    }

    public void setHintImage()
    {
        Drawable img = null;
        // Only variants 1 and 2 have an image. Any other value passes null, which clears the hint
        // image.
        if(FragEasyLinkBackBase.productVariant == 1)
        {
            img = SkinStrings.getDrawable(WAApplication.instance, 0, "deviceaddflow_connectprocess_fabriq_005");
        }
        else if(FragEasyLinkBackBase.productVariant == 2)
        {
            img = SkinStrings.getDrawable(WAApplication.instance, 0, "deviceaddflow_connectprocess_fabriq_005_1");
        }
        hintImage.setImageDrawable(img);
    }

    public void initContent() {
        initHook();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void startAnimation() {
        // The polling thread reads this device's uuid, so with no selection neither the animation
        // nor the thread starts.
        connectedDevice = WAApplication.instance.selectedDevice;
        if (connectedDevice == null) {
            return;
        }

        // The cast requires the layout to give this image an AnimationDrawable. setOneShot(false)
        // makes it loop rather than stop after one cycle.
        AnimationDrawable anim = (AnimationDrawable) loadingImage.getDrawable();
        if (anim != null) {
            anim.setOneShot(false);
            anim.start();
        }
        startStatusThread();
    }

    private void startStatusThread() {
        // onDestroyView stops the thread and clears the field, so a recreated view starts a new
        // one.
        if (wifiStatusThread == null) {
            wifiStatusThread = new WifiStatusThread();
            wifiStatusThread.start();
        }
    }

    WifiStatusThread wifiStatusThread = null;

    /**
     * Polls the selected device until it reports an internet connection (netstat 2)
     * or 60 seconds have passed.
     */
    class WifiStatusThread extends Thread {
        /**
         * volatile because onDestroyView writes it on the UI thread while the polling thread reads
         * it. It is checked only at the top of each pass, so a stop takes effect after the current
         * sleep and pass.
         */
        private volatile boolean running = true;

        public void setRunning(boolean status) {
            running = status;
        }

        public void run() {
            // Runs once before polling, so the first poll comes about 5 s after start: 2.5 s here
            // plus 2.5 s at the top of the loop.
            WAApplication.disconnectAllDevices();
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // -1 means no poll has happened yet. It is set on the first pass, so the 60 000 ms
            // limit counts from the first poll. Example: the thread starts at 0 and first polls
            // near 5 s, so failure shows no earlier than about 65 s.
            long tThisStart = -1;
            while (running) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(tThisStart > 0 && System.currentTimeMillis() - tThisStart > 60000)
                {
                    // Checked before posting so that no step is queued for a detached fragment.
                    // The Runnable checks again, because the fragment can detach before it runs.
                    if (getActivity() == null) {
                        return;
                    }
                    LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread---    timeout 60s");
                    LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- finished");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
                        }
                    });
                    return;
                }

                // The SSID only goes into the log line below and does not affect the outcome.
                String connectedSSID = NetworkUtils2.getInstance().getSSID();
                connectedSSID = WAApplication.stripQuotes(connectedSSID);

                if(tThisStart < 0)
                {
                    tThisStart = System.currentTimeMillis();
                }
                LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- connected to wifi: " + connectedSSID + "  pass " + (System.currentTimeMillis()-tThisStart) + "ms");


                // A null result means the device has not appeared on the network yet, so the loop
                // waits for the next pass.
                DeviceItem device = UpnpDeviceManager.getInstance().findDeviceByUuid(connectedDevice.uuid);
                if (device != null) {
                    // This is the status that the previous pass's property callback stored, so a
                    // change is seen one pass after the device reports it.
                    int netstat = device.devStatus.netstat;
                    LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- netstat: " + netstat + " ip: " + device.IP);


                    if (netstat == 2) {
                        LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- device online success: " + device.ssidName + " netstat: " + netstat +"   ip:" + device.IP);
                        WAApplication.instance.selectedDevice = device;
                        Activity act = getActivity();
                        if (act != null) {
                            ((LinkDeviceAddActivity) act).setCurrentDevice(device);
                        }
                        // Ends the loop at its next check. The property request below is still
                        // sent once on this pass.
                        running = false;
                        notifyConnectSuccess();
                    }else
                    {
                        LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- device online success: " + device.ssidName + " has not connected to internet");
                    }



                    // Asynchronous: the result arrives after this pass ends and replaces
                    // device.devStatus, which the next pass reads. Failures are only logged, and
                    // polling continues until success or timeout.
                    DeviceActions.getDeviceProperty(device, new DeviceActions.PropertyCallback() {
                        @Override
                        public void onSuccess(String name, DeviceProperty property) {
                            if (property != null) {
                                int netstat = property.netstat;
                                LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- requestDeviceProperty onSuccess netstat:" + netstat);
                            }
                            // Assigned only when property is present.
                            if (property != null) {
                                device.devStatus = property;
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (error != null) {
                                LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- requestDeviceProperty onFailed: " + error.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- device not online, go on...");
                }
            }
            LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch  WifiStatusThread--- finished");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogHelper.logger.log("DIRECT-LINK", " FragFabriqDirectResearch onDestroyView");

        if (wifiStatusThread != null) {
            wifiStatusThread.setRunning(false);
            wifiStatusThread = null;
        }
    }

    DeviceItem connectedDevice = null;



    /**
     * Runs on the UI thread. The static isWifiConfigured flag is set just before the success step
     * is shown, and neither happens if the activity is gone or is not a LinkDeviceAddActivity.
     */
    private void notifyConnectSuccess() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity() instanceof LinkDeviceAddActivity) {
                    LinkDeviceAddActivity.isWifiConfigured = true;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_SUCCESS);
                }
            }
        });
    }

    private void initHook()
    {
    }
}
