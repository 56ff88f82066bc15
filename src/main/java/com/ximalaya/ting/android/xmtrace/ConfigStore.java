/*
 * Tracks per-app config versions in memory, caches downloaded config text, keeps version info in
 * SharedPreferences, and queues polling downloads through ConfigDownloader when a version changes
 * or still lacks text. ConfigDownloader.pollConfig passes downloaded text back through
 * putOverride, and that cached text lets updateConfig skip repeat fetches of an unchanged version.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.ting.android.xmtrace.log.StringUtils;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.model.RnInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class ConfigStore {
    /**
     * Keyed by app name. updateConfig ignores apps that have no entry here, and updateVersion only
     * updates entries that already exist.
     */
    private ConcurrentMap<String, RnInfo> configMap = new ConcurrentHashMap<>();
    /**
     * Holds downloaded config text per app name, filled by putOverride. updateConfig checks it to
     * decide whether an unchanged version still needs fetching.
     */
    private Map<String, String> stringCache = new HashMap<>();

    public Object lock = new Object();

    /**
     * Index 1 is set by markInitialized and gates re-downloading an unchanged version in
     * updateConfig.
     */
    private AtomicIntegerArray flags = new AtomicIntegerArray(2);

    public static ConfigStore getInstance() {
        return InstanceHolder.instance;
    }

    public void markInitialized() {
        flags.set(1, 1);
    }

    /**
     * Apps missing from configMap are ignored. A different version always replaces the stored one
     * and queues a download; the same version is fetched again only when flag 1 is 1 (after
     * markInitialized) and no text is cached.
     */
    public void updateConfig(String appName, ConfigInfo.VersionInfo versionInfo) {
        if (configMap == null || versionInfo == null) {
            return;
        }
        RnInfo rnInfo = configMap.get(appName);

        if (rnInfo == null) {
            return;
        }

        if (versionInfo.equals(rnInfo.getVersionInfo())) {
            if (flags.get(1) == 1 && stringCache.get(appName) == null) {
                rnInfo.setVersionInfo(versionInfo);
                queueDownload(rnInfo);
            }
        } else {
            rnInfo.setVersionInfo(versionInfo);
            queueDownload(rnInfo);
        }
    }

    /**
     * Skips silently when offline or when the version has no path. Otherwise it queues a polling
     * request for base URL plus path, saved as appName + "_rn_config.cfg", so app "home" is saved
     * to home_rn_config.cfg.
     */
    private void queueDownload(RnInfo rnInfo) {
        if(!StringUtils.isNetworkAvailable(TraceManager.getInstance().getContext())){
            return;
        }
        if (TextUtils.isEmpty(rnInfo.getVersionInfo().path)) {
            return;
        }
        ConfigDownloader.enqueue(new ConfigDownloader.ConfigRequest(rnInfo.getVersionInfo(),
            buildConfigPath(rnInfo.getVersionInfo()), rnInfo.getAppName() + "_rn_config.cfg", true));
    }

    /**
     * The in-memory entry is updated only if it exists, but the version is saved to preferences
     * either way, including for an app not in configMap.
     */
    public void updateVersion(ConfigInfo.VersionInfo versionInfo) {
        if (versionInfo == null || versionInfo.getAppName() == null) {
            return;
        }
        RnInfo rnInfo = configMap.get(versionInfo.getAppName());

        if (rnInfo != null) {
            rnInfo.setVersionInfo(versionInfo);
        }
        saveToPrefs(versionInfo.getAppName(), versionInfo);
    }

    public synchronized void putOverride(String appName, String version, String jsonString) {
        stringCache.put(appName, jsonString);
    }

    /**
     * Returns the settings' base URL followed by info.path, or null when the path is empty.
     * Settings are read before that check, so the holder must already exist.
     */
    private String buildConfigPath(ConfigInfo.VersionInfo info) {
        TraceSettings settings = TraceManager.getInstance().getTraceConfigHolder();
        StringBuilder builder = new StringBuilder(settings.getConfigBaseUrl());
        if (info == null || TextUtils.isEmpty(info.path)) {
            return null;
        }

        return builder.append(info.path).toString();
    }

    /**
     * Stores the version as JSON under the app name in the private "rn_trace_config.cfg"
     * preferences. apply() writes asynchronously, and any exception is swallowed.
     */
    public void saveToPrefs(String appName, ConfigInfo.VersionInfo versionInfo) {
        try {
            SharedPreferences preferences =
                TraceManager.getInstance().getContext().getSharedPreferences("rn_trace_config.cfg",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            Gson gson = new Gson();
            String infoString = gson.toJson(versionInfo);
            editor.putString(appName, infoString);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * The singleton is created when getInstance first touches this class.
     */
    public static class InstanceHolder {
        public static ConfigStore instance = new ConfigStore();
    }
}
