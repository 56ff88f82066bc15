/*
 * Runs a device search on its own thread and reports the result once to a SoftApConnectListener.
 * The constructor registers the thread with the shared DeviceFoundObservable singleton.
 * startSearch starts the thread, which starts a DeviceSearcher and then polls in three-second
 * sleeps. A notification from the observable (update) stops the polling and reports success, and
 * running out of rounds reports failure. Either report is skipped when the caller's shared abort
 * flag is set. The start and end timestamps are static, so all instances share them.
 */
package com.calvato;

import android.content.Context;
import android.util.Log;

import com.calvato.searchdevice.DeviceSearcher;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceSearchThread extends Thread implements Observer {
    /**
     * Static, so searches running at the same time overwrite each other's timestamps; they feed
     * only the elapsed time written to the logs.
     */
    private static long searchEndTime = 0;
    private static long searchStartTime = 0;
    SoftApConnectListener connectListener;
    /**
     * Loop condition, cleared by update on the observable's notifying thread; volatile so the
     * search thread sees the change when it next checks.
     */
    volatile boolean keepSearching = true;
    /**
     * Set by update when a device is found; checked after each sleep so the loop returns without
     * reporting failure.
     */
    volatile boolean aborted = false;
    /**
     * Only read for the success log line.
     */
    AtomicInteger maintainCount = new AtomicInteger(0);
    final int maxRetries = 30;
    SearchParams searchConfig;
    /**
     * Shared with the caller; once set, the loop stops at its next check and neither callback is
     * invoked.
     */
    AtomicBoolean abortFlag;
    Context context;

    /**
     * Registration happens at construction, so a notification that arrives before startSearch
     * still runs update and can call the listener.
     */
    public DeviceSearchThread(AtomicBoolean abortflag, SearchParams searchconfig, Context context) {
        this.searchConfig = searchconfig;
        this.context = context;
        this.abortFlag = abortflag;
        DeviceFoundObservable.getInstance().addObserver(this);
    }

    synchronized void setKeepSearching(boolean status) {
        this.keepSearching = status;
    }

    public void setConnectListener(SoftApConnectListener listener) {
        this.connectListener = listener;
    }

    @Override
    public void run() {
        super.run();
        searchLoop();
    }

    public void startSearch() {
        start();
    }

    boolean isAborted2() {
        return this.abortFlag.get();
    }

    public synchronized void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    private void searchLoop() {
        // Taken before the searcher starts, so the logged elapsed time includes its startup.
        searchStartTime = System.currentTimeMillis();
        int times = 0;
        DeviceSearcher searchdevice = new DeviceSearcher(this.context, this.searchConfig.getSearchTarget());
        searchdevice.setSearchParams(this.searchConfig);
        searchdevice.start();
        // Polls every 3 seconds; gives up after 30 rounds unless a device is found or the search is aborted
        while (this.keepSearching && !isAborted2()) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.aborted) {
                this.keepSearching = false;
                return;
            }
            times++;
            // With 30 rounds of 3000 ms each, failure is reported after about 90 s of sleeping (30
            // × 3 s) plus loop overhead.
            if (times >= 30) {
                this.keepSearching = false;
                DeviceFoundObservable.getInstance().deleteObserver(this);
                searchEndTime = System.currentTimeMillis();
                DebugLog.log("--\u641c\u7d22\u5230\u8bbe\u5907 \u5931\u8d25 \u8017\u65f6----" + (searchEndTime - searchStartTime));
                // Failure is reported only when the caller has not aborted and a listener was set;
                // both branches return.
                if (!isAborted2() && this.connectListener != null) {
                    this.connectListener.onFail(" 75\u79d2");
                    return;
                }
                return;
            }
        }
        // Reached when keepSearching was cleared or the abort flag was set; if update already
        // removed the observer, Observable.deleteObserver does nothing.
        DeviceFoundObservable.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        setAborted(true);
        setKeepSearching(false);
        searchEndTime = System.currentTimeMillis();
        // The boolean in the log shows whether more than 60000 ms passed since the search started.
        DebugLog.log("--\u641c\u7d22\u5230\u8bbe\u5907 \uff0cM_SEARCH \u641c\u7d22\u5230\u8bbe\u5907 \u8017\u65f6----" + (searchEndTime - searchStartTime) + " , " + (searchEndTime - searchStartTime > 60000) + " , maintain count is " + this.maintainCount.get());
        DeviceFoundObservable.getInstance().deleteObserver(this);
        Log.i("M_SEARCH", "isAborted(): " + isAborted2());
        // A caller abort suppresses only the success callback; the loop has already been told to
        // stop and the observer has been removed.
        if (isAborted2()) {
            return;
        }
        Log.i("M_SEARCH", "mSoftApConnectListener: " + this.connectListener);
        if (this.connectListener != null) {
            Log.i("M_SEARCH", "update onSuccess...");
            this.connectListener.onSuccess(1, this.searchConfig.getDevice());
        }
    }
}
