/*
 * Collects tracking events from the host app, matches them against a downloaded page
 * configuration, serializes them to JSON and keeps them in a local cache database that is uploaded
 * in encrypted batches. After init, work is serialized on one handler thread (EventHandler): it
 * installs configs, processes raw events and saves built events. Events that arrive before a page
 * config is installed wait in a capped list that setPageInfo replays. Upload responses can switch
 * tracing on or off and announce a new config version, which starts a download, and failed config
 * requests or downloads back off through RetryScheduler. Activity lifecycle callbacks emit startUp
 * and background events, and EventBuilder lets callers send events directly.
 */
package com.ximalaya.ting.android.xmtrace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.ting.android.time.TimeProvider;
import com.ximalaya.ting.android.xmtrace.cache.CacheBatch;
import com.ximalaya.ting.android.xmtrace.cache.CacheDb;
import com.ximalaya.ting.android.xmtrace.log.CipherUtils;
import com.ximalaya.ting.android.xmtrace.log.DeviceInfo;
import com.ximalaya.ting.android.xmtrace.log.HttpUtils;
import com.ximalaya.ting.android.xmtrace.log.Logger2;
import com.ximalaya.ting.android.xmtrace.log.StringUtils;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.model.PageConfig;
import com.ximalaya.ting.android.xmtrace.model.RangeMatcher;
import com.ximalaya.ting.android.xmtrace.model.TraceConfig;
import com.ximalaya.ting.android.xmtrace.model.TraceEvent;
import com.ximalaya.ting.android.xmtrace.model.TraceEvent2;
import com.ximalaya.ting.android.xmtrace.model.TraceRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceManager {
    /**
     * Captured once when the class loads and passed into every TraceEvent2 built in this class, so
     * all events share one reference time.
     */
    private static long baseTime = TimeProvider.currentTimeMillis();
    private ReportCallback listener;
    private TraceListener traceListener;
    /**
     * When true, isTraceEnabled reports true whatever the other flags say, and saveEvent hands the
     * JSON to saveHandler as message 3 instead of storing or uploading it.
     */
    private boolean cacheOnly = false;
    /**
     * Combined with traceConfig.isTraceEnabled() in isTraceEnabled; written by init, setEnabled
     * and handleUploadResult.
     */
    private boolean enabled = true;
    /**
     * Gates traceListener: saveEvent calls the listener only while this is true.
     */
    private boolean listenerEnabled;

    public ReportCallback getListener() {
        return this.listener;
    }

    public interface ReportCallback {
        void report(String str, String str2, String str3, int i);
    }

    /**
     * When true, saveEvent also posts each event at once to the realtime URL through
     * SingleUploadTask, in addition to the normal cache path.
     */
    private boolean uploadImmediately;
    /**
     * Called with state 3 each time setPageInfo completes its replay.
     */
    TraceCallback callback;
    private boolean configReady = false;
    private Handler mainHandler;

    /**
     * Slot 0 counts finished local config loads (loadPageInfo adds 1); slot 1 becomes 2 once a
     * config request has returned main version info. loadPageInfo downloads when slot 1 is 2 and
     * no local file exists, and shouldUpdateConfig re-downloads an unchanged version when slot 0
     * is 1 and no page config is installed.
     */
    private AtomicIntegerArray configState = new AtomicIntegerArray(2);
    private Context context;

    private EventHandler eventHandler;

    private String appKey;


    private boolean paused = false;
    /**
     * Guards the lazy creation of uploadExecutor in ensureExecutor.
     */
    private final Object executorLock = new Object();

    /**
     * Set on every return path of init, including when tracing is off, so isInitDone means that
     * init has finished, not that events are being collected.
     */
    private AtomicBoolean initDone = new AtomicBoolean(false);

    /**
     * Updated after each HTTP post that throws no IOException; MSG_EVENT_BG skips its background
     * upload while this is less than two minutes old.
     */
    private long lastUploadTime;

    /**
     * Distinguishes the first resume of the process (startUp type 6) from later returns from
     * background (type 7).
     */
    private boolean firstLaunch = true;

    /**
     * Prepared page config used to match events; while it is null, handleEvent buffers events
     * instead of processing them.
     */
    private TraceConfig pageInfo;

    private TraceSettings traceConfig;
    /**
     * Exposure events whose page data the provider could not yet supply, keyed by page key, so a
     * newer event for the same key replaces the older one; polled by the timer from
     * startRetryTimer.
     */
    private ConcurrentMap<String, TraceEvent> pendingClicks = new ConcurrentHashMap<>();
    /**
     * Created lazily, capped at 150 entries by addPendingEvent and replayed by setPageInfo.
     */
    private CopyOnWriteArrayList<TraceEvent> pendingEvents;
    /**
     * Polling timer for pendingClicks; it exists only while parked events remain.
     */
    private Timer timer = null;

    /**
     * At most one worker thread with an unbounded queue, so single, saved and batch uploads run
     * one at a time in submission order.
     */
    private ThreadPoolExecutor uploadExecutor;
    private Handler saveHandler;
    /**
     * Counts events flagged for immediate upload at realtime start; stops at 10.
     */
    private int saveCount = 0;

    private Gson gson = new Gson();

    private double latitude;

    private double longitude;
    private boolean cacheCleared = false;
    /**
     * Row id up to which the last successful batch upload deleted rows; stays -1 until then, and
     * saveEvent measures new rows from it.
     */
    private long lastSavedId = -1;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call and guarantees
     * class initialization runs only once.
     */
    private static class InstanceHolder {
        public static TraceManager instance = new TraceManager();
    }

    private TraceManager() {
    }

    public static TraceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * traceConfig must be assigned before isConfigEnabled, which reads its adapter. Tracing passes
     * two gates, the adapter's canTrace and then isTraceOn (stored into the config). If either
     * fails, initTrace never runs and eventHandler stays null, so every path that checks
     * getEventHandler() drops events until setEnabled(true) builds the pipeline.
     */
    public void init(Context context, TraceSettings config) {
        this.context = context;
        this.traceConfig = config;
        this.appKey = config.getAppKey();
        this.firstLaunch = true;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.enabled = isConfigEnabled();
        if (!this.enabled) {
            initDone.set(true);
            this.enabled = false;
            return;
        }
        config.setTraceEnabled(config.getAdapter().isTraceOn());
        if (!config.isTraceEnabled()) {
            this.enabled = false;
            initDone.set(true);
            return;
        }
        initTrace(context);
    }

    /**
     * The event thread is started first because the later steps (the local config load, lifecycle
     * callbacks and the DB clear message) all post to eventHandler.
     */
    protected void initTrace(final Context context) {
        Logger2.debug("XMTraceApi", "init start");
        HandlerThread handlerThread = new HandlerThread("xm_trace_event_thread");
        // Ten is Java's maximum thread priority.
        handlerThread.setPriority(10);
        handlerThread.start();
        this.eventHandler = new EventHandler(handlerThread.getLooper());

        applyBatchSize(traceConfig);

        registerActivityCallbacks();

        // The local config load and the remote version request below run concurrently; configState
        // records which has finished so that either one can start a download.
        loadPageInfo();

        requestConfig(new ConfigInfo.RequestInfo(ConfigInfo.TYPE_MAIN, traceConfig.getDeviceId(), null));
        PopupTraceAspect.updateScreenSize(context);
        this.enabled = true;
        TimeProvider.init();
        registerNetworkReceiver();

        // With uploads disabled, events go to the adapter instead of the cache, so any rows left
        // in the cache are handed to the adapter once and wiped, and the stored clear_db_cache
        // flag stops a repeat. Enabling uploads resets the flag so that a later disable clears
        // again.
        if (!traceConfig.isUploadEnabled()) {
            cacheCleared = TraceSettings.getBoolean(context, "clear_db_cache", false);
            if (!cacheCleared) {
                eventHandler.sendMessage(eventHandler.obtainMessage(EventHandler.MSG_CLEAR_DB));
            }
        } else {
            TraceSettings.putBoolean(context, "clear_db_cache", false);
        }

        initDone.set(true);
        Logger2.debug("XMTraceApi", "init finish");
    }

    public boolean isInitDone() {
        return initDone.get();
    }

    /**
     * Persists the new state. If enabling after init skipped initTrace (eventHandler is null), the
     * whole pipeline is built now. setEnabledOnMain runs this on the main thread.
     */
    private void setEnabled(boolean enable) {
        this.enabled = enable;
        TraceSettings.saveEnabled(this.context, enable);
        if (enable && this.eventHandler == null) {
            initTrace(this.context);
        }
    }

    /**
     * Example: enabled true but the config's trace flag false and cacheOnly false gives false;
     * with cacheOnly true the result is true regardless.
     */
    boolean isTraceEnabled() {
        return (enabled && traceConfig != null && traceConfig.isTraceEnabled()) || cacheOnly;
    }

    /**
     * Forwards a custom event straight to the adapter; before init has set traceConfig it does
     * nothing.
     */
    public void track(String event, String type, Map<String, Object> attrs) {
        if (traceConfig != null) {
            traceConfig.getAdapter().postEvent(event, type, attrs);
        }
    }

    public Context getContext() {
        return context;
    }

    private boolean isConfigEnabled() {
        return traceConfig.getAdapter().canTrace();
    }

    /**
     * Push sizes below 30 from the adapter are ignored and the configured one is kept: 20 is
     * ignored, 50 is applied.
     */
    private void applyBatchSize(TraceSettings config) {
        if (config == null) {
            return;
        }
        int pushSize = config.getAdapter().getPushSize();
        if (pushSize >= 30) {
            config.setPushSize(pushSize);
        }
    }

    public interface TraceCallback {
        void onCallback(int state, Object... args);
    }

    /** Told when a downloaded config file has been read (content null when it failed). */
    public interface ConfigListener {
        void onConfigLoaded(String appName, String version, String content, int type);
    }

    private ConfigListener configListener;

    public ConfigListener getConfigListener() {
        return configListener;
    }

    public interface TraceListener {
        void onEvent(TraceEvent2 event);
    }

    /**
     * Runs on the event thread through MSG_LOAD_PAGE_CONFG and MSG_UPDATE_PAGE_CONFG. Buffered
     * events are re-posted as MSG_PROCESS_EVENT2, so they are handled after the current message,
     * by which point MSG_LOAD_PAGE_CONFG has set configReady. If tracing is off or there is no
     * handler, the method returns mid-loop: the list is not cleared and the callback is not
     * invoked.
     */
    public synchronized void setPageInfo(TraceConfig pageInfo) {
        this.pageInfo = pageInfo;
        if (pendingEvents != null && pendingEvents.size() > 0) {
            for (TraceEvent event : pendingEvents) {
                if (isTraceEnabled() && getEventHandler() != null) {
                    getEventHandler().sendMessage(eventHandler.obtainMessage(EventHandler.MSG_PROCESS_EVENT2, event));
                } else {
                    return;
                }
            }
            pendingEvents.clear();
        }
        if (this.callback != null) {
            this.callback.onCallback(3);
        }
    }

    /**
     * Returns true and stores the new version when it differs from the stored one. It also returns
     * true for an unchanged version when one local load has finished (slot 0 is 1) but no page
     * config was installed, i.e. the local file was missing. A null info or an empty configVersion
     * gives false.
     */
    private synchronized boolean shouldUpdateConfig(ConfigInfo.VersionInfo info) {
        if (info == null || TextUtils.isEmpty(info.configVersion)) {
            return false;
        }
        if (!info.equals(this.traceConfig.getVersionInfo())) {
            this.traceConfig.setVersionInfo(info);
            return true;
        } else if (this.configState.get(0) == 1 && this.pageInfo == null) {
            return true;
        }
        return false;
    }

    /**
     * Events beyond the 150th are dropped, which bounds memory while the config is missing.
     */
    private synchronized void addPendingEvent(TraceEvent event) {
        if (pendingEvents == null) {
            pendingEvents = new CopyOnWriteArrayList<>();
        }
        if (pendingEvents.size() >= 150) {
            return;
        }

        pendingEvents.add(event);
    }

    private void clearPendingEvents() {
        if (pendingEvents != null) {
            pendingEvents.clear();
        }
    }

    public EventHandler getEventHandler() {
        return this.eventHandler;
    }


    /**
     * Without network this only counts a failure and schedules nothing; NetworkChangeReceiver
     * re-requests the config once connectivity returns and failCount is above zero. Otherwise the
     * download is queued from the main thread, and it is skipped when no base URL is configured.
     */
    private void downloadConfig(final ConfigInfo.VersionInfo info) {
        Logger2.debug("XmTraceApi", "下载配置文件开始 ----------");
        if (!StringUtils.isNetworkAvailable(context)) {
            RetryScheduler.getInstance().onFailure();
            return;
        }
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String baseUrl = traceConfig.getBaseUrl();
                    if (TextUtils.isEmpty(baseUrl)) {
                        return;
                    }
                    // The name is set on the VersionInfo object passed in, so the caller's
                    // instance is changed too.
                    info.setName("mainApp");
                    ConfigDownloader.enqueue(new ConfigDownloader.ConfigRequest(info, baseUrl, traceConfig.getConfigFileName(), false));
                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void requestConfig(final ConfigInfo.RequestInfo... versionInfos) {
        if (versionInfos != null && versionInfos.length > 0) {
            ConfigDownloader.requestConfigUpdate(traceConfig.getDeviceId(), traceConfig.getAppKey(), traceConfig.getEnvironment(), Arrays.asList(versionInfos));
        } else {
            RetryScheduler.getInstance().onFailure();
        }

    }

    public String getAppKey() {
        return appKey;
    }

    public TraceSettings getTraceConfigHolder() {
        return this.traceConfig;
    }


    @SuppressLint("StaticFieldLeak")
    private void loadPageInfo() {
        this.configReady = false;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                TraceConfig pageConfig = ConfigDownloader.loadLocalConfig(traceConfig, context);
                configState.addAndGet(0, 1);
                if (getEventHandler() == null) {
                    return null;
                }
                // The remote version answer arrived first (slot 1 is 2) and nothing is on disk, so
                // the file is downloaded now.
                if (configState.get(1) == 2 && pageConfig == null) {
                    downloadConfig(traceConfig.getVersionInfo());
                }
                getEventHandler().sendMessage(getEventHandler().obtainMessage(EventHandler.MSG_LOAD_PAGE_CONFG, pageConfig));
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Reports a parameter error to the adapter as event "trace", type "paramErr"; before init it
     * does nothing.
     */
    public void trackParamError(Map<String, Object> params) {
        if (traceConfig != null) {
            traceConfig.getAdapter().postEvent("trace", "paramErr", params);
        }
    }

    /**
     * Listens for connectivity changes so a config request that failed earlier is retried when the
     * network returns.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, filter);
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                return;
            }
            if (StringUtils.isNetworkAvailable(context)) {
                // retry the config request once the network is back after failures
                if (RetryScheduler.getInstance().getFailCount() > 0) {
                    requestConfig(new ConfigInfo.RequestInfo(ConfigInfo.TYPE_MAIN, traceConfig.getDeviceId(), null));
                }
            }
        }
    }

    /**
     * Singleton backoff for config requests and downloads. onFailure counts failures, resetRetry
     * clears the count and cancels a pending timer, and getDelay turns the count into a wait.
     * scheduleRetry replaces any pending timer with a one-shot timer; retryType 1 re-requests
     * config versions and any other value re-downloads the config file.
     */
    static class RetryScheduler {
        private int retryType = 0;
        private int failCount = 0;
        private Timer timer;

        static RetryScheduler instance = new RetryScheduler();

        static RetryScheduler getInstance() {
            return instance;
        }

        /**
         * The timer swap runs on the event thread; the TimerTask itself runs on the Timer's own
         * thread. If there is no network when the timer fires, the retry is dropped rather than
         * rescheduled.
         */
        public void scheduleRetry(final int type) {
            this.retryType = type;
            if (TraceManager.getInstance().getEventHandler() == null) {
                return;
            }
            TraceManager.getInstance().getEventHandler().post(new Runnable() {
                @Override
                public void run() {
                    long delay = getDelay();
                    // A zero delay means no failures are recorded, so there is nothing to retry.
                    if (delay == 0) {
                        return;
                    }

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (!StringUtils.isNetworkAvailable(TraceManager.getInstance().getContext())) {
                                return;
                            }
                            if (retryType == 1) {
                                TraceManager.getInstance().requestConfig(new ConfigInfo.RequestInfo(ConfigInfo.TYPE_MAIN, TraceManager.getInstance().getTraceConfigHolder().getDeviceId(), null));
                            } else {
                                TraceManager.getInstance().downloadConfig(TraceManager.getInstance().getTraceConfigHolder().getVersionInfo());
                            }
                        }
                    }, delay);
                    timer = t;
                }
            });
        }

        int getFailCount() {
            return failCount;
        }

        // reset the failure count and cancel any pending retry
        void resetRetry() {
            clearFailures();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        void onFailure() {
            failCount++;
        }

        void clearFailures() {
            failCount = 0;
        }

        /**
         * Example: one failure waits 120,000 ms (2 minutes), two wait 4 minutes, three wait 8
         * minutes, and four or more are capped at 20 minutes.
         */
        private long getDelay() {
            if (failCount <= 0) {
                return 0;
            } else if (failCount == 1) {
                return 2 * 60 * 1000;
            } else if (failCount == 2) {
                return 4 * 60 * 1000;
            } else if (failCount == 3) {
                return 8 * 60 * 1000;
            } else {
                return 20 * 60 * 1000;
            }
        }
    }

    /**
     * A page name with the SystemClock.elapsedRealtime() value at which its page view was sent;
     * EventBuilder uses it for page durations.
     */
    private static class PendingEvent {
        public String name;
        public long time;

        public PendingEvent(String name, long time) {
            this.name = name;
            this.time = time;
        }
    }

    /**
     * Events wait in the pending list until both a page config is installed and the load has been
     * marked ready. Exceptions from processEvent are printed and not thrown out of the handler, so
     * the looper keeps handling later messages.
     */
    private void handleEvent(TraceEvent event) {
        if (this.pageInfo == null || !configReady) {
            addPendingEvent(event);
            Logger2.warn("XmTraceApi", "配置文件还未就绪-----" + "viewId：" + event.getViewId());
            if (event.getEventType() == 1) {
                PageConfig.EventConfig ec = event.mPageConfig;
            }
            Map<String, String> params = event.mAttrs;
            return;
        }
        try {
            processEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on event type 0 to 4. Each type applies pageInfo through a different TraceEvent
     * method and builds a TraceEvent2 from the config that matched. When nothing matches, event2
     * stays null and nothing is saved. Synchronized, so it shares a lock with saveEvent and the
     * pending-click timer.
     */
    private synchronized void processEvent(TraceEvent event) {
        event.setSource(traceConfig.getSource());
        TraceEvent2 event2 = null;
        // Type 0: when no config matches, a "find_null" diagnostic is sent to the adapter if the
        // event carries attrs; an event without attrs is dropped silently.
        if (event.getEventType() == 0) {
            event.applyConfig(pageInfo);
            if (event.mActiveConfig == null) {
                if (event.mAttrs == null) {
                    return;
                }
                Map<String, Object> attrs = new HashMap<>();
                for (Map.Entry<String, String> entry : event.mAttrs.entrySet()) {
                    attrs.put(entry.getKey(), entry.getValue());
                }
                attrs.put("step", "find_null " + traceConfig.getVersionInfo());
                attrs.put("viewId", event.getViewId());
                attrs.put("time", "" + TimeProvider.currentTimeMillis());
                traceConfig.getAdapter().postEvent("clickEvent", "click", attrs);
                return;
            }
            event2 = new TraceEvent2(event.mActiveConfig.name, event.getTimestamp(), event.mActiveConfig.dataId, event.mActiveConfig.metaId, event.getArgs(), false, baseTime, event.mItems, event.getSeq(), event.getIndex());
            // A "realEvent" diagnostic mirrors the match for events that carry attrs.
            if (event.mAttrs != null) {
                Map<String, Object> attrs = new HashMap<>();
                for (Map.Entry<String, String> entry : event.mAttrs.entrySet()) {
                    attrs.put(entry.getKey(), entry.getValue());
                }
                attrs.put("step", "realEvent");
                attrs.put("viewId", event.getViewId());
                attrs.put("time", "" + TimeProvider.currentTimeMillis());
                traceConfig.getAdapter().postEvent("clickEvent", "click", attrs);
            }
        } else if (event.getEventType() == 1) {
            if (event.mPageConfig.isExposure()) {
                TraceTypes.TraceProvider list = event.getCallback();
                if (list != null && event.getPageData() == null && event.mPageConfig.isExposure()) {
                    Object data = list.getKey();
                    if (data != null) {
                        event.setPageData(data);
                    } else {
                        queueEvent(event);
                        startRetryTimer();
                        return;
                    }
                }
            } else {
                TraceEvent prevEvent = removePendingClick(event.getPageKey());
                if (prevEvent != null) {
                    prevEvent.applyEventConfig(pageInfo);
                    if (prevEvent.mPageConfig.name != null) {
                        saveEvent(new TraceEvent2(prevEvent.mPageConfig.name, prevEvent.getTimestamp(), prevEvent.mPageConfig.dataId, prevEvent.mPageConfig.metaId, prevEvent.getArgs(), false, baseTime, prevEvent.mItems, prevEvent.getSeq(), prevEvent.getIndex()));
                    }
                }
            }
            // Configs already marked as reported are skipped.
            event.applyEventConfig(pageInfo);
            if (event.mPageConfig.isReported()) {
                return;
            }

            if (event.mPageConfig != null && event.mPageConfig.name != null) {
                event2 = new TraceEvent2(event.mPageConfig.name, event.getTimestamp(), event.mPageConfig.dataId, event.mPageConfig.metaId, event.getArgs(), false, baseTime, event.mItems, event.getSeq(), event.getIndex());
            }
        } else if (event.getEventType() == 2) {
            // Types 2 and 3 follow the same pattern with applyPageTrack and applyCachedConfig.
            event.applyPageTrack(pageInfo);
            if (event.mActiveConfig != null) {
                event2 = new TraceEvent2(event.mActiveConfig.name, event.getTimestamp(), event.mActiveConfig.dataId, event.mActiveConfig.metaId, event.getArgs(), false, baseTime, event.mItems, event.getSeq(), event.getIndex());
            }
        } else if (event.getEventType() == 3) {
            event.applyCachedConfig(pageInfo);
            if (event.mActiveConfig != null) {
                event2 = new TraceEvent2(event.mActiveConfig.name, event.getTimestamp(), event.mActiveConfig.dataId, event.mActiveConfig.metaId, event.getArgs(), false, baseTime, event.mItems, event.getSeq(), event.getIndex());
            }
        } else if (event.getEventType() == 4) {
            // Type 4 passes the extra config's minRatio and minDuration in the constructor
            // positions that other types fill with dataId and metaId.
            event.applyPageSummary(pageInfo);
            if (event.mExtra != null) {
                event2 = new TraceEvent2(event.mExtra.name, event.getTimestamp(), event.mExtra.minRatio, event.mExtra.minDuration, event.getArgs(), false, baseTime, event.mItems, event.getSeq(), event.getIndex());
            }
        }
        if (event2 != null) {
            saveEvent(event2);
        }
    }

    private void queueEvent(TraceEvent event) {
        if (event == null) {
            return;
        }
        pendingClicks.put(event.getPageKey(), event);
    }

    /**
     * Only one timer exists at a time: its first run comes after 1,500 ms and then every 3,500 ms,
     * and it cancels itself once pendingClicks is empty. The caller processEvent and the task both
     * hold the TraceManager lock, so the null check and cancel cannot interleave.
     */
    private void startRetryTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flushPendingClicks();
                    synchronized (TraceManager.this) {
                        if (pendingClicks.size() == 0) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }, 1500L, 3500L);
        }
    }

    /**
     * Events without a provider are sent as they are; those with a provider are sent only once it
     * returns non-null data. Sent events re-enter processEvent through MSG_PROCESS_EVENT2.
     * Removing entries while iterating is allowed on ConcurrentHashMap.
     */
    private void flushPendingClicks() {
        if (pendingClicks.size() == 0) {
            return;
        }
        for (Map.Entry<String, TraceEvent> entry : pendingClicks.entrySet()) {
            TraceEvent event = entry.getValue();
            TraceTypes.TraceProvider callback = event.getCallback();
            if (callback == null) {
                sendEvent(event);
                removePendingClick(entry.getKey());
            } else {
                Object data = callback.getKey();
                if (data != null) {
                    event.setPageData(data);
                    sendEvent(event);
                    removePendingClick(entry.getKey());
                }
            }
        }
    }

    private void sendEvent(TraceEvent event) {
        if (getEventHandler() == null) {
            return;
        }
        getEventHandler().sendMessage(getEventHandler().obtainMessage(EventHandler.MSG_PROCESS_EVENT2, event));
    }

    public TraceEvent removePendingClick(String pageId) {
        return pendingClicks.remove(pageId);
    }

    /**
     * Builds the device and session header that is written as the first line of every encrypted
     * upload body. The duration field receives the current wall-clock time.
     */
    private TraceRecord buildDeviceParams() {
        String appVersion = DeviceInfo.getAppVersion(context);
        String province = DeviceInfo.getProvince(context);
        String channel = DeviceInfo.getChannel(context);
        String model = DeviceInfo.getModel(context);
        long timestamp = TimeProvider.currentTimeMillis();
        TraceRecord record = new TraceRecord();
        record.setNetworkType("android");
        record.setCarrier(DeviceInfo.carrier);
        record.setCity(DeviceInfo.city);
        record.setCountry(DeviceInfo.country);
        record.setLanguage(DeviceInfo.language);
        record.setDeviceId(traceConfig.getDeviceId());
        record.setOsVersion(getAppKey());
        record.setSessionId(traceConfig.getSessionId());
        record.setAppVersion(appVersion);
        record.setProvince(province);
        record.setChannel(channel);
        record.setModel(model);
        latitude = DeviceInfo.getLocation(context)[0];
        longitude = DeviceInfo.getLocation(context)[1];
        record.setLatitude(latitude);
        record.setLongitude(longitude);
        record.setDuration(timestamp);
        record.setPageIndex(traceConfig.getAdapter().getPageIndex());
        record.setProductId(traceConfig.getProductId());
        if (traceConfig.getAdapter() != null) {
            record.setPageType(traceConfig.getAdapter().getPageType());
            record.setRefererId(traceConfig.getAdapter().getRefererId());
        }
        return record;
    }


    /**
     * Central sink for built events. In order: cacheOnly short-circuits; an optional realtime copy
     * and listener call follow; with uploads disabled the JSON goes to the adapter and stops;
     * otherwise the row is inserted and an upload is chosen.
     */
    private synchronized void saveEvent(TraceEvent2 event) {
        String log = gson.toJson(event);
        if (cacheOnly) {
            saveHandler.sendMessage(saveHandler.obtainMessage(3, log));
            return;
        }
        if (uploadImmediately) {
            uploadEvent(event);
        }

        if (listenerEnabled && traceListener != null) {
            traceListener.onEvent(event);
        }

        if (!traceConfig.isUploadEnabled()) {
            traceConfig.getAdapter().postTrace("vtTrack", event.eventName, log);
            return;
        }

        // While realtime start is on, the first 10 saved events are flagged for individual upload.
        if (traceConfig.isRealtimeStart() && saveCount < 10) {
            saveCount++;
            event.setFlagged(true);
        }

        CacheDb db = CacheDb.getInstance(context);
        long id = db.insert(log);
        // The insert failed, so a "save_fail" diagnostic is sent and this event is uploaded on its
        // own with id 0, which keeps SavedUploadTask from deleting any row.
        if (id < 0) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("step", "save_fail");
            attrs.put("viewId", "" + event.getCount());
            attrs.put("time", "" + TimeProvider.currentTimeMillis());
            traceConfig.getAdapter().postEvent("clickEvent", "click", attrs);
            uploadSaved(0, log);
        }

        // Example with threshold 50: lastSavedId 200 and new id 250 gives 50 new rows and a batch
        // upload capped at 50. When no batch upload has succeeded yet or the insert failed, the
        // total row count is compared instead. Flagged events below the threshold upload singly
        // with their row id, so the row is deleted on success.
        if (id < 0 || lastSavedId <= 0) {
            long count = db.getCount();
            if (count >= traceConfig.getUploadThreshold()) {
                scheduleUpload(true, (int) count);
            } else if (event.isFlagged() && id >= 0) {
                uploadSaved(id, log);
            }
        } else {
            if ((id - lastSavedId) >= traceConfig.getUploadThreshold()) {
                scheduleUpload(true, (int) (id - lastSavedId));
            } else if (event.isFlagged()) {
                uploadSaved(id, log);
            }
        }
    }

    /**
     * Used when uploads are disabled: cached rows go to the adapter, then the table is wiped and
     * the flag is stored so init does not repeat it.
     */
    private void clearDbCache() {
        CacheDb db = CacheDb.getInstance(context);
        uploadCached(db);
        db.clear();
        TraceSettings.putBoolean(context, "clear_db_cache", true);
    }

    /**
     * Works in pages of 200 and recurses only after a full page whose rows were deleted. Example:
     * 450 rows are handled as 200, 200 and 50, stopping after 50. A failed delete stops the
     * recursion.
     */
    private void uploadCached(CacheDb db) {
        List<String> events = db.query(200);
        int count = events.size();
        if (count <= 0) {
            return;
        }

        Gson gson = new Gson();
        for (String log : events) {
            TraceEvent2 event = gson.fromJson(log, TraceEvent2.class);
            traceConfig.getAdapter().postTrace("vtTrack", event.eventName, log);
        }

        events.clear();
        if (!db.deleteFirst(count)) {
            return;
        }
        if (count >= 200) {
            uploadCached(db);
        }
    }

    /**
     * Double-checked creation under executorLock. With a core size of 0 the pool still starts a
     * thread when none is alive, so queued tasks always have one worker.
     */
    private void ensureExecutor() {
        if (uploadExecutor == null) {
            synchronized (executorLock) {
                if (uploadExecutor == null) {
                    uploadExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r,"上传埋点数据线程");
                        }
                    });

                }
            }
        }
    }

    /**
     * Posts one event as plain JSON to the realtime URL. Failures are only printed and never
     * retried, and the response is not passed to handleUploadResult.
     */
    private class SingleUploadTask implements Runnable {
        TraceEvent2 event;

        SingleUploadTask(TraceEvent2 event) {
            this.event = event;
        }

        @Override
        public void run() {
            try {
                HttpUtils.postJson(traceConfig.getRealtimeUrl(), new Gson().toJson(event), traceConfig.getAdapter());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the device header, a newline and one event, encrypted, to the upload URL. The cached
     * row is deleted only when the response is non-empty and the id is positive. The response then
     * goes through handleUploadResult like a batch response.
     */
    private class SavedUploadTask implements Runnable {
        long id;
        String json;

        SavedUploadTask(long id, String json) {
            this.id = id;
            this.json = json;
        }

        @Override
        public void run() {
            String content = new StringBuilder(gson.toJson(buildDeviceParams()) + "\n").append(json).toString();
            byte[] lists = CipherUtils.encrypt(content, "YOUR_ENCRYPT_KEY");
            if (lists == null || lists.length == 0) {
                return;
            }
            String response = null;
            try {
                response = HttpUtils.post(lists, traceConfig.getUploadUrl(), traceConfig.getAdapter());
                lastUploadTime = TimeProvider.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(response)) {
                if (id > 0) {
                    CacheDb.getInstance(context).deleteById(id);
                }
            }
            handleUploadResult(response);
        }
    }

    /**
     * With checkThreshold set, the row count is checked again when the task runs, because an
     * earlier task may have uploaded the rows, and the batch is capped by maxCount. Example: batch
     * size 100 and maxCount 50 loads 50 rows.
     */
    private class CacheUploadTask implements Runnable {
        boolean checkThreshold;
        int maxCount;

        CacheUploadTask(boolean checkThreshold, int maxCount) {
            this.checkThreshold = checkThreshold;
            this.maxCount = maxCount;
        }

        @Override
        public void run() {
            CacheDb db = CacheDb.getInstance(context);
            CacheBatch batch;
            if (checkThreshold && maxCount > 0) {
                long count = db.getCount();
                if (count < traceConfig.getUploadThreshold()) {
                    return;
                }
                batch = db.loadBatch((long) Math.min(traceConfig.getBatchSize(), maxCount));
            } else {
                batch = db.loadBatch((long) traceConfig.getBatchSize());
            }
            if (batch == null || TextUtils.isEmpty(batch.getContent())) {
                return;
            }
            String content = batch.getContent();
            int nextId = batch.getLastId();
            String log = new StringBuilder(gson.toJson(buildDeviceParams()) + "\n").append(content).toString();
            byte[] lists = CipherUtils.encrypt(log, "YOUR_ENCRYPT_KEY");
            if (lists == null || lists.length == 0) {
                return;
            }
            String response = null;
            try {
                response = HttpUtils.post(lists, traceConfig.getUploadUrl(), traceConfig.getAdapter());
                lastUploadTime = TimeProvider.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(response)) {
                // Rows up to the batch's last id are deleted only after a non-empty response, and
                // that id becomes lastSavedId, which saveEvent uses to count new rows.
                if (db.deleteUntil(nextId)) {
                    lastSavedId = nextId;
                }
            }
            handleUploadResult(response);
        }
    }

    private void uploadEvent(TraceEvent2 event) {
        ensureExecutor();
        uploadExecutor.execute(new SingleUploadTask(event));
    }

    private void uploadSaved(long id, String json) {
        ensureExecutor();
        uploadExecutor.execute(new SavedUploadTask(id, json));
    }

    /**
     * Skipped without network. A request is also dropped while any task is already waiting in the
     * queue, because a waiting batch task reads the database when it starts.
     */
    private void scheduleUpload(boolean checkThreshold, int maxCount) {
        ensureExecutor();
        if (!StringUtils.isNetworkAvailable(context)) {
            return;
        }
        BlockingQueue<Runnable> queue = uploadExecutor.getQueue();
        if (queue != null && queue.size() >= 1) {
            return;
        }
        uploadExecutor.execute(new CacheUploadTask(checkThreshold, maxCount));
    }

    private boolean foreground = false;
    private String foregroundState = null;
    /**
     * Counts activities that are started and not yet stopped; reaching zero marks the app as gone
     * to background.
     */
    private int activityCount = 0;
    private long foregroundStartTime = 0;

    /**
     * Lifecycle tracking works only when the context passed to init is the Application; any other
     * context gets no foreground or background events.
     */
    private void registerActivityCallbacks() {
        if (context instanceof Application) {
            Application app = (Application) context;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Resets a negative count to zero before counting this start.
                    if (activityCount < 0) {
                        activityCount = 0;
                    }
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Only the first resume after being in background counts: it records the start
                    // time, sends startUp 6 on the first launch and 7 afterwards, and tells the
                    // event thread that the app is in foreground.
                    if (!foreground) {
                        foreground = true;
                        foregroundStartTime = TimeProvider.currentTimeMillis();
                        Logger2.debug("XMTraceApi", "应用进入前台------");
                        if (firstLaunch) {
                            firstLaunch = false;
                            new EventBuilder().startUp(6).send();
                        } else {
                            new EventBuilder().startUp(7).send();
                        }
                        foregroundState = null;
                        if (isTraceEnabled() && getEventHandler() != null) {
                            getEventHandler().sendMessage(eventHandler.obtainMessage(EventHandler.MSG_EVENT_BG, EventHandler.STATE_FG, 0));
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // When the count reaches zero the app is treated as gone to background: the
                    // event thread is told to consider an upload, and the screen state tells an
                    // app sent to the background apart from a locked screen.
                    activityCount--;
                    if (activityCount <= 0) {
                        foreground = false;
                        if (isTraceEnabled() && getEventHandler() != null) {
                            getEventHandler().sendMessage(eventHandler.obtainMessage(EventHandler.MSG_EVENT_BG, EventHandler.STATE_BG, 0));
                        }
                        boolean screen = isScreenOn2();
                        if (screen) {
                            foregroundState = "background";
                        } else {
                            foregroundState = "lockScreen";
                        }
                        long timestamp = TimeProvider.currentTimeMillis();
                        long duration = timestamp - foregroundStartTime;
                        foregroundStartTime = 0;

                        if (duration > 0) {
                            // Rounded up to whole seconds: 12,300 ms gives 13. The event is
                            // flagged, so saveEvent may upload it on its own.
                            long seconds = (long) Math.ceil(duration / 1000.0);
                            new EventBuilder().setMetaId(10548).setEventName("background").putParam("durationTime", "" + seconds).flag().send();
                        }
                        Logger2.debug("XMTraceApi", "应用进入后台------" + screen);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    /**
     * The response may carry enable, sampling, configVersion, pushSize and cid; a missing enable
     * or sampling counts as true. Example: enable true with an unmatched sampling takes the
     * disable branch, so the trace flag is turned off, yet the enabled field is set to true.
     * isTraceEnabled is then false unless cacheOnly is set, and the queued setEnabled(false) later
     * clears the field.
     */
    private void handleUploadResult(String result) {
        Logger2.debug("XMTraceApi", "上传数据回调： " + result);
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject response = new JSONObject(result);
            Boolean enable = null;
            if (response.has("enable")) {
                enable = response.optBoolean("enable");
            }

            RangeMatcher sampling = null;
            if (response.has("sampling")) {
                // The sampling range is matched against the hash of appKey, or 0 when appKey is
                // null.
                sampling = new RangeMatcher(response.optJSONObject("sampling"), appKey == null ? 0 : appKey.hashCode());
            }

            boolean samplingMatched = sampling == null ? true : sampling.matched;
            boolean enableValue = enable == null ? true : enable;
            if (enableValue && samplingMatched) {
                if (!enabled || !traceConfig.isTraceEnabled()) {
                    traceConfig.setTraceEnabled(true);
                    setEnabledOnMain(true);
                }
                enabled = true;
            } else if (!enableValue || !samplingMatched) {
                if (enabled && traceConfig.isTraceEnabled()) {
                    traceConfig.setTraceEnabled(false);
                    setEnabledOnMain(false);
                }
                enabled = enableValue;
            }

            String configVersion = response.optString("configVersion");
            traceConfig.setPushSize(response.optInt("pushSize"));
            int cid = response.optInt("cid");
            ConfigInfo.VersionInfo versionInfo = new ConfigInfo.VersionInfo(null, configVersion, cid);
            // A changed config version starts a download, and shouldUpdateConfig stores the new
            // version first.
            if (shouldUpdateConfig(versionInfo)) {
                downloadConfig(versionInfo);
            }

            // Buffered events are discarded once tracing is off, so they are not replayed later.
            if (!isTraceEnabled()) {
                clearPendingEvents();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setEnabled may call initTrace, which registers lifecycle callbacks and a broadcast receiver,
     * so it is run on the main thread rather than on an upload thread.
     */
    private void setEnabledOnMain(final boolean e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setEnabled(e);
            }
        });
    }

    /**
     * If the lookup throws, the screen is assumed to be on, so going to background is recorded as
     * "background" rather than "lockScreen".
     */
    private boolean isScreenOn2() {
        try {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return manager.isScreenOn();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Builds events that skip config matching: send creates a TraceEvent2 with dataId 0 and posts
     * it as MSG_ADD_EVENT_LOG straight to saveEvent. pageStarts and currentPage are static, so
     * every builder shares the page start times and the current page.
     */
    public static class EventBuilder {
        private int metaId;
        private String eventName;
        private String pageName;
        private boolean flagged = false;
        private List<PageConfig.ResourceInfo> resources;
        /**
         * Defaults to 6; only startUp changes it, and send flags a startUp event for immediate
         * upload only when it is 6.
         */
        private int priority = 6;

        /**
         * Start times of page views that have not yet exited, keyed by page name; pageExit takes
         * its entry out to compute the duration.
         */
        private static ConcurrentMap<String, PendingEvent> pageStarts = new ConcurrentHashMap<>();

        private Map<String, String> params = new HashMap<>();

        public EventBuilder(int serviceId, String eventType) {
            this.metaId = serviceId;
            this.eventName = eventType;
        }

        /**
         * Starts with metaId -1 and no name, so send rejects the event unless a setter fills in
         * both.
         */
        public EventBuilder() {
            this(-1, null);
        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder setMetaId(int metaId) {
            this.metaId = metaId;
            return this;
        }

        public static String takeSource() {
            return TraceEvent.takeSourceModule();
        }

        //type=6/7 6->启动应用 7->app从后台进入前台
        public EventBuilder startUp(int type) {
            this.eventName = "startUp";
            this.metaId = 1050;
            this.priority = type;
            if (type == 6) {
                params.put("fromBack", "0");
            } else if (type == 7) {
                params.put("fromBack", "1");
            }
            return this;
        }

        public EventBuilder pageView(int logId, String pageName) {
            return pageView(logId, pageName, null);
        }

        /**
         * Besides filling the parameters, the page name is registered as the TraceEvent source.
         */
        public EventBuilder pageView(int logId, String pageName, Map<String, String> pageParams) {
            this.eventName = "pageview";
            this.metaId = logId;
            this.pageName = pageName;
            params.put("currPage", pageName);

            if (pageParams != null) {
                params.putAll(pageParams);
            }
            TraceEvent.setSource(pageName);
            return this;
        }

        @Deprecated
        public EventBuilder pageExit(int logId, String pageName) {
            return pageExit(logId, pageName, null);
        }

        /**
         * The page name is optional here; send falls back to the current page when it is empty.
         */
        @Deprecated
        public EventBuilder pageExit(int logId, String pageName, Map<String, String> pageParams) {
            this.eventName = "pageExit";
            this.metaId = logId;
            this.pageName = pageName;
            params.put("currPage", pageName);

            if (pageParams != null) {
                params.putAll(pageParams);
            }
            return this;
        }

        public EventBuilder click(int logId) {
            return click(logId, null, null);
        }

        /**
         * A module name is stored as currModule and as TraceEvent's source module, which the next
         * pageview's send reads through takeSource as prevModule.
         */
        public EventBuilder click(int logId, String moduleName, Map<String, String> attrs) {
            eventName = "click";
            this.metaId = logId;
            if (attrs != null) {
                params.putAll(attrs);
            }
            if (moduleName != null) {
                params.put("currModule", moduleName);
                TraceEvent.setSourceModule(moduleName);
            }
            return this;
        }

        public EventBuilder clickButton(int serviceId) {
            return clickButton(serviceId, null);
        }

        public EventBuilder clickButton(int logId, Map<String, String> attrs) {
            this.eventName = "clickButton";
            this.metaId = logId;
            if (attrs != null) {
                params.putAll(attrs);
            }

            return this;
        }

        public EventBuilder putParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Flagged events take the individual upload path in saveEvent when the cache is below the
         * upload threshold.
         */
        public EventBuilder flag() {
            this.flagged = true;
            return this;
        }

        /**
         * An empty name or a metaId of 0 or less throws in debug builds and is silently dropped
         * otherwise.
         */
        public void send() {
            if (TextUtils.isEmpty(eventName)) {
                if (StringUtils.isDebug(TraceManager.getInstance().getContext())) {
                    throw new NullPointerException("埋点创建失败 serviceId 不能为空！");
                }
                return;
            }
            if (metaId <= 0) {
                if (StringUtils.isDebug(TraceManager.getInstance().getContext())) {
                    throw new NullPointerException("埋点创建失败 metaId 不能是小于等于0 的数字！");
                }
                return;
            }
            // prevPage is read before currentPage is replaced. Example: while on page A, pageView
            // B gives prevPage A and then makes B current with a fresh start time.
            if ("pageview".equals(eventName)) {
                params.put("pageShowNum", "1");
                String moduleName = takeSource();
                if (moduleName != null) {
                    params.put("prevModule", moduleName);
                }
                params.put("prevPage", previousPageName());
                PendingEvent pe = new PendingEvent(this.pageName, SystemClock.elapsedRealtime());
                pageStarts.put(this.pageName, pe);
                currentPage = pe;
            } else if ("pageExit".equals(eventName)) {
                if (TextUtils.isEmpty(this.pageName)) {
                    this.pageName = currentPageName();
                }
                if (this.pageName == null) {
                    return;
                }
                PendingEvent pe = pageStarts.remove(this.pageName);
                if (pe != null) {
                    long duration = SystemClock.elapsedRealtime() - pe.time;
                    duration = (long) Math.ceil(duration / 1000.0);
                    params.put("durationTime", "" + duration);
                } else {
                    params.put("durationTime", "0");
                }
            }
            // Events that name no page are attributed to the current page, which may be null.
            if (TextUtils.isEmpty(params.get("currPage"))) {
                params.put("currPage", currentPageName());
            }
            TraceEvent2 event2 = new TraceEvent2(this.eventName, TimeProvider.currentTimeMillis(), 0, metaId, params, true, baseTime, resources, PopupTraceAspect.nextSequence(), 0);
            // The event is discarded silently when tracing is off or the event thread has not been
            // created.
            if (TraceManager.getInstance() != null && TraceManager.getInstance().isTraceEnabled() && TraceManager.getInstance().getEventHandler() != null) {
                if ("startUp".equals(event2.eventName) && priority == 6) {
                    event2.setFlagged(true);
                }
                if (flagged) {
                    event2.setFlagged(true);
                }
                TraceManager.getInstance().getEventHandler().sendMessage(TraceManager.getInstance().getEventHandler().obtainMessage(EventHandler.MSG_ADD_EVENT_LOG, event2));
            }
        }

        private String currentPageName() {
            if (currentPage != null) {
                return currentPage.name;
            }
            return null;
        }

        /**
         * Side effect: the outgoing page is also set as TraceEvent's next page id. With no page
         * yet it returns an empty string rather than null.
         */
        private String previousPageName() {
            if (currentPage != null) {
                String oldPage = currentPage.name;
                TraceEvent.setNextPageId(oldPage);
                return oldPage;
            }
            return "";
        }

        /**
         * Shared by every builder; set by each pageview send and read by the page name helpers.
         */
        private static PendingEvent currentPage = null;
    }

    /**
     * Runs on the trace event thread, so config installs, event processing, event saves and upload
     * triggers never overlap with one another; timers and the upload executor still run on their
     * own threads.
     */
    class EventHandler extends Handler {
        public static final int MSG_LOAD_PAGE_CONFG = 1;
        public static final int MSG_UPDATE_PAGE_CONFG = 2;
        public static final int MSG_PROCESS_EVENT2 = 4;
        public static final int MSG_ADD_EVENT_LOG = 5;

        //检测是否需要上传数据的消息
        public static final int MSG_TRIGGER_UPLOAD = 50;
        public static final int MSG_DOWNLOAD_CONFIG = 48;
        public static final int MSG_REQUEST_CONFIG_FILES = 49;
        public static final int MSG_CLEAR_DB = 51;
        public static final int MSG_EVENT_BG = 8;

        public static final int STATE_FG = 9;
        public static final int STATE_BG = 16;

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // configReady is set even when no config arrived (a failed local load posts null);
                // pageInfo then stays null, so events keep buffering until MSG_UPDATE_PAGE_CONFG
                // delivers a config.
                case MSG_LOAD_PAGE_CONFG: {
                    if (!(msg.obj instanceof TraceConfig)) {
                        configReady = true;
                        return;
                    }
                    TraceConfig pageInfo = (TraceConfig) msg.obj;
                    pageInfo = pageInfo.prepare();
                    setPageInfo(pageInfo);
                    configReady = true;
                    break;
                }
                // Installs a newer config without touching configReady.
                case MSG_UPDATE_PAGE_CONFG: {
                    if (!(msg.obj instanceof TraceConfig)) {
                        return;
                    }
                    TraceConfig config = (TraceConfig) msg.obj;
                    config = config.prepare();
                    setPageInfo(config);
                    break;
                }
                // Requests a batch upload with no threshold check.
                case MSG_TRIGGER_UPLOAD: {
                    scheduleUpload(false, 0);
                    break;
                }
                case MSG_PROCESS_EVENT2: {
                    if (!(msg.obj instanceof TraceEvent)) {
                        return;
                    }
                    TraceEvent event = (TraceEvent) msg.obj;
                    handleEvent(event);
                    break;
                }
                case MSG_ADD_EVENT_LOG: {
                    if (!(msg.obj instanceof TraceEvent2)) {
                        return;
                    }
                    TraceEvent2 event = (TraceEvent2) msg.obj;
                    saveEvent(event);
                    break;
                }
                // obj is a three-element array: success flag, the original request and the result;
                // any other length is ignored. A failed main request counts toward the backoff and
                // schedules retry type 1. A result with version infos resets the backoff, records
                // in slot 1 that main versions arrived, downloads changed main configs and passes
                // extra configs to ConfigStore.
                case MSG_REQUEST_CONFIG_FILES: {
                    Object[] args = (Object[]) msg.obj;
                    if (args.length != 3) {
                        return;
                    }

                    boolean success = (Boolean) args[0];
                    ConfigInfo.RequestInfo request = (ConfigInfo.RequestInfo) args[1];
                    ConfigInfo.ResultInfo version = null;
                    if (success && args[2] != null) {
                        version = (ConfigInfo.ResultInfo) args[2];
                    }
                    if (!success && request.type == ConfigInfo.TYPE_MAIN) {
                        RetryScheduler.getInstance().onFailure();
                        RetryScheduler.getInstance().scheduleRetry(1);
                    }
                    if (version == null || version.versionInfos == null) {
                        return;
                    }
                    RetryScheduler.getInstance().resetRetry();
                    for (ConfigInfo.VersionInfo versionInfo : version.versionInfos) {
                        if (versionInfo.type == ConfigInfo.TYPE_MAIN) {
                            configState.set(1, 2);
                            if (!TextUtils.isEmpty(versionInfo.configVersion)) {
                                if (shouldUpdateConfig(versionInfo)) {
                                    downloadConfig(versionInfo);
                                }
                            }
                        } else if (versionInfo.type == ConfigInfo.TYPE_EXTRA) {
                            ConfigStore.getInstance().updateConfig(versionInfo.getName(), versionInfo);
                        }
                    }
                    ConfigStore.getInstance().markInitialized();
                    break;
                }
                // Status 0 means success: a non-polling request stores the downloaded version in
                // memory and persistently, and a polling one updates ConfigStore. On failure, only
                // non-polling downloads back off with retry type 2, and every failure is reported
                // to the adapter with name, status, version and error message.
                case MSG_DOWNLOAD_CONFIG: {
                    if (!(msg.obj instanceof ConfigDownloader.ConfigRequest)) {
                        return;
                    }
                    ConfigDownloader.ConfigRequest r = (ConfigDownloader.ConfigRequest) msg.obj;
                    if (r.status == 0) {
                        if (!r.polling) {
                            traceConfig.setDownloadedVersion(r.versionInfo);
                            traceConfig.saveDownloadedVersion(getContext(), r.versionInfo);
                        } else {
                            ConfigStore.getInstance().updateVersion(r.versionInfo);
                        }
                        RetryScheduler.getInstance().resetRetry();
                    } else {
                        if (!r.polling) {
                            RetryScheduler.getInstance().onFailure();
                            RetryScheduler.getInstance().scheduleRetry(2);
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("os", r.versionInfo.getName());
                        map.put("result", "" + r.status);
                        map.put("version", r.versionInfo.version);
                        map.put("errMsg", r.errorMessage);
                        traceConfig.getAdapter().postEvent("download", "traceConfig", map);
                    }
                    break;
                }
                // Exceptions are printed so a failed clear does not propagate out of the handler.
                case MSG_CLEAR_DB: {
                    try {
                        clearDbCache();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Foreground messages are ignored. Going to background uploads the cache only when
                // the last upload was at least two minutes ago and rows exist: with the last
                // upload 90 seconds ago nothing is sent.
                case MSG_EVENT_BG: {
                    if (msg.arg1 == STATE_FG) {
                        return;
                    }
                    long timestamp = TimeProvider.currentTimeMillis();
                    if ((timestamp - lastUploadTime) < 2 * 60 * 1000) {
                        return;
                    }
                    if (CacheDb.getInstance(context).getCount() <= 0) {
                        return;
                    }

                    scheduleUpload(false, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
