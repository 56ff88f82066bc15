/*
 * startCheck sends the check command, and once the speaker answers with an HttpResponse a Run
 * polls the update state every two seconds, turning each state number into a callback. State 40
 * switches that Run to polling the write percent, and the two phases share its lastAnswer time.
 * Each reschedule goes through later(), which reports onAbort instead of polling again once five
 * minutes have passed without a parsable answer.
 */
package com.galsaza.action.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.command.CommandBuilder;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

/**
 * The upgrade a speaker runs by itself once asked to check for one (getMvRemoteUpdateStartCheck).
 * Its state is then read every two seconds (getMvRemoteUpdateStatus): 10 idle, 20 up to date,
 * 22 download failed, 25 downloading, 31 failed and rebooting, 32 download started, 40 downloaded.
 * After 40 the write percent is read (getMvRomBurnPrecent) until it reaches 100, or -100 on
 * failure. Steps with no answer for five minutes abort.
 */
public class NoCmdUpgradeAction {

    /** Told each step of the speaker's own upgrade. */
    public interface Callback {
        void onStart();

        void onStartFailed();

        void onIdle();

        void onUpToDate();

        void onDownloadFailed();

        void onDownloadProgress();

        void onDownloadStarted();

        void onDownloadSuccess();

        void onRebootFailed();

        void onPercentStart();

        void onPercent(int percent);

        void onPercentFailed();

        void onAbort();
    }

    private static final long POLL_MILLIS = 2000;
    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    /**
     * Only an HttpResponse counts as started; any other result or a failure gives onStartFailed,
     * and no polling begins.
     */
    public static void startCheck(final DeviceItem device, final Callback callback) {
        ApiCallbacks.forDevice(device).request(CommandBuilder.checkUpdateCommand(device), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!(result instanceof HttpResponse)) {
                    callback.onStartFailed();
                    return;
                }
                callback.onStart();
                new Run(device, callback).pollState();
            }

            @Override
            public void onFailure(Exception e) {
                callback.onStartFailed();
            }
        });
    }

    /** One check's polling. */
    private static class Run {
        private final DeviceItem device;
        private final Callback callback;
        /**
         * Each following poll is posted to the main thread's looper two seconds after the previous
         * answer or failure.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set when the Run is made, so the five-minute limit counts from the start of polling;
         * only parsable answers move it on.
         */
        private long lastAnswer = System.currentTimeMillis();
        private boolean percentStarted = false;

        Run(DeviceItem device, Callback callback) {
            this.device = device;
            this.callback = callback;
        }

        void pollState() {
            ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + "getMvRemoteUpdateStatus", new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    Integer state = number(result);
                    // A non-numeric state keeps polling without refreshing lastAnswer, so a
                    // speaker that only sends such answers is aborted after five minutes.
                    if (state == null) {
                        later(Run.this::pollState);
                        return;
                    }
                    lastAnswer = System.currentTimeMillis();
                    // States 20, 22 and 31 end the run; 10, 25, 32 and any unknown number lead to
                    // another state poll two seconds later.
                    switch (state) {
                        case 10:
                            callback.onIdle();
                            break;
                        case 20:
                            callback.onUpToDate();
                            return;
                        case 22:
                            callback.onDownloadFailed();
                            return;
                        case 25:
                            callback.onDownloadProgress();
                            break;
                        case 31:
                            callback.onRebootFailed();
                            return;
                        case 32:
                            callback.onDownloadStarted();
                            break;
                        case 40:
                            callback.onDownloadSuccess();
                            // This return skips the state reschedule below, so state and percent
                            // polling never run side by side.
                            later(Run.this::pollPercent);
                            return;
                        default:
                            break;
                    }
                    later(Run.this::pollState);
                }

                @Override
                public void onFailure(Exception e) {
                    later(Run.this::pollState);
                }
            });
        }

        void pollPercent() {
            ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + "getMvRomBurnPrecent", new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    Integer percent = number(result);
                    // Unlike the state phase, a non-numeric percent answer ends the run with
                    // onPercentFailed instead of retrying.
                    if (percent == null) {
                        callback.onPercentFailed();
                        return;
                    }
                    lastAnswer = System.currentTimeMillis();
                    if (!percentStarted) {
                        percentStarted = true;
                        callback.onPercentStart();
                    }
                    callback.onPercent(percent);
                    // 100 means written and -100 failed, and both stop; any other value, e.g. 57,
                    // schedules another read.
                    if (percent == 100 || percent == -100) {
                        return;
                    }
                    later(Run.this::pollPercent);
                }

                @Override
                public void onFailure(Exception e) {
                    later(Run.this::pollPercent);
                }
            });
        }

        private void later(Runnable step) {
            // E.g. with the last parsable answer at 0 s, a failure at 301 s gives onAbort and no
            // further poll.
            if (System.currentTimeMillis() - lastAnswer > TIMEOUT_MILLIS) {
                callback.onAbort();
                return;
            }
            handler.postDelayed(step, POLL_MILLIS);
        }

        private static Integer number(Object result) {
            // The trimmed body is read as a decimal integer, e.g. " 40\n" gives 40; a
            // non-HttpResponse, a null body or text that is not an integer gives null.
            if (!(result instanceof HttpResponse) || ((HttpResponse) result).body == null) {
                return null;
            }
            try {
                return Integer.parseInt(((HttpResponse) result).body.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
