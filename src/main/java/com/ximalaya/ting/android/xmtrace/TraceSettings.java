package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;

import java.util.Map;
import java.util.UUID;

/**
 * The settings of the trace library: the host's adapter, where the trace service lives (every
 * address is made from the one base URL the host gives), the upload batch sizes, whether tracing
 * and uploading are on, and the config versions known. Flags that outlive the process are kept in
 * the library's shared preferences.
 */
public class TraceSettings {

    /** What the host app supplies besides its HTTP client: switches, page facts and reporting. */
    public interface Adapter extends TraceHost {
        boolean canTrace();

        boolean isTraceOn();

        int getPushSize();

        int getPageIndex();

        String getPageType();

        String getRefererId();

        void postEvent(String event, String type, Map<String, Object> attrs);

        void postTrace(String type, String event, String log);
    }

    private static final String PREFS = "xm_trace_settings";

    /** Folder of the downloaded config files. */
    public static String configDir = "";
    /** Key of the config files' encryption. */
    public static String configKey = "";

    private final Adapter adapter;
    private final String baseUrl;
    private final String sessionId = UUID.randomUUID().toString();
    private boolean traceEnabled = true;
    private boolean uploadEnabled = true;
    private boolean realtimeStart = false;
    private int pushSize = 30;
    private int uploadThreshold = 30;
    private String source = "";
    private String productId = "";
    private ConfigInfo.VersionInfo versionInfo;
    private ConfigInfo.VersionInfo downloadedVersion;

    public TraceSettings(Context context, Adapter adapter, String baseUrl) {
        this.adapter = adapter;
        this.baseUrl = baseUrl;
        configDir = context.getFilesDir().getAbsolutePath();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Remembers whether tracing is switched on. */
    public static void saveEnabled(Context context, boolean enabled) {
        putBoolean(context, "trace_enabled", enabled);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public TraceHost getTraceHost() {
        return adapter;
    }

    public String getAppKey() {
        return adapter.getAppKey();
    }

    public String getDeviceId() {
        return adapter.getDeviceId();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSource() {
        return source;
    }

    /** Where the config files are downloaded from. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Where the React Native configs are downloaded from. */
    public String getConfigBaseUrl() {
        return baseUrl;
    }

    /** Where the config versions are checked. */
    public String getEnvironment() {
        return baseUrl + "/config/check";
    }

    public String getUploadUrl() {
        return baseUrl + "/upload";
    }

    public String getRealtimeUrl() {
        return baseUrl + "/realtime";
    }

    /** Name of the main config file in configDir. */
    public String getConfigFileName() {
        return "trace_config.cfg";
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public boolean isRealtimeStart() {
        return realtimeStart;
    }

    public int getBatchSize() {
        return pushSize;
    }

    public void setPushSize(int pushSize) {
        this.pushSize = pushSize;
    }

    /** How many saved events start an upload. */
    public int getUploadThreshold() {
        return uploadThreshold;
    }

    public ConfigInfo.VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(ConfigInfo.VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void setDownloadedVersion(ConfigInfo.VersionInfo versionInfo) {
        downloadedVersion = versionInfo;
    }

    /** Remembers the downloaded config version across launches. */
    public void saveDownloadedVersion(Context context, ConfigInfo.VersionInfo versionInfo) {
        prefs(context).edit().putString("downloaded_config_version", versionInfo == null ? null : versionInfo.configVersion).apply();
    }
}
