/*
 * Sends text bodies as POST requests through one shared OkHttp client and reports each outcome on
 * the Android main thread. A caller passes a URL, optional headers, body text and a ResultCallback
 * to sendRequest, buildRequest assembles the request, and the call is enqueued. toHttpResponse
 * then copies the reply into an HttpResponse. Success and failure both go through a Handler bound
 * to the main Looper, so callback methods never run on OkHttp's worker threads.
 */
package com.zentalia.lpmdpkit.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpRequester {

    /**
     * Both methods run on the main thread, and onSuccess receives the HttpResponse built from the
     * reply.
     */
    public static abstract class ResultCallback<T> {

        public abstract void onError(Exception ex);

        public abstract void onSuccess(T response);
    }

    /**
     * Name and value for one request header; the no-argument constructor leaves both null, and
     * buildRequest logs and skips any header OkHttp rejects.
     */
    public static class HeaderPair {

        String name;
        String value;

        public HeaderPair() {
        }

        public HeaderPair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private final MediaType octetStreamType = MediaType.parse("application/octet-stream");
    protected OkHttpClient client;
    /**
     * Bound to the main Looper, so every posted delivery runs on the UI thread whichever thread
     * called sendRequest.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Protected, so instances come from subclasses; the read, write and connect timeouts apply to
     * every request sent through this client.
     */
    protected OkHttpRequester() {
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public void sendRequest(String url, final ResultCallback callback, List<HeaderPair> headers,
                            String content) {
        executeRequest(url,callback, headers, content);
    }

    private void executeRequest(String url, final ResultCallback callback, List<HeaderPair> headers,
                                String content){
        Request request = buildRequest(url, headers, content);
        if (request == null) {
            notifyError(callback, new Exception("okhttp Request is nullponter"));
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            notifyError(callback, new Exception("okhttp Call is nullponter"));
            return;
        }

        // enqueue returns at once and OkHttp calls back on its own thread, which is why results go
        // through notifyError and notifySuccess rather than straight to the callback.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpResponse httpResponse;
                try {
                    httpResponse = toHttpResponse(response);
                } catch (IllegalStateException e) {
                    // toHttpResponse wraps any read failure in IllegalStateException; the wrapped
                    // Exception, such as an IOException while reading the body, is what the
                    // callback receives.
                    notifyError(callback, e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                    return;
                }
                notifySuccess(callback, httpResponse);
            }
        });
    }

    private void notifyError(final ResultCallback callback, final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery time on the main thread, so a null callback silently drops
                // the result.
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
    }

    private void notifySuccess(final ResultCallback callback, final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Every request is a POST, and headers are added in list order.
     */
    private Request buildRequest(String url, List<HeaderPair> headers, String content) {
        Request.Builder builder = new Request.Builder();

        if (headers != null) {
            for (HeaderPair header : headers) {
                try {
                    builder.addHeader(header.name, header.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A null media type leaves the body without its own Content-Type, and the string is
        // encoded as UTF-8.
        RequestBody requestBody = RequestBody.create(null, content);

        // Anything thrown here, such as for a malformed url, is not caught, so it reaches the
        // caller of sendRequest rather than the callback.
        return builder
                .url(url)
                .post(requestBody)
                .build();
    }

    private HttpResponse toHttpResponse(Response response) {
        if (response == null)
            return null;
        HttpResponse httpResponse = new HttpResponse();
        try {
            // Reads the whole body into memory; body is decoded from these same bytes with the
            // platform default charset, so the two always match.
            httpResponse.bytes = response.body().bytes();
            httpResponse.body = new String(httpResponse.bytes);
            httpResponse.headers = response.headers();
            httpResponse.code = response.code();
            // Taken from response.request(), which after redirects is the final URL rather than
            // the one originally passed in.
            httpResponse.url = response.request().url().toString();
        } catch (Exception e) {
            // Wrapping lets onResponse tell read failures apart and unwrap the cause for onError.
            throw new IllegalStateException(e);
        }
        return httpResponse;
    }
}
