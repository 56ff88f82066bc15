/*
 * Checks each speaker's firmware with the update server on a background thread and posts each
 * parsed answer on the EventBus. A forced answer also queues its speaker under the answer's URL,
 * in a map shared by the worker thread and by callers of checkForcedUpgrade, guarded by
 * synchronizing on the map itself. checkForcedUpgrade later takes the oldest speaker queued under
 * a URL and hands it to RightFragObservable. It must therefore run after the forced event was
 * posted, once per forced answer.
 */
package com.galsaza.utils.upgrade;

import android.app.Activity;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the update server ({@link UpgradeServer}) about each speaker's firmware:
 * GET {base}firmware/check?project=P&amp;version=V answers {"code":0,"forced":true,"url":"..."},
 * which is posted on the EventBus as a {@link FirmwareUpgradeEvent}. A forced upgrade then has the
 * main screen open the forced upgrade page for the speaker it was about.
 */
public class FirmwareChecker {
    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, ArrayDeque<DeviceItem>> pendingDevices = new HashMap<>();

    public void check(Activity activity, List<DeviceItem> devices) {
        // The list is copied before the thread starts, so the loop does not see later changes to
        // the caller's list.
        final List<DeviceItem> copy = new ArrayList<>(devices);
        new Thread(() -> {
            for (DeviceItem device : copy) {
                // Speakers without a status are skipped because query reads project and firmware
                // from devStatus.
                if (device == null || device.devStatus == null) {
                    continue;
                }
                FirmwareUpgradeEvent event = query(device);
                if (event != null) {
                    if (event.forced) {
                        synchronized (pendingDevices) {
                            // Queues are keyed by firmware URL, so speakers that get the same
                            // forced URL wait in check order. For example, A then B gives A to the
                            // first checkForcedUpgrade call and B to the second.
                            ArrayDeque<DeviceItem> queue = pendingDevices.get(event.url);
                            if (queue == null) {
                                queue = new ArrayDeque<>();
                                pendingDevices.put(event.url, queue);
                            }
                            queue.add(device);
                        }
                    }
                    // The speaker is queued before the event is posted, so a subscriber reacting
                    // to a forced event finds it waiting. Answers that are not forced, including
                    // error codes, are posted too.
                    EventBus.getDefault().post(event);
                }
            }
        }, "firmware-check").start();
    }

    /** Has the main screen open the forced upgrade page for the speaker the forced answer was about. */
    public void checkForcedUpgrade(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        DeviceItem device;
        synchronized (pendingDevices) {
            ArrayDeque<DeviceItem> queue = pendingDevices.get(url);
            // An unknown URL or an emptied queue gives null, and the method returns without
            // notifying.
            device = queue == null ? null : queue.poll();
            // Empty queues are dropped, so the map holds only URLs with speakers still waiting.
            if (queue != null && queue.isEmpty()) {
                pendingDevices.remove(url);
            }
        }
        if (device == null) {
            return;
        }
        RightFragObservable.getInstance().notifyUpdateFirmware(device);
    }

    private FirmwareUpgradeEvent query(DeviceItem device) {
        // getBaseUrl always ends in "/", so this yields {base}firmware/check. If the base does not
        // parse, HttpUrl.parse returns null and this speaker is skipped.
        HttpUrl base = HttpUrl.parse(UpgradeServer.getBaseUrl() + "firmware/check");
        if (base == null) {
            return null;
        }
        HttpUrl url = base.newBuilder()
                .addQueryParameter("project", device.devStatus.project)
                .addQueryParameter("version", device.devStatus.firmware)
                .build();
        // This is a blocking call, so it runs only on the firmware-check thread. The
        // try-with-resources closes the response on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            FirmwareUpgradeEvent event = new FirmwareUpgradeEvent();
            // Missing fields fall back to code -1, not forced, and an empty URL. A body that is
            // not JSON yields null, just like a network failure.
            event.code = json.optInt("code", -1);
            event.forced = json.optBoolean("forced", false);
            event.url = json.optString("url", "");
            return event;
        } catch (IOException | org.json.JSONException e) {
            return null;
        }
    }
}
