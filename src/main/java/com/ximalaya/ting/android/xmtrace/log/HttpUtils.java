package com.ximalaya.ting.android.xmtrace.log;

import com.ximalaya.ting.android.xmtrace.TraceHost;
import com.ximalaya.ting.android.xmtrace.exception.ConfigSkipException;
import com.ximalaya.ting.android.xmtrace.exception.UnknownConfigException;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The trace library's HTTP calls, made with the host's client and common headers. Config calls
 * are skipped while the host is offline, and an error answer to them is an unknown config.
 */
public class HttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    /** Posts a config check as JSON; the answer's body. */
    public static String post(String url, String json, TraceHost host)
            throws IOException, UnknownConfigException, ConfigSkipException {
        checkOnline(host, url);
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        try (Response response = client(host, "config").newCall(headers(host, builder).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new UnknownConfigException("HTTP " + response.code() + " from " + url);
            }
            return response.body() == null ? null : response.body().string();
        }
    }

    /** Posts an encrypted batch of events; the answer's body, null when the server refused it. */
    public static String post(byte[] data, String url, TraceHost host) throws IOException {
        return execute(host, new Request.Builder().url(url).post(RequestBody.create(BINARY, data)), "upload");
    }

    /** Posts one event at once; the answer's body. */
    public static String postJson(String url, String json, TraceHost host) throws IOException {
        return execute(host, new Request.Builder().url(url).post(RequestBody.create(JSON, json)), "realtime");
    }

    /** The config file at url; null when the server answered with an error. */
    public static byte[] download(String url, TraceHost host) throws IOException, ConfigSkipException {
        checkOnline(host, url);
        Request.Builder builder = new Request.Builder().url(url).get();
        try (Response response = client(host, "download").newCall(headers(host, builder).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().bytes();
        }
    }

    private static void checkOnline(TraceHost host, String url) throws ConfigSkipException {
        if (host != null && host.isOfflineMode()) {
            throw new ConfigSkipException("offline, skipped " + url);
        }
    }

    private static String execute(TraceHost host, Request.Builder builder, String tag) throws IOException {
        try (Response response = client(host, tag).newCall(headers(host, builder).build()).execute()) {
            return !response.isSuccessful() || response.body() == null ? null : response.body().string();
        }
    }

    private static OkHttpClient client(TraceHost host, String tag) {
        OkHttpClient client = host == null ? null : host.getHttpClient(tag);
        return client != null ? client : new OkHttpClient();
    }

    private static Request.Builder headers(TraceHost host, Request.Builder builder) {
        Map<String, String> params = host == null ? null : host.getCommonParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }
}
