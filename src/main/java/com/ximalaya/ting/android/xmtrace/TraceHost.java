/*
 * Callbacks the tracing code needs from its host app: identity and version, debug and offline
 * flags, common parameters, a per-tag OkHttp client, a timeout and event reporting.
 */
package com.ximalaya.ting.android.xmtrace;

import java.util.Map;

import okhttp3.OkHttpClient;

public interface TraceHost {
    String getAppKey();

    int getVersionCode();

    String getDeviceId();

    boolean isDebugMode();

    boolean isOfflineMode();

    Map<String, String> getCommonParams();

    OkHttpClient getHttpClient(String tag);

    long getTimeout();

    void reportEvent(String event, String type, String attr);

    void reportEventWithParams(String event, String type, Map<String, Object> params);
}
