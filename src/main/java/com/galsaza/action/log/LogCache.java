package com.galsaza.action.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last debug-log report that failed to upload, so that it is sent again later. The
 * report is held in memory by {@link #addCache} and written to the app's preferences by
 * {@link #flush}; {@link #save} does both.
 */
public class LogCache {

    private static final String PREFS_NAME = "log_cache";
    private static final String KEY_ITEM = "failed_log_item";

    private static LogCache instance;

    private LogInfoItem pending;

    private LogCache() {
    }

    public static synchronized LogCache getInstance() {
        if (instance == null) {
            instance = new LogCache();
        }
        return instance;
    }

    /** Holds the report in memory until the next {@link #flush}. */
    public synchronized void addCache(LogInfoItem item) {
        pending = item;
    }

    /** Writes the report held in memory, if any, to the preferences. */
    public synchronized void flush() {
        if (pending == null) {
            return;
        }
        prefs().edit().putString(KEY_ITEM, toJson(pending)).apply();
        pending = null;
    }

    /** Stores the report at once. */
    public synchronized void save(LogInfoItem item) {
        addCache(item);
        flush();
    }

    /** Whether a failed report is stored. */
    public synchronized boolean hasFailedLog() {
        return prefs().contains(KEY_ITEM);
    }

    /** The stored report, or an empty one when none is stored. */
    public synchronized LogInfoItem getLogInfoItem() {
        LogInfoItem item = new LogInfoItem();
        String json = prefs().getString(KEY_ITEM, null);
        if (json == null) {
            return item;
        }
        try {
            JSONObject o = new JSONObject(json);
            item.feedback_type = o.optString("feedback_type");
            item.issueType = o.optString("issueType");
            item.appName = o.optString("appName");
            item.subject = o.optString("subject");
            item.email = o.optString("email");
            item.desc = o.optString("desc");
            item.filePath = o.optString("filePath");
            item.confirmID = o.optString("confirmID");
            item.zipFileName = o.optString("zipFileName");
        } catch (JSONException e) {
            AppLogger.error("Feedback", "LogCache: stored report unreadable: " + e.getMessage());
        }
        return item;
    }

    /** Forgets the stored report. */
    public synchronized void clear() {
        pending = null;
        prefs().edit().remove(KEY_ITEM).apply();
    }

    private static SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String toJson(LogInfoItem item) {
        JSONObject o = new JSONObject();
        try {
            o.put("feedback_type", item.feedback_type);
            o.put("issueType", item.issueType);
            o.put("appName", item.appName);
            o.put("subject", item.subject);
            o.put("email", item.email);
            o.put("desc", item.desc);
            o.put("filePath", item.filePath);
            o.put("confirmID", item.confirmID);
            o.put("zipFileName", item.zipFileName);
        } catch (JSONException e) {
            AppLogger.error("Feedback", "LogCache: report not stored: " + e.getMessage());
        }
        return o.toString();
    }
}
