/*
 * Polls the device list once a second on the main thread until a device with the UUID from setUuid
 * appears, which ends setup, or WAIT_SECONDS checks pass without one, which shows the failure
 * step. onResume resets the count and starts polling and onPause cancels it. setIp must come
 * before the view is created and setUuid before the checks run, or the address line and the match
 * use the empty defaults.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Status of a fabriq speaker that reported joining the network: shows its address and waits,
 * up to 60 s, until the speaker with that UUID is on the network; then the main screen opens,
 * else the failure step.
 */
public class FragFabriqEasyLinkDeviceStatus extends FragEasyLinkBackBase {

    private static final int WAIT_SECONDS = 60;

    private View rootView;
    private String ip = "";
    private String uuid = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int ticks;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Ticks start at 0, so the first run counts 1 and the 60th run, about 60 s after
            // resume, is the last one before failure.
            ticks++;
            for (DeviceItem item : UpnpDeviceManager.getInstance().getDeviceList()) {
                if (item != null && TextUtils.equals(item.uuid, uuid)) {
                    finishSetup();
                    // Returning here skips the repost, so no later check runs after setup ends.
                    return;
                }
            }
            if (ticks >= WAIT_SECONDS) {
                showStep(LinkDeviceAddActivity.STEPLINK.LINK_FAILED);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Connected", "adddevice_Waiting_for_the_speaker");
        TextView hint = rootView.findViewById(R.id.vsetup_hint);
        hint.append("\n" + ip);
        showStepProgress(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting gives a full wait after each return to the page, since onPause removed any
        // pending check.
        ticks = 0;
        handler.postDelayed(check, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(check);
    }
}
