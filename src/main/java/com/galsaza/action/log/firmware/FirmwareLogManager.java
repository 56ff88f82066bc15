package com.galsaza.action.log.firmware;

import com.galsaza.action.command.CommandBuilder;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.utils.IotResponses;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a speaker's firmware log: {@link #download} (or {@link #prepareLog} for a slave) asks
 * the speaker to write its system log, and {@link #save} reads it from the speaker into a file
 * under {@link LogReportHelper#firmwareLogDir}. A master is reached at its own address, a slave at
 * its slave address; both use the master's security for the scheme and client.
 */
public class FirmwareLogManager {

    /** Where the speaker serves the system log it has written. */
    public static final String LOG_FILE_URL_PATH = "/data/sys.log";

    /** How long a blocking {@link #save(String, DeviceInfoParam)} waits for the speaker. */
    private static final long SAVE_TIMEOUT_SECONDS = 30;

    /** The outcome of a request for one device. */
    public interface HttpXTaskCallback {
        void onSuccess(DeviceInfoParam info);

        void onFailure(Throwable e);
    }

    private FirmwareLogManager() {
    }

    /** Asks the device to write its system log; the callback tells whether it answered. */
    public static void download(final DeviceInfoParam info, final HttpXTaskCallback callback) {
        ApiCallbacks.getInstance(info.getSecurity()).sendGet(syslogUrl(info), new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /** Asks a slave to write its system log; the answer is only logged. */
    public static void prepareLog(final DeviceInfoParam info) {
        ApiCallbacks.getInstance(info.getSecurity()).sendGet(syslogUrl(info), new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                AppLogger.log("Feedback", "prepareLog " + deviceName(info) + " success.");
            }

            @Override
            public void onFailure(Exception e) {
                AppLogger.log("Feedback", "prepareLog " + deviceName(info) + " failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the device's log into firmwareLogDir/fileName, then calls back on the thread that
     * delivered the answer.
     */
    public static void save(final String fileName, final DeviceInfoParam info, final HttpXTaskCallback callback) {
        ApiCallbacks.getInstance(info.getSecurity()).sendGet(logFileUrl(info), new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    writeLog(fileName, obj);
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Reads the device's log into firmwareLogDir/fileName and returns when it is written, has
     * failed, or {@value #SAVE_TIMEOUT_SECONDS} seconds have passed. Failures are logged.
     */
    public static void save(String fileName, DeviceInfoParam info) {
        final CountDownLatch done = new CountDownLatch(1);
        save(fileName, info, new HttpXTaskCallback() {
            @Override
            public void onSuccess(DeviceInfoParam param) {
                done.countDown();
            }

            @Override
            public void onFailure(Throwable e) {
                AppLogger.log("Feedback", "save " + fileName + " failed: " + e.getMessage());
                done.countDown();
            }
        });
        try {
            done.await(SAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void writeLog(String fileName, Object obj) throws IOException {
        String body = obj instanceof HttpResponse ? ((HttpResponse) obj).body : null;
        File dir = new File(LogReportHelper.firmwareLogDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            if (body != null) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String address(DeviceInfoParam info) {
        return info.isbMasterDev() ? info.getMasterDevIP() : info.getSlaveDevIP();
    }

    private static boolean isHttps(DeviceInfoParam info) {
        String security = info.getSecurity();
        return security != null && security.toLowerCase().startsWith("https");
    }

    private static String syslogUrl(DeviceInfoParam info) {
        return CommandBuilder.baseUrl(address(info), isHttps(info)) + CommandBuilder.SYSLOG_COMMAND;
    }

    private static String logFileUrl(DeviceInfoParam info) {
        return (isHttps(info) ? "https://" : "http://") + IotResponses.hostOf(address(info)) + LOG_FILE_URL_PATH;
    }

    private static String deviceName(DeviceInfoParam info) {
        return info.isbMasterDev() ? info.getMasterName() : info.getSlaveName();
    }
}
