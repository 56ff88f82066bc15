/*
 * Fetches encrypted tracing config files over HTTP, saves the raw bytes under
 * TraceSettings.configDir, then decrypts them and decompresses them when needed, and reports each
 * outcome through TraceManager's event handler and config listener. Callers queue ConfigRequest
 * objects with enqueue. A single worker thread runs them in turn, sending polling requests to
 * pollConfig, which caches per-app text in ConfigStore, and the rest to downloadAppConfig, which
 * parses a TraceConfig. Each ConfigRequest carries its result back in status and errorMessage,
 * with 0 meaning success. loadLocalConfig reads the saved file or the bundled asset without the
 * network, and requestConfigUpdate posts a version check from an AsyncTask.
 */
package com.ximalaya.ting.android.xmtrace;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ximalaya.ting.android.xmtrace.exception.ConfigSkipException;
import com.ximalaya.ting.android.xmtrace.exception.UnknownConfigException;
import com.ximalaya.ting.android.xmtrace.log.CipherUtils;
import com.ximalaya.ting.android.xmtrace.log.FileUtils;
import com.ximalaya.ting.android.xmtrace.log.HttpUtils;
import com.ximalaya.ting.android.xmtrace.log.Logger2;
import com.ximalaya.ting.android.xmtrace.log.StringUtils;
import com.ximalaya.ting.android.xmtrace.model.ConfigInfo;
import com.ximalaya.ting.android.xmtrace.model.TraceConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads tracing config files and reports each outcome to the TraceManager handler as message
 * MSG_DOWNLOAD_CONFIG, MSG_REQUEST_CONFIG_FILES or MSG_UPDATE_PAGE_CONFG.
 */
public class ConfigDownloader {
    /**
     * One core thread, one maximum thread and an unbounded queue, so downloads run one after
     * another in submission order and capacity never causes a rejection.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue(), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "埋点配置文件下载线程");
            }
        });

    /**
     * A null request is dropped silently; otherwise the work goes to the worker thread and this
     * returns at once.
     */
    public static void enqueue(ConfigRequest request) {
        if (request == null) {
            return;
        }
        executor.execute(new DownloadRunnable(request));
    }

    /**
     * The saved file is tried first, and the bundled asset trace.cfg is used only when the file is
     * absent or readBytes gives null. Any exception, including one raised while handling the local
     * file, goes to the catch and returns null without trying the asset. Both sources go through
     * the same decrypt, then decompress or UTF-8 decode, steps.
     */
    public static TraceConfig loadLocalConfig(TraceSettings settings, Context context) {
        try {
            File file = new File(TraceSettings.configDir, settings.getConfigFileName());
            byte[] rawData = null;
            if (file.exists()) {
                rawData = FileUtils.readBytes(file);
            }

            String content = null;
            if (rawData != null) {
                byte[] data = CipherUtils.decrypt(rawData, TraceSettings.configKey);
                // Decrypted bytes may be compressed or plain, and isCompressed picks the path, so
                // both stored forms are accepted.
                if (StringUtils.isCompressed(data)) {
                    content = StringUtils.decompress(data, "UTF-8");
                } else {
                    content = new String(data, "UTF-8");
                }
            }

            if (content == null) {
                byte[] rawData2 = FileUtils.readBytes(context.getResources().getAssets()
                    .open("trace.cfg"));
                // An empty asset counts as missing, which leaves content null and makes the method
                // return null.
                if (rawData2 != null && rawData2.length > 0) {
                    byte[] data2 = CipherUtils.decrypt(rawData2, TraceSettings.configKey);
                    if (StringUtils.isCompressed(data2)) {
                        content = StringUtils.decompress(data2, "UTF-8");
                    } else {
                        content = new String(data2, "UTF-8");
                    }
                }
            }

            if (content != null) {
                // Gson returns null for empty text, and that also ends as a null result.
                return new Gson().fromJson(content, TraceConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("TraceConfigFileManager", "读取本地配置文件失败");
        }

        return null;
    }

    /**
     * Asks the server which configs changed. A null or empty list sends nothing; otherwise the
     * result is reported as message MSG_REQUEST_CONFIG_FILES carrying only the first request, if a handler exists.
     */
    public static void requestConfigUpdate(final String sdkVersion, final String deviceId, final String url,
        final List<ConfigInfo.Request> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        new AsyncTask<List<ConfigInfo.Request>, Void, Boolean>() {
            @Override protected Boolean doInBackground(List<ConfigInfo.Request>... params) {
                // params is the varargs array built by execute(list), so params[0] is that same
                // list.
                return download(params);
            }

            @Override protected void onPostExecute(Boolean result) {
                handleResult(result);

            }

            // Builds the body {"version", "deviceId", "requests"} with the list serialized by Gson
            // and posts it using the host from the settings holder. The result is true only when
            // the response parses with non-null data and a handler exists. Failures are reported
            // under the tags io, un and ot, while a ConfigSkipException returns false with no
            // report.
            protected Boolean download(List<ConfigInfo.Request>... configInfoLists) {
                // Without the settings holder there is no TraceHost for the HTTP call or for error
                // reports, so the check counts as failed.
                if (TraceManager.getInstance().getTraceConfigHolder() == null) {
                    return false;
                }
                try {
                    JsonObject jsonObjectParams = new JsonObject();
                    jsonObjectParams.addProperty("version", sdkVersion);
                    jsonObjectParams.addProperty("deviceId", deviceId);
                    JsonParser parser = new JsonParser();
                    // Round-tripping through a JSON string turns the request objects into a
                    // JsonElement tree that can be attached as the "requests" array.
                    JsonElement arr = parser.parse(new Gson().toJson(configInfoLists[0]));
                    jsonObjectParams.add("requests", arr);
                    String jsonData =
                        HttpUtils.post(url, jsonObjectParams.toString(), TraceManager.getInstance()
                            .getTraceConfigHolder().getTraceHost());
                    Gson gson = new Gson();
                    ConfigInfo.Response infoResponse = gson.fromJson(jsonData, ConfigInfo.Response.class);
                    if (infoResponse != null && infoResponse.data != null) {
                        Handler handler = TraceManager.getInstance().getEventHandler();
                        if (handler == null) {
                            return false;
                        }
                        Message msg = handler.obtainMessage(TraceManager.EventHandler.MSG_REQUEST_CONFIG_FILES);
                        // The handler reads a three-element array: the success flag, the first
                        // request and the response data. The failure path in handleResult uses the
                        // same layout with false and null.
                        msg.obj = new Object[] { true, list.get(0), infoResponse.data };
                        handler.sendMessage(msg);
                        return true;
                    }
                } catch (IOException e) {
                    reportCheckError(e.getMessage(), "io");
                } catch (UnknownConfigException e) {
                    reportCheckError(e.getMessage(), "un");
                } catch (ConfigSkipException e) {
                    // not reported
                } catch (Exception e) {
                    reportCheckError(e.getMessage(), "ot");
                }
                return false;
            }

            // Runs on the main thread through onPostExecute. Success needs nothing more here
            // because download already posted the handler message.
            protected void handleResult(Boolean res) {
                // On failure a lone RN request gets an explicit null config with type 0, so its
                // listener still hears back; the handler then gets MSG_REQUEST_CONFIG_FILES with false and no response.
                if (!res) {
                    if (list.size() == 1 && list.get(0).type == ConfigInfo.TYPE_RN
                        && TraceManager.getInstance().getConfigListener() != null) {
                        ConfigInfo.Request paramsToRequest = list.get(0);
                        TraceManager.getInstance().getConfigListener()
                            .onConfigLoaded(paramsToRequest.appName, paramsToRequest.version, null, 0);
                    }

                    Handler handler = TraceManager.getInstance().getEventHandler();
                    if (handler == null) {
                        return;
                    }
                    Message msg = handler.obtainMessage(TraceManager.EventHandler.MSG_REQUEST_CONFIG_FILES);
                    msg.obj = new Object[] { false, list.get(0), null };
                    handler.sendMessage(msg);
                }
            }
        }.execute(list);
    }

    /**
     * Sends a "download"/"checkV" event carrying the failure tag and message. It dereferences
     * getTraceConfigHolder() directly, so it depends on being called only from download after that
     * method's holder check.
     */
    private static void reportCheckError(String msg, String tag) {
        Map<String, Object> params = new HashMap<>();
        params.put("tag", tag);
        params.put("msg", msg);
        TraceManager.getInstance().getTraceConfigHolder().getTraceHost().reportEventWithParams("download", "checkV", params);
    }

    /**
     * Fetches one app's config text. The finally block also runs on the early returns, so the
     * handler always gets message MSG_DOWNLOAD_CONFIG with the request, and any nonzero status adds a listener call
     * with null content.
     */
    private static void pollConfig(ConfigRequest request) {
        TraceManager manager = TraceManager.getInstance();
        if (manager == null || request == null) {
            return;
        }

        // This return, like the ones above, happens before the try, so neither the listener nor
        // the handler hears about the request.
        if (manager.getTraceConfigHolder() == null) {
            return;
        }

        try {
            Logger2.debug("PollingThread", "download config file url: " + request.url);

            // Status 20 marks a missing URL, and the return still runs the finally block.
            if (TextUtils.isEmpty(request.url)) {
                request.status = 20;
                return;
            }
            byte[] rawData = HttpUtils.download(request.url, TraceManager.getInstance().getTraceConfigHolder().getTraceHost());

            if (rawData == null) {
                request.status = 25;
                return;
            }

            // Downloads above 4 MB (1024*1024*4 = 4,194,304 bytes) are rejected before anything is
            // written to disk. For example, a 5,000,000-byte body gives status 28 and errorMessage
            // "5000000".
            if (rawData.length > 1024 * 1024 * 4) {
                request.status = 28;
                request.errorMessage = rawData.length + "";
                return;
            }
            String content;
            // The raw encrypted bytes are written before decryption, so a later decrypt or
            // decompress failure still leaves the new file in configDir.
            saveConfigFile(request.fileName, rawData);

            byte[] data = CipherUtils.decrypt(rawData, TraceSettings.configKey);
            if (StringUtils.isCompressed(data)) {
                content = StringUtils.decompress(data, "UTF-8");
            } else {
                content = new String(data, "UTF-8");
            }

            // On success status stays 0, so this is the only listener call and the finally block
            // skips its null-content call.
            if (manager.getConfigListener() != null) {
                manager.getConfigListener()
                    .onConfigLoaded(request.versionInfo.getAppName(), request.versionInfo.version, content,
                        request.versionInfo.type);
            }

            if (content != null) {
                // A non-null cache entry for the app stops ConfigStore.updateConfig from fetching
                // the same version again.
                ConfigStore.getInstance().putOverride(request.versionInfo.getAppName(), request.versionInfo.version,
                    content);
            }
        } catch (UnsupportedEncodingException e) {
            // Status codes by exception type are 27 for encoding, 21 for I/O, 23 for
            // UnknownConfigException and 22 for JSON syntax. ConfigSkipException and any other
            // exception share 25 with the null-download case, and messages go through
            // toSafeMessage before being stored.
            request.status = 27;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (IOException e) {
            request.status = 21;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (UnknownConfigException e) {
            request.status = 23;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (ConfigSkipException e) {
            request.status = 25;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (JsonSyntaxException e) {
            request.status = 22;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (Exception e) {
            request.status = 25;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());

        } finally {
            // Any nonzero status, from an early return or from a catch, gives the listener a
            // null-content call, so it learns of failures as well as successes.
            if (request.status != 0 && manager.getConfigListener() != null) {
                manager.getConfigListener()
                    .onConfigLoaded(request.versionInfo.getAppName(), request.versionInfo.version, null,
                        request.versionInfo.type);
            }
            if (manager.getEventHandler() != null) {
                Handler handler = manager.getEventHandler();
                Message msg = handler.obtainMessage(TraceManager.EventHandler.MSG_DOWNLOAD_CONFIG);
                msg.obj = request;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Downloads the main config, posts the parsed TraceConfig as message MSG_UPDATE_PAGE_CONFG, and from finally
     * sends message MSG_DOWNLOAD_CONFIG with the request on every path past the settings check.
     */
    private static void downloadAppConfig(ConfigRequest request) {
        TraceManager manager = TraceManager.getInstance();

        if (request == null) {
            return;
        }

        // As in pollConfig, these returns come before the try, so no MSG_DOWNLOAD_CONFIG is sent
        // for them.
        if (manager.getTraceConfigHolder() == null) {
            return;
        }
        try {
            Logger2.debug("downLoadAppConfig", "download config file url: " + request.url);

            if (TextUtils.isEmpty(request.url)) {
                request.status = 20;
                return;
            }
            byte[] rawData = HttpUtils.download(request.url, TraceManager.getInstance().getTraceConfigHolder().getTraceHost());
            if (rawData == null) {
                request.status = 25;
                return;
            }
            // Unlike pollConfig, the file is saved before the size check, and the 4 MB limit
            // applies to the decrypted bytes, so an oversized config is still written to disk
            // before status 28 is set.
            saveConfigFile(request.fileName, rawData);
            String content;

            byte[] data = CipherUtils.decrypt(rawData, TraceSettings.configKey);
            if (data.length > 1024 * 1024 * 4) {
                request.status = 28;
                request.errorMessage = data.length + "";
                return;
            }
            if (StringUtils.isCompressed(data)) {
                content = StringUtils.decompress(data, "UTF-8");
            } else {
                content = new String(data, "UTF-8");
            }

            // Status 24 marks decompression giving null, and status 26 below marks Gson returning
            // null, for example for empty text.
            if (content == null) {
                request.status = 24;
                return;
            }
            Gson gson = new Gson();
            TraceConfig config = gson.fromJson(content, TraceConfig.class);
            if (config == null) {
                request.status = 26;
                return;
            }
            if (manager.getEventHandler() != null) {
                // The parsed config is sent before the finally block sends MSG_DOWNLOAD_CONFIG, so
                // the handler receives the two messages in that order.
                manager.getEventHandler().sendMessage(manager.getEventHandler().obtainMessage(TraceManager.EventHandler.MSG_UPDATE_PAGE_CONFG, config));
            }
        } catch (UnsupportedEncodingException e) {
            request.status = 27;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (IOException e) {
            request.status = 21;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (UnknownConfigException e) {
            request.status = 23;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (ConfigSkipException e) {
            request.status = 25;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (JsonSyntaxException e) {
            request.status = 22;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } catch (Exception e) {
            request.status = 25;
            request.errorMessage = StringUtils.toSafeMessage(e.getMessage());
        } finally {
            if (manager.getEventHandler() != null) {
                manager.getEventHandler().sendMessage(manager.getEventHandler().obtainMessage(TraceManager.EventHandler.MSG_DOWNLOAD_CONFIG, request));
            }
        }
    }

    /**
     * Overwrites configDir/fileName with the bytes. Failures are only printed, so callers go on
     * decrypting the in-memory copy whether or not the write worked.
     */
    private static void saveConfigFile(String fileName, byte[] data) {
        FileOutputStream fos = null;
        try {
            File file = new File(TraceSettings.configDir, fileName);
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // fos stays null when the file could not be opened, so only a stream that was actually
            // created is closed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one queued request on the worker thread. The polling flag picks the method, and
     * ConfigStore's queueDownload always sets it to true.
     */
    static class DownloadRunnable implements Runnable {
        ConfigRequest request;

        DownloadRunnable(ConfigRequest request) {
            this.request = request;
        }

        public void run() {
            if (request.polling) {
                pollConfig(request);
            } else {
                downloadAppConfig(request);
            }
        }
    }

    /**
     * url, fileName, versionInfo and polling are set once in the constructor. status and
     * errorMessage are written by the worker thread and read by the handler from
     * MSG_DOWNLOAD_CONFIG, where 0 means success and 20 to 28 are the codes set by the download
     * methods.
     */
    public static class ConfigRequest {
        String url;
        String fileName;
        ConfigInfo.VersionInfo versionInfo;
        int status = 0;
        String errorMessage;

        boolean polling;

        public ConfigRequest(ConfigInfo.VersionInfo info, String baseUrl, String fileName, boolean polling) {
            this.versionInfo = info;
            this.url = baseUrl;
            this.polling = polling;
            this.fileName = fileName;
        }
    }
}
