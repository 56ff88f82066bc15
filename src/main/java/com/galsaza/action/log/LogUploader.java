/*
 * A singleton that runs two jobs: fetching firmware logs from a set of devices, and uploading the
 * gathered feedback through StatisticManager. downloadFirmwareLogs stores the device list, the
 * callback and the total count, then starts a download for each master. After a master's download
 * succeeds, its log is saved on the main thread 3 s later; only then is the master counted, and
 * its slaves are fetched one at a time on a worker thread. Every path adds to successCount through
 * the synchronized finishDevices, and whichever device brings it to totalCount fires the final
 * callback. uploadLogs clears the app log on a new thread, then sends parameters that include
 * LogReportHelper's email body.
 */
package com.galsaza.action.log;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.error.LogErrorHandler;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.action.log.firmware.FirmwareLogManager;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.FileUtils;
import com.galsaza.utils.IotResponses.HttpResponse;

import config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LogUploader {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LogUploader instance;

    /**
     * Despite its name, successCount counts finished devices: successes, failures and slaves
     * skipped because their master failed. It is reset at the start of each download run.
     */
    private int successCount = 0;
    private int totalCount = 0;

    /**
     * These are kept so the callbacks below can read them. Each downloadFirmwareLogs call replaces
     * them.
     */
    List<DeviceInfoParam> deviceParams = null;
    UploadCallback callback;

    public interface UploadCallback {
        void onSuccess2(HttpResponse response);

        void onFailure(Exception e);
    }

    private LogUploader() {

    }

    public static synchronized LogUploader getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (LogUploader.class) {
            if (instance == null) {
                instance = new LogUploader();
            }
        }
        return instance;
    }

    /**
     * 下载多个设备的log
     *
     * @param param
     * @param callback
     */
    public void downloadFirmwareLogs(final List<DeviceInfoParam> param, UploadCallback callback) {
        // The callback is stored before the empty check so that the "no device" failure reaches
        // it.
        this.callback = callback;

        deviceParams = param;
        if (deviceParams == null || deviceParams.isEmpty()) {
            AppLogger.log("Feedback", "downloadFirmwareLogs: error = no device");
            if (this.callback != null) {
                this.callback.onFailure(new Exception("downloadFirmwareLogs: error = no device"));
            }
            return;
        }

        // The total covers every entry, masters and slaves alike. For [M, M/S1, M/S2] it is 3.
        totalCount = deviceParams.size();
        successCount = 0;
        AppLogger.log("Feedback", "downloadFirmwareLogs: start download " + totalCount + " firmware log.");

        for (DeviceInfoParam info : param) {
            if (info != null && info.isbMasterDev()) {
                // Only masters are started here. Slaves are reached later through
                // downloadLogCallback, once their master's log has been saved. The wrapper makes
                // sure that a master's failure also counts its slaves as finished.
                FirmwareLogManager.download(info, skippingSlavesOnFailure(info, firmwareLogCallback));
            }
        }
    }

    /**
     * 上传fb给后台
     *
     * @param logInfoItem
     * @param callback
     */
    public void uploadLogs(final LogInfoItem logInfoItem, final UploadCallback callback) {
        // The work runs on a fresh thread: the app log is cleared, then a 100 ms pause, then
        // doUpload. An exception thrown there is printed and passed to LogErrorHandler, and the
        // callback is not called.
        final LogUploader self = this;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    AppLogger.clearLog();
                    Thread.sleep(100L);
                    self.doUpload(logInfoItem, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogErrorHandler.onError();
                }
            }
        };
        new Thread(task).start();
    }

    private void doUpload(LogInfoItem logInfoItem, final UploadCallback callback) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("osType", "android");
        extraParams.put("logType", logInfoItem.issueType);
        // "unknow" is sent as the uuid when no device is selected. A selected device must have a
        // non-null devStatus.
        extraParams.put("uuid", WAApplication.instance.currentDevice == null ? "unknow" : WAApplication.instance.currentDevice.devStatus.uuid);
        extraParams.put("project", logInfoItem.appName);
        extraParams.put("formatVersion", "1");
        // The value here is the whole "json=..." string built by LogReportHelper.
        extraParams.put("EMAIL_MSG", LogReportHelper.buildEmailBody(logInfoItem));
        extraParams.put("FILE_PATH", logInfoItem.filePath);

        StatisticManager.getInstance().beginUpload(extraParams, new OnUpLoadLogListener() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // The firmware folder is deleted on both success and failure, so the next feedback
                // starts with no old firmware logs.
                FileUtils.deleteDir(LogReportHelper.firmwareLogDir);

                HttpResponse response = new HttpResponse();
                // With useJsonConfirmation set, the whole result map is sent as JSON. Otherwise
                // only the "confirmationID" entry is used, cast to String.
                if (AppConfig.useJsonConfirmation) {
                    response.body = GsonUtils.toJson3(result);
                } else {
                    response.body = (String) result.get("confirmationID");
                }

                AppLogger.log("Feedback", "uploadLogs onSuccess: " + response.body);
                if (callback != null) {
                    callback.onSuccess2(response);
                }
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();

                FileUtils.deleteDir(LogReportHelper.firmwareLogDir);
                AppLogger.log("Feedback", "uploadLogs: onFailed = " + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Bound to the main looper, so the delayed saveFirmwareLog calls run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Handles the first download of a master. On success, counting is left to downloadLogCallback
     * after the save. On failure, the master itself counts as finished here, and the wrapper has
     * already counted its slaves.
     */
    FirmwareLogManager.HttpXTaskCallback firmwareLogCallback = new FirmwareLogManager.HttpXTaskCallback() {
        @Override
        public void onSuccess(DeviceInfoParam info) {
            AppLogger.log("Feedback", "getsyslog Success.");
            scheduleFirmwareSave(info);
        }

        @Override
        public void onFailure(Throwable e) {
            AppLogger.log("Feedback", "getsyslog Failed: " + e.getMessage());
            // Example: total 3, and master M fails. The wrapper adds its 2 slaves and this line
            // adds 1, giving 3, so onFailure fires. With several masters, the result reported is
            // that of whichever device finishes last.
            if (finishDevices(1) < totalCount) {
                return;
            }
            if (callback != null) {
                callback.onFailure(new Exception(e));
            }
        }
    };

    /**
     * Handles the save of a master's log, which runs after the 3 s delay.
     */
    FirmwareLogManager.HttpXTaskCallback downloadLogCallback = new FirmwareLogManager.HttpXTaskCallback() {
        @Override
        public void onSuccess(DeviceInfoParam info) {
            AppLogger.log("Feedback", "download " + info.getMasterName() + " log success.");

            // Example with [M, S1, S2]: saving M gives a count of 1, which is below 3, so the
            // slaves are fetched and each adds 1. A master with no slaves returns quietly from
            // downloadSlaveLogs while other masters are still pending.
            if (finishDevices(1) < totalCount) {
                downloadSlaveLogs(info);
                return;
            }
            if (callback != null) {
                callback.onSuccess2(null);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            AppLogger.log("Feedback", "download firmware log failed: " + e.getMessage());
            if (finishDevices(1) < totalCount) {
                return;
            }
            if (callback != null) {
                callback.onFailure(new Exception(e));
            }
        }
    };

    /**
     * Waits 3 s after a successful download before saving the master's log.
     */
    private void scheduleFirmwareSave(final DeviceInfoParam info) {
        mainHandler.postDelayed(() -> saveFirmwareLog(info), 3_000L);
    }

    private void saveFirmwareLog(DeviceInfoParam info) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        // The file name is "master-", then the master name, then a yyyyMMdd_HHmmss timestamp, then
        // ".log". All spaces are removed, so "Living Room" becomes "LivingRoom".
        final String logPath = "master-" + info.getMasterName() + "-" + format.format(new Date()) + ".log";
        FirmwareLogManager.save(logPath.replace(" ", ""), info, skippingSlavesOnFailure(info, downloadLogCallback));
    }

    /**
     * Synchronized because it is called from the main thread, from download callbacks and from
     * slave worker threads. It adds count and returns the new running total.
     */
    private synchronized int finishDevices(int count) {
        successCount += count;
        return successCount;
    }

    /**
     * Passes a success straight to target. On a failure, it first counts all of the master's
     * slaves as finished, because they will never be fetched.
     */
    private FirmwareLogManager.HttpXTaskCallback skippingSlavesOnFailure(final DeviceInfoParam master, final FirmwareLogManager.HttpXTaskCallback target) {
        return new FirmwareLogManager.HttpXTaskCallback() {
            @Override
            public void onSuccess(DeviceInfoParam info) {
                target.onSuccess(info);
            }

            @Override
            public void onFailure(Throwable e) {
                // The master's slaves are not fetched, so they count as finished.
                List<DeviceInfoParam> slaves = findSlaveDevices(master);
                // findSlaveDevices returns null only when the device list is null or empty.
                if (slaves != null) {
                    finishDevices(slaves.size());
                }
                target.onFailure(e);
            }
        };
    }

    /**
     * Returns null when there is no device list. Otherwise it returns a possibly empty list of the
     * non-master entries whose router equals the master's uuid, in list order.
     */
    private List<DeviceInfoParam> findSlaveDevices(DeviceInfoParam param) {
        List<DeviceInfoParam> outList = null;
        if (deviceParams != null && deviceParams.size() > 0) {
            outList = new ArrayList<DeviceInfoParam>();
            for (int i = 0; i < deviceParams.size(); i++) {
                DeviceInfoParam p = deviceParams.get(i);
                if (!p.isbMasterDev()) {
                    if (p.getRouter().equals(param.getUuid()))  // 从设备
                    {
                        outList.add(p);
                    }
                }
            }
        }
        return outList;
    }

    private void downloadSlaveLogs(final DeviceInfoParam info) {
        final List<DeviceInfoParam> slaves = findSlaveDevices(info);
        // A master with no slaves adds nothing here; it was already counted by
        // downloadLogCallback.
        if (slaves == null || slaves.size() <= 0) {
            return;
        }

        // Runs on a worker thread because the loop below sleeps 6 s for each slave.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.log("Feedback", "download " + info.getMasterName() + " slave device log start++++");

                downloadSlaveLogsSequentially(slaves);

                AppLogger.log("Feedback", "download " + info.getMasterName() + " slave device log end----");
            }
        });
        t.start();
    }

    private void downloadSlaveLogsSequentially(final List<DeviceInfoParam> slaves) {
        if (slaves == null || slaves.size() <= 0)
            return;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        int slaveSize = slaves.size();
        for (int i = 0; i < slaveSize; i++) {
            DeviceInfoParam p = slaves.get(i);
            // Each slave is prepared, then the loop waits 6 s, then the log is saved. The save is
            // not checked for failure, so every slave counts as finished once save is called.
            FirmwareLogManager.prepareLog(p);
            try {
                Thread.sleep(6000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The file name is "slave-", then the master name, then the slave name, then the
            // timestamp, then ".log", with spaces removed.
            final String logPath = "slave-" + p.getMasterName() + "-" + p.getSlaveName() + "-" + format.format(new Date()) + ".log";
            FirmwareLogManager.save(logPath.replace(" ", ""), p);
            AppLogger.log("Feedback", "download slave device " + p.getSlaveName() + " log success.");

            // Uses >= because failure wrappers on other threads can add counts at the same time.
            // The slave that brings the total up to or past totalCount fires onSuccess2(null).
            if (finishDevices(1) >= totalCount) {
                if (callback != null) {
                    callback.onSuccess2(null);
                }
            }
        }

    }
}
