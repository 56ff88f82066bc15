package com.galsaza.action.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.DeviceActions;
import com.galsaza.action.command.CommandBuilder;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware upgrades of a speaker. upgrade() sets the night window in which the speaker upgrades
 * itself silently; start() has it fetch and write its new firmware now, polling its download
 * status every two seconds and telling the listener each reading, until it is done, has failed
 * or has shown no change for five minutes. upgrading is set while an upgrade page runs.
 */
public class SilentUpgradeAction {
    public static boolean upgrading = false;

    private static final long POLL_MILLIS = 2000;
    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    /**
     * Sets the silent upgrade window, e.g. from "2:0" to "5:0"; the device takes it hex-encoded
     * as "start-end".
     */
    public static void upgrade(DeviceItem device, String start, String end, ResultCallback callback) {
        DeviceActions.setSilenceUpdateTime(device, toHex(start + "-" + end), callback);
    }

    public static void start(final DeviceItem device, final UpgradeListener listener) {
        listener.onPrepare();
        ApiCallbacks.forDevice(device).request(CommandBuilder.getMvRemoteUpdateStart(device), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!(result instanceof HttpResponse)) {
                    listener.onStartFailed();
                    return;
                }
                listener.onStart();
                new Poller(device, listener).poll();
            }

            @Override
            public void onFailure(Exception e) {
                listener.onStartFailed();
            }
        });
    }

    /** The status a getMvRomDownloadStatus answer tells, or null when it is no JSON object. */
    static UpgradeStatus parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            UpgradeStatus s = new UpgradeStatus();
            s.code = json.optInt("status", 0);
            s.percent = json.optInt("progress", 0);
            s.total = json.optLong("tsize", 0);
            // csize is the size of the check part (OtaStatus.checkSize), not of the file being
            // downloaded: the download runs over the whole total.
            s.weight = s.total;
            s.base = json.optLong("dsize", 0) - s.weight * s.percent / 100;
            if (s.base < 0) {
                s.base = 0;
            }
            s.written = json.optLong("wsize", 0);
            return s;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toHex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Polls one device's upgrade status until it ends. */
    private static class Poller {
        private final DeviceItem device;
        private final UpgradeListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long lastChange = System.currentTimeMillis();
        private int lastCode = -1;
        private int lastPercent = -1;

        Poller(DeviceItem device, UpgradeListener listener) {
            this.device = device;
            this.listener = listener;
        }

        void poll() {
            ApiCallbacks.forDevice(device).request(CommandBuilder.getMvRomDownloadStatus(device), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    UpgradeStatus status = result instanceof HttpResponse ? parse(((HttpResponse) result).body) : null;
                    if (status != null && handle(status)) {
                        return;
                    }
                    next();
                }

                @Override
                public void onFailure(Exception e) {
                    next();
                }
            });
        }

        /** Tells the listener; true when the upgrade has ended. */
        private boolean handle(UpgradeStatus status) {
            if (status.code != lastCode || status.percent != lastPercent) {
                lastCode = status.code;
                lastPercent = status.percent;
                lastChange = System.currentTimeMillis();
            }
            listener.onProgress(status, "");
            switch (status.code) {
                case 2:
                case 5:
                    listener.onUpdateFailed(status, "");
                    return true;
                case 6:
                    listener.onCompleted();
                    return true;
                default:
                    return false;
            }
        }

        private void next() {
            if (System.currentTimeMillis() - lastChange > TIMEOUT_MILLIS) {
                listener.onTimeout();
                return;
            }
            handler.postDelayed(this::poll, POLL_MILLIS);
        }
    }
}
