package com.galsaza.utils;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceInfoParam;
import com.galsaza.model.DeviceItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The speaker's HTTP API ({@code http(s)://IP/httpapi.asp?command=...}) and the types its calls
 * answer with: a client per scheme, the response, the request options and the callbacks. Answers
 * are handed to the callback on the main thread.
 */
public class IotResponses {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The path that every command of the speaker's HTTP API is appended to. */
    public static final String API_PATH = "/httpapi.asp?command=";

    /** The speaker's address, with the HTTP port that the system property "audiocast.speaker.port" sets, if set. */
    public static String hostOf(String ip) {
        String port = System.getProperty("audiocast.speaker.port");
        return port == null || port.isEmpty() ? ip : ip + ":" + port;
    }

    /** What a request answered: HTTP status, reason and body text. */
    public static class HttpResponse {
        public int code;
        public String message;
        public String body;
    }

    /**
     * Told how a request ended. onSuccess passes the result on to onResult and onFailure passes
     * the error on to onError, so a caller overrides whichever pair it likes.
     */
    public abstract static class ResultCallback {
        public void onSuccess(Object result) {
            onResult(result);
        }

        public void onResult(Object result) {
        }

        public void onFailure(Exception e) {
            onError(e);
        }

        public void onError(Exception e) {
        }
    }

    /** Timeouts of one request. */
    public static class RequestConfig {
        public int connectTimeoutSeconds = 10;
        public int readTimeoutSeconds = 10;

        public static RequestConfig getDefault() {
            return new RequestConfig();
        }
    }

    /** The request options most commands use. */
    public static class CommonParams extends RequestConfig {
        public static RequestConfig defaultParams() {
            return getDefault();
        }
    }

    /** An HTTP client for the speaker's API; the scheme follows the speaker's security setting. */
    public static class ApiCallbacks {

        /** Told the result of an account or service request. */
        public interface Callback2<T> {
            default void onSuccess(T result) {
                onResult(result);
            }

            default void onResult(T result) {
            }

            default void onFailure(Exception e) {
            }
        }

        /** Told the result of a request. */
        public interface ApiCallback {
            void onSuccess(Object result);

            void onError(Exception e);
        }

        /** Told the result of a request. */
        public interface RequestCallback {
            void onSuccess(Object result);

            void onError(Exception e);
        }

        /** One form field of a POST. */
        public static class NameValuePair {
            private final String name;
            private final String value;

            public NameValuePair(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }
        }

        private final String scheme;
        private OkHttpClient client;

        protected ApiCallbacks(String scheme) {
            this.scheme = scheme;
        }

        /** The client for the scheme that the security setting names ("https" or else "http"). */
        public static ApiCallbacks getInstance(String security) {
            return isHttps(security) ? HttpsClient.getInstance() : HttpClient.getInstance();
        }

        public static ApiCallbacks getInstance(DeviceItem device) {
            return getInstance(device == null || device.devStatus == null ? null : device.devStatus.security);
        }

        public static ApiCallbacks forDevice(DeviceItem device) {
            return getInstance(device);
        }

        private static boolean isHttps(String security) {
            return security != null && security.toLowerCase().startsWith("https");
        }

        private static String prefix(String security, String ip) {
            return (isHttps(security) ? "https://" : "http://") + hostOf(ip) + API_PATH;
        }

        /** {@code http(s)://IP/httpapi.asp?command=} for the device. */
        public static String getBaseUrl(DeviceItem device) {
            return prefix(device.devStatus == null ? null : device.devStatus.security, device.IP);
        }

        public static String getRequestPrefix(DeviceInfoParam param) {
            return prefix(param.security, param.IP);
        }

        public static String getCommandPrefix(DeviceInfoParam param) {
            return getRequestPrefix(param);
        }

        /** The scheme this client speaks. */
        public String getScheme() {
            return scheme;
        }

        private synchronized OkHttpClient client(RequestConfig config) {
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
            }
            if (config == null) {
                return client;
            }
            return client.newBuilder()
                    .connectTimeout(config.connectTimeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS)
                    .build();
        }

        /** Sends the request and hands the answer (an {@link HttpResponse}) to the callback. */
        private void send(RequestConfig config, Request request, final ResultCallback callback) {
            client(config).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    if (callback != null) {
                        MAIN.post(() -> callback.onFailure(e));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final HttpResponse result = new HttpResponse();
                    result.code = response.code();
                    result.message = response.message();
                    try {
                        result.body = response.body() == null ? null : response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    } finally {
                        response.close();
                    }
                    if (callback == null) {
                        return;
                    }
                    MAIN.post(() -> {
                        if (response.isSuccessful()) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(new IOException("HTTP " + result.code + " " + result.message));
                        }
                    });
                }
            });
        }

        /** GET of url with the given options. */
        public void sendGetWithOptions(RequestConfig config, String url, ResultCallback callback) {
            send(config, new Request.Builder().url(url).get().build(), callback);
        }

        /** GET of url with the default options. */
        public void sendGet(String url, ResultCallback callback) {
            sendGetWithOptions(null, url, callback);
        }

        public void get(String url, ResultCallback callback) {
            sendGet(url, callback);
        }

        public void request(String url, ResultCallback callback) {
            sendGet(url, callback);
        }

        public void request(RequestConfig config, String url, ResultCallback callback) {
            sendGetWithOptions(config, url, callback);
        }

        public void sendRequest(String url, ResultCallback callback) {
            sendGet(url, callback);
        }

        /** GET of url with the given request headers. */
        public void sendRequestWithHeaders(List<NameValuePair> headers, String url, ResultCallback callback) {
            Request.Builder builder = new Request.Builder().url(url).get();
            if (headers != null) {
                for (NameValuePair header : headers) {
                    builder.addHeader(header.getName(), header.getValue() == null ? "" : header.getValue());
                }
            }
            send(null, builder.build(), callback);
        }

        /** POST of the form fields to url. */
        public void post(String url, ResultCallback callback, List<NameValuePair> fields) {
            FormBody.Builder form = new FormBody.Builder();
            if (fields != null) {
                for (NameValuePair field : fields) {
                    form.add(field.getName(), field.getValue() == null ? "" : field.getValue());
                }
            }
            send(null, new Request.Builder().url(url).post(form.build()).build(), callback);
        }
    }

    /** The plain-HTTP client. */
    public static class HttpClient extends ApiCallbacks {
        private static final HttpClient INSTANCE = new HttpClient();

        private HttpClient() {
            super("http");
        }

        public static HttpClient getInstance() {
            return INSTANCE;
        }
    }

    /** The HTTPS client. */
    public static class HttpsClient extends ApiCallbacks {
        private static final HttpsClient INSTANCE = new HttpsClient();

        protected HttpsClient() {
            super("https");
        }

        public static HttpsClient getInstance() {
            return INSTANCE;
        }
    }

    /** The HTTPS client used where the speaker's security setting asks for it explicitly. */
    public static class SecureHttpsClient extends HttpsClient {
        private static final SecureHttpsClient INSTANCE = new SecureHttpsClient();

        public static SecureHttpsClient getInstance() {
            return INSTANCE;
        }
    }
}
