package com.galsaza.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches, once a second for up to {@link #TIMEOUT_MS}, whether the phone has joined the network a
 * speaker was told to use (the speaker's ssidName) or the speaker is back on the network. The
 * listeners added are told the outcome once and then dropped.
 */
public class NetworkChecker {

    /** Told how a check ended. */
    public interface NetworkCheckListener {
        /** The phone is on the speaker's network, or the speaker is back. */
        void onConnected(DeviceItem device);

        /** The phone lost Wi-Fi. */
        void onDisconnected(DeviceItem device);

        /** The check ran out of time with the phone on another network. */
        void onStateChanged(DeviceItem device);
    }

    public static final long TIMEOUT_MS = 60_000;
    private static final long INTERVAL_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NetworkCheckListener> listeners = new ArrayList<>();
    private boolean running = false;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /** True when the phone is on the Wi-Fi network named ssid. */
    public static boolean isConnectedTo(Context context, String ssid) {
        return ssid != null && NetworkUtils2.isWifiConnected() && ssid.equals(NetworkUtils2.getCurrentSsid());
    }

    /** Starts (true) or stops (false) checking; a stopped check tells no one. */
    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void addListener(NetworkCheckListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Checks for the speaker until it is reached or the time is up. */
    public void startCheck(final DeviceItem device) {
        handler.removeCallbacksAndMessages(null);
        running = true;
        final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                boolean back = device != null && device.uuid != null
                        && UpnpDeviceManager.getInstance().findDeviceByUuid(device.uuid) != null;
                if (back || (device != null && isConnectedTo(context, device.ssidName))) {
                    finish(device, 0);
                } else if (!NetworkUtils2.isWifiConnected()) {
                    finish(device, 1);
                } else if (System.currentTimeMillis() >= deadline) {
                    finish(device, 2);
                } else {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        });
    }

    private void finish(DeviceItem device, int outcome) {
        running = false;
        List<NetworkCheckListener> told = new ArrayList<>(listeners);
        listeners.clear();
        for (NetworkCheckListener listener : told) {
            if (outcome == 0) {
                listener.onConnected(device);
            } else if (outcome == 1) {
                listener.onDisconnected(device);
            } else {
                listener.onStateChanged(device);
            }
        }
    }
}
