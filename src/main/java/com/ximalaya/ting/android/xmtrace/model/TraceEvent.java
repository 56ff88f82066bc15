/*
 * Builds one tracking event from a source object and a key, matches it against a loaded
 * TraceConfig, and turns the configured attribute expressions into string arguments (mArgs) plus
 * optional resource items, using reflection over the source's fields. A caller gets an event from
 * create and then runs one of the apply or find methods; the matched config fills the page name,
 * page id and meta id before the arguments are built. Static fields hold state shared by all
 * events: the current page session, page start times and visit counts, a stack of pending traces,
 * and a one-shot source module. An exposure event (eventType 0) records its start under its page
 * key, and a later departure event with the same key reads and removes that start to compute the
 * stay time.
 */
package com.ximalaya.ting.android.xmtrace.model;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.ximalaya.ting.android.time.TimeProvider;
import com.ximalaya.ting.android.xmtrace.TraceManager;
import com.ximalaya.ting.android.xmtrace.TraceTypes;
import com.ximalaya.ting.android.xmtrace.log.Logger2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceEvent {

    /**
     * Used as a stack: an exposure pushes its page name here, and a later applyPageIds pops the
     * newest entry as the page title.
     */
    public static List<PendingTrace> sPendingTraces = new ArrayList();

    /**
     * Resource entries, each carrying its computed extras; this may be the list shared through
     * PageConfig.ResourceInfo.allResources rather than one owned by this event.
     */
    @Expose
    public List<PageConfig.ResourceInfo> mItems;

    /**
     * A copy of the matched track's descriptive fields, made by copyTrack so that edits here do
     * not reach the shared config.
     */
    @Expose
    public PageConfig.TrackConfig mActiveConfig;

    /**
     * applyEvent and findEventConfig read eventType from this and write the matched name, ids and
     * reported flag into it, so it must be set before either runs.
     */
    @Expose
    public PageConfig.EventConfig mPageConfig;

    /**
     * Exposure thresholds copied from a page summary by applyPageSummary.
     */
    @Expose
    public PageConfig.ExposureConfig mExtra;

    public transient Map<String, String> mAttrs;

    /**
     * getCallback returns null when this is unset or the provider has been collected; applyEvent
     * then does not query it for page data.
     */
    private transient WeakReference<TraceTypes.TraceProvider> mCallbackRef;

    /**
     * Counts conversion errors by argument name and error code. reportError does nothing while it
     * is null, and startPageCount only counts a visit while it is null.
     */
    private transient CounterMap mListener;

    /**
     * Source module remembered per page id, so later exposures of the same page reuse the first
     * one they consumed.
     */
    private static Map<String, SourceModule> sPageModules = new HashMap();

    /**
     * One-shot source module: set by setSourceModule or by a type "3" attribute, and cleared by
     * takeSourceModule, clearSourceModule or the first restorePageModule that uses it.
     */
    private static SourceModule sPendingModule = null;

    /**
     * Holds the matched config's metaId; applyPageSummary stores the exposure minRatio here
     * instead. It is only sent along in error reports.
     */
    private transient int mMetaId;

    /**
     * Compared with PageSummary.pageId to choose the page summary in findPageTrack and
     * applyPageSummary.
     */
    private transient String mKey;

    /**
     * Object read by "append#data" expressions. It falls back to the current session's page data
     * at construction, and applyEvent may fetch it from the callback.
     */
    private transient Object mPageData;

    /**
     * Page name of the session current when this event was built, captured only for event types 0
     * and 2; applyPageIds and applySourcePage prefer it over this event's own name.
     */
    private transient String mRootPage;

    private transient String mOverrideId;

    /**
     * The source passed to create; "pageData" expressions read from it instead of the bundle for
     * event types 3 and 4.
     */
    private transient Object mTarget;
    /**
     * -1 until set; create always passes a value.
     */
    private transient int mEventType = -1;
    /**
     * Attribute list from the matched config, consumed by buildParams or buildLegacyParams.
     */
    private transient List<PageConfig.AttributeInfo> mParams;

    @Expose
    private String mPageName;

    private transient String mViewId;

    @Expose
    private HashMap<String, String> mArgs;

    private transient String mPageId;

    @Expose
    private int mFlags = 0;

    private transient String mPageTitle;

    @Expose
    private long mTimestamp;

    private int mIndex;
    private transient Bundle mBundle;
    private transient String mPageKey;
    private transient String mPageModule;
    private transient String mFilterKey;
    private transient Object mSource;
    /**
     * Monotonic time from SystemClock.elapsedRealtime, used for stay time so that wall-clock
     * changes do not skew it.
     */
    private transient long mStartTime;
    private long mSeq;
    /**
     * Never null after the public constructor path; fillSpecial reads its fields by name through
     * reflection.
     */
    private transient PageInfo mTraceInfo;
    private TraceEvent() {
        mParams = null;
        mPageKey = null;
    }

    /**
     * Every value is stored as given except the timestamp, which falls back to the current time
     * when it is zero or negative. The trace info becomes an empty PageInfo when none is passed,
     * and fillFromGlobal then inherits page context from the session.
     */
    private TraceEvent(long timestamp, String page, Bundle bundle, String pageName, String pageId, String pageTitle, String pageModule, String viewId, String filterKey, Object source, PageInfo traceInfo, int eventType, long seq) {
        this.mPageKey = page;
        this.mBundle = bundle;
        this.mPageName = pageName;
        this.mPageId = pageId;
        this.mPageTitle = pageTitle;
        this.mPageModule = pageModule;
        this.mViewId = viewId;
        this.mFilterKey = filterKey;
        this.mSource = source;
        this.mEventType = eventType;
        this.mArgs = new HashMap<>();
        this.mTimestamp = timestamp;

        if (timestamp <= 0) {
            this.mTimestamp = TimeProvider.currentTimeMillis();
        }
        this.mStartTime = SystemClock.elapsedRealtime();
        this.mParams = null;
        this.mSeq = seq;
        if (traceInfo == null) {
            this.mTraceInfo = new PageInfo();
        } else {
            this.mTraceInfo = traceInfo;
        }
        // Runs last because it checks mBundle and mPageData and keeps them when they are already
        // set.
        fillFromGlobal();
    }

    /**
     * For event types 0 and 2 only: takes the current session's page name, and takes its bundle
     * and page data when this event has none of its own.
     */
    private void fillFromGlobal() {
        if (this.mEventType == 0 || this.mEventType == 2) {
            this.mRootPage = getCurrentPageName();
            Bundle bundle = resolveBundle();
            this.mBundle = bundle;
            this.mPageData = resolveData();
        }
    }

    /**
     * Every other field starts null or zero, so the page name, ids and view id must be filled
     * later, for example by a config match or by other members of the class, before matching
     * against them.
     */
    public static TraceEvent create(Object source, String key, int eventType, long seq) {
        TraceEvent event = new TraceEvent(0, null, null, null, null, null, null, null, null, null, null, eventType, seq);
        event.mTarget = source;
        event.mKey = key;
        return event;
    }

    public TraceTypes.TraceProvider getCallback() {
        WeakReference<TraceTypes.TraceProvider> weakReference = this.mCallbackRef;
        return weakReference != null ? weakReference.get() : null;
    }

    public long getSeq() {
        return this.mSeq;
    }

    /**
     * Last fallback for the page key in applySourcePage; each exposure in applyEvent clears it.
     */
    private static transient String sSourceName = null;

    /**
     * The most recent exposure event that reached applyEvent; later events read their page name,
     * bundle and page data from it.
     */
    private static TraceSession sSession;

    public static void setSource(String source) {
        sSourceName = source;
    }

    /**
     * Visit state per page key: a remembered page title and a count that never drops below zero.
     */
    public static class PageState {
        private String pageName;
        private int count;

        public PageState(String name, int count) {
            this.pageName = name;
            this.count = count;
        }

        public String getPageName() {
            return this.pageName;
        }

        public void setPageName(String name) {
            this.pageName = name;
        }

        public int getCount() {
            return this.count;
        }

        public void increment() {
            this.count++;
        }

        public void decrement() {
            // Guards the floor at zero, so a decrement without a matching increment leaves the
            // count unchanged.
            if (this.count > 0) {
                this.count--;
            }
        }
    }

    public static class SourceModule {
        public String name;
        public String value;

        public SourceModule(String key, String value) {
            this.name = key;
            this.value = value;
        }
    }

    private static Map<String, Long> sPageStartTimes = new HashMap<>();
    private static Map<String, PageState> sPageStates = new HashMap<>();
    private static String sLastPageId = null;
    private static String sNextPageId = null;

    /**
     * Pairs the most recent exposure event with the wall-clock time at which applyEvent started
     * it.
     */
    public static class TraceSession {
        public long startTime;
        public TraceEvent event;

        public TraceSession(long time, TraceEvent event) {
            this.startTime = time;
            this.event = event;
        }
    }

    /**
     * Only the page name is ever read back (by applyPageIds, through pollPending); the key, id and
     * flags are just stored.
     */
    public static class PendingTrace {
        private String pageKey;
        private String pageName;
        private String pageId;
        private int flags;

        public PendingTrace(String key, String name, String eventId, int flags) {
            this.pageKey = key;
            this.pageName = name;
            this.pageId = eventId;
            this.flags = flags;
        }

        public String getPageName() {
            return this.pageName;
        }
    }

    public Bundle getBundle() {
        return this.mBundle;
    }

    public Object getPageData() {
        return this.mPageData;
    }

    public void setPageData(Object obj) {
        this.mPageData = obj;
    }

    public String getPageKey() {
        return this.mPageKey;
    }

    /**
     * Drops any pending source module before matching, so a module left by an earlier event cannot
     * leak into this one's arguments.
     */
    public void applyConfig(TraceConfig config) {
        clearSourceModule();
        PageConfig.TrackConfig track = findTrackConfig(config);
        if (track != null) {
            applyTrack(track);
        }
    }

    /**
     * Matching runs in two passes over configs whose trackStatus holds the view id prefix. For
     * example, view id "12-3-4" with title "Home" gives prefix "12" and titled id "12Home-3-4".
     * Pages keyed by "12Home" are first searched for track viewId "12Home-3-4", and only if that
     * fails are pages keyed by "12" searched for "12-3-4".
     */
    public PageConfig.TrackConfig findTrackConfig(TraceConfig config) {
        PageConfig.TrackConfig trackConfig = null;
        if (config == null) {
            return null;
        }
        if (config.configs == null) {
            return null;
        }
        // The prefix is the view id up to its first "-"; a view id with no "-" is its own prefix.
        String prefix = this.mViewId.split("-")[0];
        String titledPrefix = prefix + this.mPageTitle;
        List<PageConfig> prefixMatches = new ArrayList();
        List<PageConfig> titledMatches = new ArrayList<>();

        // A page goes in at most one list, since the plain prefix wins when both keys are present
        // in its trackStatus.
        for (PageConfig pageConfig : config.configs) {
            if (pageConfig.trackStatus != null) {
                if (pageConfig.trackStatus.get(prefix) != null) {
                    prefixMatches.add(pageConfig);
                } else if (pageConfig.trackStatus.get(titledPrefix) != null) {
                    titledMatches.add(pageConfig);
                }
            }
        }

        // View id with the page title inserted after the first segment
        String titledViewId = null;
        if (!TextUtils.isEmpty(this.mPageTitle)) {
            titledViewId = prefix + this.mPageTitle + this.mViewId.substring(prefix.length());
        }

        // break leaves only the inner loop, so when several pages hold a matching track, the last
        // page scanned supplies the track and the page fields.
        if (titledMatches.size() > 0 && !TextUtils.isEmpty(titledViewId)) {
            for (PageConfig pageConfig : titledMatches) {
                for (PageConfig.TrackConfig track : pageConfig.tracks) {
                    if (titledViewId.equals(track.viewId)) {
                        trackConfig = track;
                        this.mPageName = pageConfig.pageName;
                        this.mPageId = pageConfig.pageId;
                        // Only the titled pass rewrites mViewId, here to the titled form, for
                        // example "12Home-3-4".
                        this.mViewId = trackConfig.viewId;
                        break;
                    }
                }
            }
        }

        // The plain pass runs only when the titled pass found nothing, and it keeps mViewId
        // unchanged.
        if (trackConfig == null && prefixMatches.size() > 0) {
            for (PageConfig pageConfig : prefixMatches) {
                for (PageConfig.TrackConfig track : pageConfig.tracks) {
                    if (this.mViewId.equals(track.viewId)) {
                        trackConfig = track;
                        this.mPageName = pageConfig.pageName;
                        this.mPageId = pageConfig.pageId;
                        break;
                    }
                }
            }
        }

        Logger2.debug("FindConfig", "寻找配置项：\n" + (trackConfig == null ? "没有找到相关的配置项 viewid: " + this.mViewId : trackConfig.toString()));
        return trackConfig;
    }

    public void applyCachedConfig(TraceConfig config) {
        PageConfig.TrackConfig trackConfig = findCachedConfig();
        if (trackConfig != null) {
            applyTrack(trackConfig);
        }
    }

    /**
     * Looks in the static TraceConfig.pageTraces cache by page id, then in that entry's trackMap
     * by filter key, and returns the first scroll track whose viewId equals mViewId. It returns
     * null when the filter key or page id is empty, or when the entry or its list is missing or
     * empty.
     */
    public PageConfig.TrackConfig findCachedConfig() {
        if (!TextUtils.isEmpty(this.mFilterKey) && !TextUtils.isEmpty(this.mPageId)) {
            TraceConfig.PageTraceInfo entry = TraceConfig.pageTraces.get(this.mPageId);
            if (entry == null) {
                return null;
            }
            List<PageConfig.ScrollTrack> tracks = entry.trackMap.get(this.mFilterKey);
            if (tracks != null && tracks.size() != 0) {
                for (PageConfig.ScrollTrack track : tracks) {
                    if (track.viewId.equals(this.mViewId)) {
                        // On a hit the page name and id are taken from the cache entry so that the
                        // event reports under that page.
                        this.mPageName = entry.pageName;
                        this.mPageId = entry.pageId;
                        return track;
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }

    public void applyPageTrack(TraceConfig config) {
        PageConfig.TrackConfig trackConfig = findPageTrack(config);
        if (trackConfig != null) {
            applyTrack(trackConfig);
        }
    }

    /**
     * Picks summaries whose pageId equals mKey and returns the first track with the same view id.
     * A matching summary whose tracks list is null ends the search at once with null, even if a
     * later summary would match. Unlike findTrackConfig, it does not change the page name or id.
     */
    private PageConfig.TrackConfig findPageTrack(TraceConfig config) {
        if (config.pageConfigs != null && config.pageConfigs.size() != 0) {
            for (PageConfig.PageSummary pageSummary : config.pageConfigs) {
                if (pageSummary.pageId.equals(this.mKey)) {
                    if (pageSummary.tracks == null) {
                        return null;
                    }
                    for (PageConfig.TrackConfig track : pageSummary.tracks) {
                        if (track.viewId.equals(this.mViewId)) {
                            return track;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Only the first summary that matches mKey and has an exposure is used; because of the break,
     * later summaries are ignored.
     */
    public void applyPageSummary(TraceConfig config) {
        if (config.pageConfigs != null && config.pageConfigs.size() != 0) {
            for (PageConfig.PageSummary pageSummary : config.pageConfigs) {
                if (pageSummary.pageId.equals(this.mKey) && pageSummary.exposure != null) {
                    PageConfig.ExposureConfig exposureConfig = new PageConfig.ExposureConfig();
                    exposureConfig.minDuration = pageSummary.exposure.minDuration;
                    exposureConfig.minRatio = pageSummary.exposure.minRatio;
                    exposureConfig.name = pageSummary.exposure.name;
                    // The meta id here comes from minRatio, not from a metaId field.
                    this.mMetaId = exposureConfig.minRatio;
                    this.mExtra = exposureConfig;
                    if (pageSummary.exposure.attrs != null && pageSummary.exposure.attrs.size() > 0) {
                        // Runs before buildParams so that the page key in mTraceInfo is set when
                        // any "special" expression reads it.
                        applySourcePage(this);
                        this.mParams = pageSummary.exposure.attrs;

                        this.mArgs = (HashMap) buildParams(this.mParams);
                    }
                    break;
                }
            }
        }
    }

    public void applyEventConfig(TraceConfig config) {
        PageConfig.EventConfig eventConfig = findEventConfig(config);
        if (eventConfig != null) {
            applyEvent(eventConfig);
        }
    }

    /**
     * With a page title, an exact match on pageId+title is preferred, for example "p1Home" for id
     * "p1" and title "Home". Otherwise the first config whose pageId is just "p1" is used. Without
     * a title, the first exact page id match is used. The exposure config is returned for
     * eventType 0, and the departure config for any other type.
     */
    public PageConfig.EventConfig findEventConfig(TraceConfig config) {
        if (config == null) {
            return null;
        }

        if (config.configs == null) {
            return null;
        }

        int size = config.configs.size();
        String pageTitle = null;
        if (!TextUtils.isEmpty(this.mPageTitle)) {
            pageTitle = this.mPageId + this.mPageTitle;
        }
        PageConfig fallback = null;
        PageConfig matched = null;
        if (pageTitle == null) {
            for (int i = 0; i < size; i++) {
                PageConfig candidate = config.configs.get(i);
                if (candidate.pageId.equals(this.mPageId)) {
                    matched = candidate;
                    break;
                }
            }
        } else {
            // Prefer the page id combined with the title, else the first plain page id match
            for (int i = 0; i < size; i++) {
                PageConfig candidate = config.configs.get(i);
                if (candidate.pageId.equals(pageTitle)) {
                    // Adopts the combined id, so the event then reports as "p1Home" rather than
                    // "p1".
                    this.mPageId = candidate.pageId;
                    matched = candidate;
                    break;
                } else if (fallback == null && candidate.pageId.equals(this.mPageId)) {
                    fallback = candidate;
                }
            }
        }
        if (matched == null) {
            matched = fallback;
        }
        if (matched == null) {
            return null;
        }
        PageConfig.EventConfig eventConfig = null;
        if (this.mPageConfig.eventType == 0) {
            eventConfig = matched.exposure;
        } else {
            eventConfig = matched.departure;
        }
        this.mPageName = matched.pageName;
        Logger2.debug("FindConfig", "寻找页面：\n" + (eventConfig == null ? "没有找到相关的配置项 pageId: " + this.mPageId : eventConfig.toString()));
        return eventConfig;

    }

    /**
     * Takes the attributes and meta id from the track and keeps a copy of the track. It sets the
     * page key, then builds mArgs with the newer expression syntax (buildParams). Without its own
     * resources the event reuses the last shared resource list.
     */
    public void applyTrack(PageConfig.TrackConfig trackConfig) {
        this.mParams = trackConfig.attrs;
        this.mActiveConfig = new PageConfig.TrackConfig();
        this.mMetaId = trackConfig.metaId;
        copyTrack(trackConfig, this.mActiveConfig);
        applySourcePage(this);

        if (this.mParams != null && this.mParams.size() > 0) {
            this.mArgs = (HashMap) buildParams(this.mParams);
        }

        // Passing true selects buildParams for the resource extras, so they follow the same rules
        // as mArgs.
        if (trackConfig.gres != null) {
            buildExposed(true, trackConfig.gres);
        } else if (PageConfig.ResourceInfo.allResources != null) {
            this.mItems = PageConfig.ResourceInfo.allResources;
        }
    }

    private void copyTrack(PageConfig.TrackConfig from, PageConfig.TrackConfig to) {
        to.description = from.description;
        to.name = from.name;
        to.type = from.type;
        to.viewId = from.viewId;
        to.dataId = from.dataId;
        to.metaId = from.metaId;
    }

    /**
     * For exposures (eventType 0) this starts a page session, and for any other type it ends one
     * by computing stay time. It then builds arguments with buildLegacyParams and adds resources.
     * A null config leaves the event unchanged.
     */
    public void applyEvent(PageConfig.EventConfig config) {
        if (config == null) {
            return;
        }

        this.mParams = config.attrs;
        this.mPageConfig.name = config.name;
        this.mPageConfig.dataId = config.dataId;
        this.mPageConfig.description = config.description;
        this.mPageConfig.metaId = config.metaId;
        this.mMetaId = config.metaId;

        if (this.mPageConfig.eventType == 0) {
            // Becomes the session that later events read through getCurrentPageName, resolveBundle
            // and resolveData, and applySourcePage.
            sSession = new TraceSession(TimeProvider.currentTimeMillis(), this);
            sSourceName = null;
            restorePageModule();
            recordPageStart();
            // Runs before addPendingTrace below, so the trace it pops was pushed by an earlier
            // exposure, normally the page visited just before.
            applyPageIds(this);
            // Increments before fillTimes, so the first counted visit to a page reports "1".
            startPageCount();
            fillTimes();
            addPendingTrace(new PendingTrace(this.mPageKey, this.mPageName, this.mPageId, 4112));
            applySourcePage(this);
        } else {
            this.mTraceInfo.pageKey = this.mPageName;
            // Uses mStartTime of this departure as the end, against the start recorded by the
            // earlier exposure with the same page key.
            fillStayTime();
        }

        if (this.mParams != null && this.mParams.size() > 0) {
            if (this.mTraceInfo.pageKey == null) {
                this.mTraceInfo.pageKey = this.mPageName;
            }

            TraceTypes.TraceProvider getCallbackWrapped = getCallback();

            // Existing page data or no callback both mean the event goes ahead; only a callback
            // that returns null page data stops it.
            if (this.mPageData != null || getCallbackWrapped == null) {
                this.mPageConfig.setReported(false);
            } else {
                this.mPageData = getCallbackWrapped.getValue();
                if (this.mPageData == null) {
                    // With no data to read, the event is marked reported, the visit count is taken
                    // back, and the return skips argument and resource building.
                    this.mPageConfig.setReported(true);
                    endPageCount();
                    return;
                }
                this.mPageConfig.setReported(false);
            }
            this.mArgs = (HashMap) buildLegacyParams(this.mParams);
        }
        if (config.gres != null) {
            buildExposed(false, config.gres);
        } else if (PageConfig.ResourceInfo.allResources != null) {
            this.mItems = PageConfig.ResourceInfo.allResources;
        }
    }

    /**
     * Builds the values for each attribute by type: "2" stores the expression as a constant, "3"
     * stores it and also sets the pending source module. Any other type is an expression:
     * "special.…" reads mTraceInfo, "pageData.…" reads the bundle or the target, and the rest are
     * "datas.…" paths walked from the source's data. A failing attribute is skipped and reported,
     * and the loop goes on with the next one.
     */
    private Map<String, String> buildParams(List<PageConfig.AttributeInfo> params) {
        String pageUrl = "";
        Map<String, String> valueMap = new HashMap<>();
        Object data = this.mSource;
        // A TraceHolder source puts its trace id into the trace info and gives its payload as the
        // object for "datas" paths.
        if (this.mSource instanceof TraceTypes.TraceHolder) {
            this.mTraceInfo.pageId = pageUrl + ((TraceTypes.TraceHolder) this.mSource).getTraceId();
            data = ((TraceTypes.TraceHolder) this.mSource).getPayload();
        }
        for (PageConfig.AttributeInfo param : params) {
            String type = param.type;
            String name = param.name;
            String expression = param.expression;
            // Stays empty unless an exception is caught, so trackParamError is only called for
            // attributes that threw.
            Map paramMap = new HashMap(3);
            try {
                if ("2".equals(type)) {
                    putConstParam(param, valueMap);
                    continue;
                }
                if ("3".equals(type)) {
                    putSourceParam(param, valueMap);
                    continue;
                }
                String target = null;
                // Any part before a ":" is dropped, so "x:datas.a" is read as "datas.a".
                if (expression.contains(":")) {
                    String[] split = expression.split(":");
                    target = split[0];
                    expression = split[1];
                }
                if (expression.startsWith("special")) {
                    fillSpecial(expression, name, valueMap, this.mListener);
                } else if (expression.startsWith("pageData")) {
                    if (this.mTarget == null || !(this.mEventType == 3 || this.mEventType == 4)) {
                        fillValue(getBundle(), expression, name, valueMap, this.mListener);
                    } else {
                        fillValue(this.mTarget, expression, name, valueMap, this.mListener);
                    }
                } else {
                    // Removes "datas." (six characters) without checking the prefix, so an
                    // expression of some other form loses its first six characters before the
                    // walk.
                    expression = expression.substring("datas".length() + 1, expression.length());
                    String[] expressionArr = expression.split("\\.");
                    int elementIdx = 0;
                    Object childObj = data;
                    while (true) {
                        if (elementIdx >= expressionArr.length) {
                            break;
                        }
                        childObj = readMember(childObj, expressionArr[elementIdx], this.mListener);
                        // The walk stops at the last segment or at the first null. Either way one
                        // value is stored, so "datas.album.title" with a null album stores null
                        // for the name and counts error 0.
                        if (elementIdx == expressionArr.length - 1 || childObj == null) {
                            valueMap.put(name, formatValue(childObj, name, this.mListener));
                            break;
                        } else {
                            elementIdx++;
                        }
                    }
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                // Error code 2 marks a missing field; code 3 below marks any other failure.
                reportError(name, 2);
                paramMap.put("metaId", this.mMetaId);
                paramMap.put("viewId", this.mViewId);
                paramMap.put("type", expression + ": no such field ");
                paramMap.put("dataObj", data != null ? data.getClass().getSimpleName() : "data is null");
                paramMap.put("oex", param.expression);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                reportError(name, 3);
                paramMap.put("metaId", this.mMetaId);
                paramMap.put("viewId", this.mViewId);
                paramMap.put("type", expression + ": " + e.getMessage());
                paramMap.put("dataObj", data != null ? data.getClass().getSimpleName() : "data is null");
                paramMap.put("oex", param.expression);
            } catch (Exception e) {
                e.printStackTrace();
                reportError(name, 3);
                paramMap.put("metaId", this.mMetaId);
                paramMap.put("viewId", this.mViewId);
                paramMap.put("type", expression + ": " + e.getMessage());
                paramMap.put("dataObj", data != null ? data.getClass().getSimpleName() : "data is null");
                paramMap.put("oex", param.expression);
            }

            if (paramMap.size() > 0) {
                TraceManager.getInstance().trackParamError(paramMap);
            }
        }
        return valueMap;
    }

    /**
     * The expression text itself is the value, for example expression "home" stores "home" under
     * the attribute name.
     */
    private void putConstParam(PageConfig.AttributeInfo param, Map<String, String> params) {
        String name = param.name;
        String expression = param.expression;

        params.put(name, expression);
    }

    /**
     * Older form of buildParams with only constant ("2") and "special" handling. Every other
     * expression is resolved against mBundle through fillValue, type "3" included. Errors are only
     * counted, not sent to TraceManager.
     */
    private Map<String, String> buildLegacyParams(List<PageConfig.AttributeInfo> params) {
        HashMap<String, String> map = new HashMap<>();
        for (PageConfig.AttributeInfo param : params) {
            String type = param.type;
            String name = param.name;
            String expression = param.expression;
            try {
                if ("2".equals(type)) {
                    putConstParam(param, map);
                } else {
                    String target = null;
                    if (expression.contains(":")) {
                        String[] split = expression.split(":");
                        target = split[0];
                        expression = split[1];
                    }

                    if (expression.startsWith("special")) {
                        fillSpecial(expression, name, map, this.mListener);
                    } else {
                        // When both the bundle and page data are missing, the map is returned at
                        // once, so the remaining attributes, constants included, are not added.
                        if (this.mBundle == null && this.mPageData == null) {
                            return map;
                        }

                        fillValue(this.mBundle, expression, name, map, this.mListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof NoSuchFieldException) {
                    reportError(name, 2);
                } else {
                    reportError(name, 3);
                }
            }
        }

        return map;
    }

    /**
     * For each resource with attributes, adds a new item with the same name whose extras are built
     * from those attributes; resources without attributes are left out. An empty or null list
     * changes nothing.
     */
    private void buildExposed(boolean isRefactor, List<PageConfig.ResourceInfo> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        if (this.mItems == null) {
            this.mItems = new ArrayList<>();
        }
        for (PageConfig.ResourceInfo item : items) {
            String name = item.name;
            if (item.attrs != null && item.attrs.size() > 0) {
                Map<String, String> params = isRefactor ? buildParams(item.attrs) : buildLegacyParams(item.attrs);
                PageConfig.ResourceInfo newItem = new PageConfig.ResourceInfo();
                newItem.name = name;
                newItem.extras = params;
                this.mItems.add(newItem);
            }
        }
        // Shared with events whose config has no resources of its own
        PageConfig.ResourceInfo.allResources = this.mItems;
    }

    /**
     * Resolves one expression into args[argName]. A leading "pageData." is removed. A dotted path
     * starting with "append#data." is walked from mPageData. For a Bundle source, the first
     * segment is the bundle key and the rest are fields; for example "pageData.album.id" reads
     * bundle "album" and then its field "id". When the starting object is null, nothing is stored
     * and no error is counted.
     */
    private void fillValue(Object source, String expression, String argName, Map<String, String> args, CounterMap listener) throws IllegalAccessException, NoSuchFieldException {
        boolean isPageData = false;
        if (expression.startsWith("pageData")) {
            expression = expression.substring("pageData".length() + 1, expression.length());
        }

        if (expression.contains(".")) {
            if (expression.startsWith("append#data")) {
                isPageData = true;
                expression = expression.substring("append#data".length() + 1);
            }
            String[] parts = expression.split("\\.");
            Object data = source;
            if (isPageData) {
                data = this.mPageData;
            } else if (source instanceof Bundle) {
                data = ((Bundle) source).get(parts[0]);
            }

            if (data == null) {
                return;
            }

            // Starts at index 1 for a Bundle because segment 0 was already used as the bundle key.
            for (int i = (!isPageData && source instanceof Bundle) ? 1 : 0; i < parts.length; i++) {
                data = readMember(data, parts[i], listener);
                // The empty branch continues the walk; a null midway or the last segment stores
                // the value and returns.
                if (i != parts.length - 1 && data != null) {
                } else {
                    args.put(argName, formatValue(data, argName, listener));
                    return;
                }
            }
            return;
        } else if (source instanceof Bundle) {
            args.put(argName, formatValue(((Bundle) source).get(expression), argName, listener));
        } else {
            args.put(argName, formatValue(readMember(source, expression, listener), argName, listener));
        }
    }

    /**
     * Turns a value into its string form. Null gives null and counts error 0; a toString that
     * throws gives "errorValue" and counts error 1.
     */
    private String formatValue(Object obj, String argName, CounterMap listener) {
        String result = null;
        try {
            if (obj == null) {
                reportError(argName, 0);
            } else {
                result = String.valueOf(obj);
            }
        } catch (Exception e) {
            result = "errorValue";
            reportError(argName, 1);
        }

        return result;
    }

    /**
     * The text after "special." names a field of mTraceInfo, optionally followed by a map key. For
     * example "special.extra.k" reads field "extra" and then its entry "k". Segments after the
     * second are ignored, and a null field stores nothing.
     */
    private void fillSpecial(String expression, String argName, Map<String, String> args, CounterMap listener) throws IllegalAccessException, NoSuchFieldException {
        String value = expression.substring("special".length() + 1, expression.length());
        String key = null;
        if (value.contains(".")) {
            String[] parts = value.split("\\.");
            value = parts[0];
            key = parts[1];
        }
        // A name that is not a declared field of the PageInfo class throws NoSuchFieldException,
        // which the caller counts as error 2.
        Field field = this.mTraceInfo.getClass().getDeclaredField(value);
        field.setAccessible(true);
        Object special = field.get(this.mTraceInfo);
        if (special == null) {
            return;
        }

        if (special instanceof Map && key != null) {
            special = ((Map) special).get(key);
        }

        args.put(argName, formatValue(special, argName, listener));
    }

    // Reads a field, a map entry or an indexed list/array element ("name[2]")
    private Object readMember(Object source, String member, CounterMap listener) throws IllegalAccessException, NoSuchFieldException {
        // For "list[2]" the index 2 selects from a List or array field named "list". An index out
        // of range falls back to element 0, an empty container gives null, and so does a container
        // that is neither a List nor an array. A non-numeric index drops the bracket part and
        // reads the plain member.
        String value = null;
        Object obj = null;
        if (member.endsWith("]")) {
            value = member.substring(member.indexOf('[') + 1, member.indexOf(']'));
            member = member.substring(0, member.indexOf('['));
        }

        if (value != null && TextUtils.isDigitsOnly(value)) {
            Object result;
            int num = Integer.valueOf(value);
            Field field = findField(source, member);
            field.setAccessible(true);
            Object container = field.get(source);
            if (container instanceof List) {
                List list = (List) container;
                if (num >= 0 && num < list.size()) {
                    obj = list.get(num);
                } else if (list.size() > 0) {
                    obj = list.get(0);
                }
            } else if (container.getClass().isArray()) {
                int length = Array.getLength(container);
                if (num >= 0 && num < length) {
                    obj = Array.get(container, num);
                } else if (length > 0) {
                    obj = Array.get(container, 0);
                }
            }
            result = obj;
            return result;
        } else if (source instanceof Map) {
            // Map sources are read by key and never by field, so a missing key gives null rather
            // than an exception.
            return ((Map) source).get(member);
        } else {
            Field field = findField(source, member);
            if (field != null) {
                field.setAccessible(true);
                return field.get(source);
            }
            // Reached when neither the class nor any superclass declares the field.
            throw new NoSuchFieldException();
        }
    }

    // Looks the field up in the class and then its superclasses
    private Field findField(Object source, String member) {
        // Looks for a field declared on the object's own class first, then on each superclass up
        // the chain, and returns null when none declares it, so inherited private fields can be
        // read.
        try {
            return source.getClass().getDeclaredField(member);
        } catch (NoSuchFieldException e) {
            Class clsuper = source.getClass();
            while (clsuper.getSuperclass() != null) {
                try {
                    return clsuper.getSuperclass().getDeclaredField(member);
                } catch (Exception e2) {
                    clsuper = clsuper.getSuperclass();
                }
            }
            return null;
        }
    }

    /**
     * Sets the page key, and then the page title in the first form available: an override id, the
     * title remembered for this page key, the one-shot next page id, or the name of the newest
     * pending trace. A title taken from a pending trace is remembered on the page state, so later
     * visits under the same key reuse it without popping.
     */
    private void applyPageIds(com.ximalaya.ting.android.xmtrace.model.TraceEvent eventWrapper) {
        if (this.mRootPage != null) {
            this.mTraceInfo.pageKey = this.mRootPage;
        } else {
            this.mTraceInfo.pageKey = this.mPageName;
        }

        PageState state = sPageStates.get(this.mPageKey);

        if (state == null) {
            // Created on first sight of a page key, so startPageCount and fillTimes later find a
            // state to update.
            state = new PageState(null, 0);
            sPageStates.put(this.mPageKey, state);
        }

        if (this.mOverrideId != null) {
            this.mTraceInfo.pageTitle = this.mOverrideId;
        } else if (state.getPageName() != null) {
            this.mTraceInfo.pageTitle = state.getPageName();
        } else if (!TextUtils.isEmpty(sNextPageId)) {
            this.mTraceInfo.pageTitle = sNextPageId;
            // Cleared after use so that the next page id applies to one exposure only.
            sNextPageId = null;
        } else {
            PendingTrace pendingTrace = pollPending();
            if (pendingTrace != null) {
                this.mTraceInfo.pageTitle = pendingTrace.getPageName();
                state.setPageName(this.mTraceInfo.pageTitle);
            }
        }

        // Records the title just chosen, which may be null when no source gave one.
        sLastPageId = this.mTraceInfo.pageTitle;
    }

    public static void setNextPageId(String page) {
        sNextPageId = page;
    }

    public static String getCurrentPageName() {
        if (sSession != null) {
            return sSession.event.mPageName;
        }

        return null;
    }

    /**
     * Returns the pending module's value once and clears it, so a second call returns null.
     */
    public static String takeSourceModule() {
        String value = null;

        if (sPendingModule != null) {
            value = sPendingModule.value;
            sPendingModule = null;
        }

        return value;
    }

    public static void setSourceModule(String name) {
        if (name == null) {
            sPendingModule = null;
        } else {
            // Modules set here are always named "srcModule"; those set by putSourceParam keep the
            // attribute's name.
            sPendingModule = new SourceModule("srcModule", name);
        }
    }

    /**
     * Page key priority: the root page captured at construction, then the current session's page
     * name, then this event's own name, then the static source name. When none is set, the key is
     * left as it was.
     */
    private void applySourcePage(TraceEvent eventWrapper) {
        if (this.mRootPage != null) {
            this.mTraceInfo.pageKey = this.mRootPage;
        } else if (sSession != null) {
            this.mTraceInfo.pageKey = sSession.event.mPageName;
        } else if (this.mPageName != null) {
            this.mTraceInfo.pageKey = this.mPageName;
        } else if (sSourceName != null) {
            this.mTraceInfo.pageKey = sSourceName;
        }
    }

    private Bundle resolveBundle() {
        Bundle bundle = null;
        if (this.mBundle != null) {
            return this.mBundle;
        }

        if (sSession != null) {
            bundle = sSession.event.mBundle;
        }
        return bundle;
    }

    private Object resolveData() {
        Object data = null;
        if (this.mPageData != null) {
            return this.mPageData;
        } else if (sSession != null) {
            data = sSession.event.mPageData;
        }

        return data;
    }

    /**
     * An empty expression stores nothing, and it also leaves the pending module untouched.
     */
    private void putSourceParam(PageConfig.AttributeInfo param, Map<String, String> params) {
        if (param == null) {
            return;
        }

        if (TextUtils.isEmpty(param.expression)) {
            return;
        }

        sPendingModule = new SourceModule(param.name, param.expression);

        params.put(param.name, param.expression);
    }

    private void clearSourceModule() {
        sPendingModule = null;
    }

    /**
     * Source module reused per page id: a stored one wins. Otherwise the pending module is used,
     * remembered for this page id and cleared, so only the first exposure of a page consumes it.
     */
    private void restorePageModule() {
        SourceModule source = sPageModules.get(this.mPageId);
        if (source != null && !TextUtils.isEmpty(source.value)) {
            this.mTraceInfo.pageUrl = source.value;
        } else if (sPendingModule != null) {
            this.mTraceInfo.pageUrl = sPendingModule.value;
            sPageModules.put(this.mPageId, sPendingModule);
            sPendingModule = null;
        }
    }

    /**
     * Overwrites any earlier start under the same key, so repeated exposures without a departure
     * keep only the latest start.
     */
    private void recordPageStart() {
        sPageStartTimes.put(this.mPageKey, this.mStartTime);
    }

    private void fillStayTime() {
        long seconds = stayDuration(this.mPageKey, this.mStartTime);
        // The stay time in seconds is stored in the refererUrl slot as a decimal string.
        this.mTraceInfo.refererUrl = String.valueOf(seconds);
        Logger2.debug("Event", "页面停留时间： " + this.mPageKey + "  " + seconds);
    }

    private void fillTimes() {
        PageState state = sPageStates.get(this.mPageKey);
        if (state != null) {
            // Reports the visit count as text, for example "3".
            this.mTraceInfo.pageExtra = state.getCount() + "";
        }
    }

    private void startPageCount() {
        PageState state = sPageStates.get(this.mPageKey);

        // Only counts visits for events without an error listener.
        if (state != null && this.mListener == null) {
            state.increment();
        }
    }

    private void endPageCount() {
        PageState state = sPageStates.get(this.mPageKey);

        if (state != null) {
            state.decrement();
        }
    }

    /**
     * Removes and returns the newest pending trace (last in, first out), or null when none is
     * left.
     */
    public static PendingTrace pollPending() {
        PendingTrace pending = null;

        if (sPendingTraces != null && sPendingTraces.size() > 0) {
            pending = sPendingTraces.remove(sPendingTraces.size() - 1);
        }

        return pending;
    }

    public static void addPendingTrace(PendingTrace pendingTrace) {
        if (sPendingTraces != null) {
            sPendingTraces.add(pendingTrace);
        }
    }

    /**
     * Removes the start time, so a second call for the same key returns 0. The span is rounded up
     * to whole seconds: a start of 10000 ms and an end of 12300 ms give ceil(2.3) = 3. A missing
     * or non-positive start gives 0.
     */
    public long stayDuration(String key, long endTime) {
        Long start = sPageStartTimes.remove(key);
        long duration = 0;
        if (start != null && start > 0) {
            duration = (long) Math.ceil((endTime - start) / 1000.0);
        }
        return duration;
    }

    public String getViewId() {
        return this.mViewId;
    }

    public int getEventType() {
        return this.mEventType;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return this.mIndex;
    }

    public HashMap<String, String> getArgs() {
        return this.mArgs;
    }

    /**
     * Error codes as used here: 0 for a null value, 1 for a failing toString, 2 for a missing
     * field, and 3 for any other failure. The first argument is the attribute name, not a view id.
     */
    private void reportError(String viewId, int errorType) {
        if (this.mListener != null) {
            this.mListener.increment(viewId, errorType);
        }
    }

    @Override
    public String toString() {
        return "eventType: " + this.mEventType + " viewId: " + this.mViewId + " pageId: " + this.mPageId + " pageTitle: " + this.mPageTitle + " pageName: " + this.mPageName + " seq: " + this.mSeq;
    }
}
