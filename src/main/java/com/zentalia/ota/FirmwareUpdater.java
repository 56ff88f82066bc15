/*
 * Runs an over-the-air firmware update for one device and reports its progress to an OtaListener.
 * startUpdate sends the start command and then, whether that succeeds or not, starts a chain of
 * status polls that repeats every five seconds on the main looper. Each reply is parsed into an
 * OtaStatus and passed through handleStatus and then updateProgress. These methods share
 * lastStatus, lastPolledStatus, lastChangeTime and timeoutMillis to compute percentages, remaining
 * time and stall timeouts. The chain ends when finishUpdate or failUpdate sets stopped.
 * finishUpdate finds the device again by MAC and may compare its reported firmware and MCU
 * versions with the targets read in the constructor.
 */
package com.zentalia.ota;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zentalia.ota.config.FirmwareConfig;
import com.zentalia.ota.config.OtaStatus;
import com.zentalia.ota.presenter.OtaListener;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.IotResponses.HttpResponse;
import config.AppConfig;

public class FirmwareUpdater {
    /**
     * Delay between a finished poll and the next one, used on both the success and failure paths.
     */
    private final int pollIntervalMillis = 5000;
    /**
     * Starts as code 0 (no op) with progress 0, so a first poll that fails re-dispatches no "not
     * in OTA".
     */
    private OtaStatus lastStatus = new OtaStatus(0, 0);
    /**
     * Shares its starting object with lastStatus (progress 0), so a first download status with
     * progress 0 does not move lastChangeTime.
     */
    private OtaStatus lastPolledStatus = lastStatus;
    /**
     * Stays at Integer.MAX_VALUE until a status 1, 3 or 6 sets it, so no timeout can end the
     * update before then, and updateProgress percentages are close to 0.
     */
    private long timeoutMillis = Integer.MAX_VALUE;
    /**
     * Reset at start, on every change of status code, on download progress changes and when reboot
     * follows update; every elapsed-time and timeout check in handleStatus measures from it.
     */
    private long lastChangeTime = System.currentTimeMillis();
    /**
     * Set by finishUpdate and failUpdate, and read only when a scheduled poll runs, so a request
     * already in flight can still deliver one more status.
     */
    private boolean stopped = false;
    private DeviceItem device;
    private OtaListener listener;
    private Handler handler;
    /**
     * An empty target, meaning none was reported or it was "0", skips that version check in
     * finishUpdate.
     */
    private String targetFwVersion = "";
    private String targetMcuVersion = "";
    /**
     * Two minutes, returned by getTimeout for the download phase when dev_state is non-empty.
     */
    private long defaultTimeoutMillis = 2 * 60 * 1000;
    private String statusText = "";
    /**
     * Reset when polling starts; used to extrapolate the total download time from the reported
     * percentage.
     */
    private long startTime = System.currentTimeMillis();
    private long baseDurationMillis = 0;
    private long rebootDurationMillis = 0;

    /**
     * The handler runs the delayed polls on the main looper. If devStatus is null, the constructor
     * returns early, leaving both targets empty and both durations at 0.
     */
    public FirmwareUpdater(DeviceItem deviceItem, FirmwareConfig fwConfig, OtaListener listener) {
        this.device = deviceItem;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        if (device.devStatus == null) {
            return;
        }
        targetFwVersion = device.devStatus.NewVer;
        if (TextUtils.isEmpty(targetFwVersion) || "0".equals(targetFwVersion))
            targetFwVersion = "";
        targetMcuVersion = device.devStatus.mcu_ver_new;
        if (TextUtils.isEmpty(targetMcuVersion) || "0".equals(targetMcuVersion))
            targetMcuVersion = "";

        long time = 0;
        long rebootTime = 0;
        // Adds the firmware write and reboot times unless there is no firmware target and
        // dev_state is non-empty. For example, with dev_state "x", firmware target "1.2" and no
        // MCU target, only the firmware times are added. With an empty dev_state, both pairs are
        // always added.
        if (!(TextUtils.isEmpty(targetFwVersion) && !TextUtils.isEmpty(device.devStatus.dev_state))) {
            time += fwConfig.fwWriteTime;
            rebootTime += fwConfig.fwRebootTime;
        }
        if (!(TextUtils.isEmpty(targetMcuVersion) && !TextUtils.isEmpty(device.devStatus.dev_state))) {
            time += fwConfig.mcuWriteTime;
            rebootTime += fwConfig.mcuRebootTime;
        }
        // If no write time was added or configured, the update estimate falls back to two minutes.
        if (time > 0) {
            baseDurationMillis = time;
        } else {
            baseDurationMillis = 2 * 60 * 1000;
        }
        // The configured reboot times only choose between two fixed values: 140000 ms if their sum
        // is positive, otherwise 120000 ms.
        if (rebootTime > 0) {
            rebootDurationMillis = 2 * 70 * 1000;
        } else {
            rebootDurationMillis = 2 * 60 * 1000;
        }

    }

    /**
     * Both callbacks reset lastChangeTime and startTime and then begin polling, so each call
     * starts its own poll chain whatever the device answers.
     */
    public void startUpdate() {
        if (null == device) {
            return;
        }
        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "firmwareStartUpdate targetFWVersion: " + targetFwVersion + "  targetMCUVersion: " + targetMcuVersion);
        ApiCallbacks
                .forDevice(device)
                .request(CommandBuilder.getMvRemoteUpdateStart(device), new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // A reply that is not an HttpResponse goes through onFailure, which still
                        // starts polling, so exactly one chain begins per reply.
                        if (data != null && data instanceof HttpResponse) {
                            HttpResponse response = (HttpResponse) data;
                            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getMvRemoteUpdateStart onSuccess " + response.body);
                            lastChangeTime = System.currentTimeMillis();
                            startTime = System.currentTimeMillis();
                            pollDownloadStatus();
                        } else {
                            onFailure(new Exception("err"));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getMvRemoteUpdateStart onFailure " + error.getLocalizedMessage());
                        lastChangeTime = System.currentTimeMillis();
                        startTime = System.currentTimeMillis();
                        pollDownloadStatus();
                    }
                });
    }

    /**
     * Ten minutes when dev_state is empty, otherwise the two-minute default; used only for the
     * download phase.
     */
    private long getTimeout() {
        if (device != null && device.devStatus != null && TextUtils.isEmpty(device.devStatus.dev_state)) {
            return 10 * 60 * 1000;
        } else {
            return defaultTimeoutMillis;
        }
    }

    /**
     * handleStatus runs first because it sets timeoutMillis and the remaining time on the status,
     * and updateProgress reads the one and forwards the other. updateProgress still runs even if
     * handleStatus has just finished or failed the update.
     */
    private void dispatchStatus(OtaStatus status) {
        if (null == status) {
            return;
        }
        handleStatus(status);
        updateProgress(status);
    }

    // Status codes: 1 download, 3 update, 6 reboot
    private void updateProgress(OtaStatus status) {
        if (null == status) {
            return;
        }
        // Elapsed share of the current timeout. For example, 30 s since lastChangeTime against a
        // 120 s timeout gives 25, and the result is capped at 100.
        int percent = (int) (((System.currentTimeMillis() - lastChangeTime) + 0.0f) / timeoutMillis * 100);
        if (percent > 100) {
            percent = 100;
        }
        if (status.getStatus() == 0) {
            return;
        } else if (status.getStatus() == 1) {
            status.setUpdatePercent(0);
            status.setRebootPercent(0);
            status.setDownloadPercent(status.getProgress());
            // A download status is forwarded only if its progress is not below that of lastStatus,
            // which is the first status seen in the current phase. Codes 2, 5, 8 and 9 are never
            // forwarded here.
            if (lastStatus != null && status.getProgress() >= lastStatus.getProgress()) {
                if (listener != null) {
                    listener.onStatus(status);
                }
            }
        } else if (status.getStatus() == 3) {
            status.setDownloadPercent(100);
            status.setUpdatePercent(percent);
            status.setRebootPercent(0);
            if (listener != null) {
                listener.onStatus(status);
            }

        } else if (status.getStatus() == 6) {
            status.setDownloadPercent(100);
            status.setUpdatePercent(100);
            status.setRebootPercent(percent);
            if (listener != null) {
                listener.onStatus(status);
            }
        }

    }

    // Status codes: 1 download, 3 update, 6 reboot, 2/5 failed, 8 not in OTA, 9 retry failed
    private void handleStatus(OtaStatus status) {
        if (null == status) {
            return;
        }
        // Covers every code, including 0, so a phase that shows no change for longer than
        // timeoutMillis is ended through finishUpdate. Code 8 is the only code that finishUpdate
        // can report as success.
        long elapsed = System.currentTimeMillis() - lastChangeTime;
        // finishUpdate stops polling and reports; the status below is then not handled in this
        // same call, so finishUpdate runs only once here.
        if (elapsed > timeoutMillis) {
            finishUpdate(status);
            return;
        }

        if (status.getStatus() == 0) {
            return;
        } else if (status.getStatus() == 1) {
            timeoutMillis = getTimeout();
            // lastChangeTime moves only when progress differs from the previous download status,
            // so the timeout measures how long the download has stalled.
            if (status.getProgress() != lastPolledStatus.getProgress()) {
                lastChangeTime = System.currentTimeMillis();
            }
            lastPolledStatus = status;
            // Extrapolates the full download from elapsed time. For example, 60 s at 25% gives
            // downloadTime 240000. With base and reboot at 120000 each, the total is 480000 and
            // the remaining time is 420000.
            if (status.getProgress() > 0) {
                long past = System.currentTimeMillis() - startTime;
                float downloadTime = ((float) 100 / (float) status.getProgress()) * (float) past;
                long totalTime = (long) (baseDurationMillis + downloadTime + rebootDurationMillis);
                long remainTime = totalTime - past;
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA past" + past + "  has downloaded " + status.getProgress() + "  download time " + downloadTime
                        + "  total time " + totalTime + "   remain time " + remainTime
                );
                status.setRemainTime(remainTime);
            }

        } else if (status.getStatus() == 3) {
            // Counts down base plus reboot time from lastChangeTime. pollDownloadStatus resets
            // lastChangeTime only after dispatch, so the first update poll still measures from the
            // last download change.
            timeoutMillis = baseDurationMillis + rebootDurationMillis;
            long past = System.currentTimeMillis() - lastChangeTime;
            long totalTime = baseDurationMillis + rebootDurationMillis;
            long remainTime = totalTime - past;
            status.setRemainTime(remainTime);
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA past" + past + "  total time" + totalTime + "   remain time" + remainTime);

        } else if (status.getStatus() == 6) {
            // lastStatus is still 3 on the first reboot poll because it is updated after dispatch,
            // so the reboot countdown restarts at that moment.
            timeoutMillis = rebootDurationMillis;
            if (lastStatus.getStatus() == 3) {
                lastChangeTime = System.currentTimeMillis();
            }
            long past = System.currentTimeMillis() - lastChangeTime;
            long totalTime = rebootDurationMillis;
            long remainTime = totalTime - past;
            status.setRemainTime(remainTime);

            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA past" + past + "  total time" + totalTime + "   remain time" + remainTime);
        } else if (status.getStatus() == 2 || status.getStatus() == 5) {
            // Codes 2 and 5 end the update through failUpdate without any timeout or version
            // check.
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA otaFailed 5555");
            failUpdate(status);
        } else if (status.getStatus() == 8) {
            // If the device cannot be found by MAC, polling continues, so later code-8 polls retry
            // until it appears or the timeout sends finishUpdate into its not-found failure.
            DeviceItem device = this.device.devStatus == null ? null : UpnpDeviceManager.getInstance().findDeviceByMac(this.device.devStatus.mac);
            if (device == null) {
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA MV_UP_STATUS_NOT_IN_OTA  getDeviceItemByMac device = null");
                return;
            }
            finishUpdate(status);
        } else if (status.getStatus() == 9) {
            // Code 9 also ends the update through failUpdate.
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA firmware retry failed otaFailed");
            failUpdate(status);
        }
    }

    private void pollDownloadStatus() {
        // Uses the V2 endpoint when the AppConfig flag is set or the device reports bHasgc4aVer,
        // and the original endpoint otherwise.
        String url = ApiCallbacks.getBaseUrl(device) + "getMvRomDownloadStatus";
        if (AppConfig.useRomDownloadV2Status) {
            url = ApiCallbacks.getBaseUrl(device) + "getMvRomDownloadV2Status";
        } else if (device.devStatus != null && device.devStatus.bHasgc4aVer){
            url = ApiCallbacks.getBaseUrl(device) + "getMvRomDownloadV2Status";
        }
        ApiCallbacks.forDevice(device).request(
                url,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (data != null && data instanceof HttpResponse) {
                            HttpResponse response = (HttpResponse) data;
                            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getDeviceUpdateStatus onSuccess " + response.body);
                            // A reply that fails to parse gives null, which dispatchStatus
                            // ignores, and polling still continues.
                            OtaStatus otaStatus = OtaStatus.parse(response.body);
                            dispatchStatus(otaStatus);
                            // Scheduled before lastStatus is updated. Because the runnable checks
                            // stopped when it runs, a finish or failure triggered by this dispatch
                            // cancels it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!stopped) {
                                        pollDownloadStatus();
                                    }
                                }
                            }, pollIntervalMillis);
                            // lastStatus changes only when the status code changes, so it holds
                            // the first status seen in the current phase rather than the previous
                            // poll. The next poll is already scheduled before this point. A reply
                            // that does not parse leaves it as it was.
                            if (otaStatus == null) {
                                return;
                            }
                            if (lastStatus != null) {
                                if (otaStatus.getStatus() == lastStatus.getStatus()) {
                                    return;
                                }
                            }
                            lastStatus = otaStatus;
                            // A new phase restarts the elapsed-time measurement used for the
                            // timeout and for the update and reboot countdowns.
                            lastChangeTime = System.currentTimeMillis();
                        } else {
                            onFailure(new Exception("err"));
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "getMvRomDownloadV2Status onFailure " + error.getLocalizedMessage());
                        // Re-sends the last known status so the timeout keeps advancing while the
                        // device does not answer, for example during a reboot. This is the same
                        // lastStatus object, so its percentages are recomputed.
                        dispatchStatus(lastStatus);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!stopped) {
                                    pollDownloadStatus();
                                }
                            }
                        }, pollIntervalMillis);
                    }
                }
        );
    }

    /**
     * Set only on the success path, just before onComplete, and checked only inside the property
     * callback.
     */
    boolean finished = false;

    private void finishUpdate(final OtaStatus status) {
        // Set first so the next scheduled poll does nothing, even on the early return below where
        // the listener is never called.
        stopped = true;

        if (device == null || device.devStatus == null || TextUtils.isEmpty(device.devStatus.mac)) {
            return;
        }
        // The device is looked up again by MAC. If it is not found, the update is reported as
        // failed with the given status.
        final DeviceItem found = UpnpDeviceManager.getInstance().findDeviceByMac(device.devStatus.mac);
        if (found == null) {
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "otaFailed 000");
            if (listener != null) {
                listener.onFailure(status);
            }
            return;
        }
        // Any code other than 8 means finishUpdate was reached through the timeout, which counts
        // as failure.
        if (status.getStatus() != 8) {
            LogHelper.AppLogger.log("FIRMWARE-UPDATE", "otaFailed 1111");
            if (listener != null) {
                listener.onFailure(status);
            }
            return;
        }
        // With an empty dev_state, onComplete receives the found device without any version
        // comparison.
        if (TextUtils.isEmpty(device.devStatus.dev_state)) {

            if (status.getStatus() == 8) {
                if (listener != null) {
                    listener.onComplete(found);
                }
            } else {
                LogHelper.AppLogger.log("FIRMWARE-UPDATE", "otaFailed 6666");
                if (listener != null) {
                    listener.onComplete(found);
                }
            }

        } else {
            // Otherwise the device's current properties are fetched so that its reported versions
            // can be checked against the targets.
            DeviceActions.getDeviceProperty(found, new DeviceActions.PropertyCallback() {
                @Override
                public void onSuccess(String uuid, DeviceProperty deviceProperty) {
                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "request device property success");
                    if (deviceProperty == null) {
                        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "otaFailed 2222");
                        if (listener != null) {
                            listener.onFailure(status);
                        }
                        return;
                    }
                    // The fetched properties replace the found device's devStatus before it is
                    // passed to onComplete.
                    found.devStatus = deviceProperty;
                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA lastStatus = " + lastStatus.getStatus() + ", otaStatus = " + status.getStatus());

                    // Guards against a second onComplete should finishUpdate run more than once.
                    if (finished) return;

                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA firmwareUpdateFinish targetFWVersion: " + targetFwVersion + " fimrware: " + deviceProperty.firmware + "  targetMCUVersion: " + targetMcuVersion + "  mcu_ver: " + deviceProperty.mcu_ver);
                    // Fails if a firmware target exists and differs from the reported firmware. An
                    // empty target passes this check.
                    if (!TextUtils.isEmpty(targetFwVersion) && !targetFwVersion.equals(deviceProperty.firmware)) {
                        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA otaFailed 3333");
                        if (listener != null) {
                            listener.onFailure(status);
                        }
                    } else if (!TextUtils.isEmpty(targetMcuVersion) && !targetMcuVersion.equals(deviceProperty.mcu_ver)) {
                        LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA otaFailed 4444");
                        if (listener != null) {
                            listener.onFailure(status);
                        }
                    } else {
                        // On success, all three percentages are forced to 100 and the remaining
                        // time to 0, and onStatus runs before onComplete.
                        status.setDownloadPercent(100);
                        status.setUpdatePercent(100);
                        status.setRebootPercent(100);
                        status.setRemainTime(0);
                        if (listener != null) {
                            finished = true;
                            listener.onStatus(status);
                            listener.onComplete(found);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    LogHelper.AppLogger.log("FIRMWARE-UPDATE", "GoogleOTA requestDeviceProperty onFailed:" + t.getLocalizedMessage());
                    if (listener != null) {
                        listener.onFailure(status);
                    }
                }

            });
        }
    }

    /**
     * Stops polling and reports the status as a failure, with no device lookup or version check.
     */
    private void failUpdate(OtaStatus status) {
        stopped = true;
        if (listener != null) {
            listener.onFailure(status);
        }
    }
}
