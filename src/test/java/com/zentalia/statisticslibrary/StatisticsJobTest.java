package com.zentalia.statisticslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galsaza.action.log.LogHelper;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.common.report.ErrorReporter;
import com.sun.net.httpserver.HttpServer;
import com.ximalaya.ting.android.xmtrace.TraceManager;
import com.ximalaya.ting.android.xmtrace.TraceSettings;
import com.ximalaya.ting.android.xmtrace.cache.CacheDb;
import com.zentalia.statisticslibrary.model.LPPrintLogListener;
import com.zentalia.statisticslibrary.utils.DBHelper;
import com.zentalia.statisticslibrary.utils.StatisticsDBHelper;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Job 19: statistics events queued in SQLite and sent in batches to the event stream that the
 * statistics config names; traces uploaded by TraceManager; the app log written by LogHelper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsJobTest {

    private HttpServer server;
    private Application app;
    private volatile int eventStatus = 200;
    private final List<JSONObject> batches = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field db = DBHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/info", exchange -> {
            JSONObject data = new JSONObject();
            try {
                data.put("endpoint", base + "/events").put("content_type", "application/x-amz-json-1.1")
                        .put("amz_target", "Kinesis_20131202.PutRecords").put("id", "id").put("cert", "cert")
                        .put("token", "token").put("service", "kinesis").put("region", "us-east-1")
                        .put("streamname", "stream").put("xZentaliaCollect", 1)
                        .put("appLevel", "[\"error\"]")
                        .put("expiration", System.currentTimeMillis() / 1000 + 3600);
                reply(exchange, 200, new JSONObject().put("message", "success")
                        .put("api", new JSONObject().put("data", data)).toString());
            } catch (Exception e) {
                reply(exchange, 500, "");
            }
        });
        server.createContext("/events", exchange -> {
            try {
                batches.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            reply(exchange, eventStatus, eventStatus == 200 ? "{\"FailedPutCount\":0,\"Records\":[]}" : "down");
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debug_url", base + "/info").commit();
        StatisticManager.getInstance().init(app, "app-id", false, new Quiet());
        await(() -> ToolUtils.ReadAwsMsg(app) != null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Field network = StatisticManager.class.getDeclaredField("mConnectivityManager");
        network.setAccessible(true);
        network.set(StatisticManager.getInstance(), null);
    }

    @Test
    public void twentyQueuedEventsGoAsOneBatchAndAreRemoved() throws Exception {
        for (int i = 0; i < 20; i++) {
            ErrorReporter.getInstance().report("uuid-" + i, "getPlayerStatus", "timeout");
        }
        await(() -> stored("delay") == 0);

        assertEquals(1, batches.size());
        JSONArray records = batches.get(0).getJSONArray("Records");
        assertEquals(20, records.length());
        assertEquals("stream", batches.get(0).getString("StreamName"));
        JSONObject first = new JSONObject(new String(Base64.decode(
                records.getJSONObject(0).getString("Data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("device_request_failed", first.getString("action"));
        assertEquals("uuid-0", first.getJSONObject("data").getString("uuid"));
    }

    @Test
    public void failedSendsKeepTheEventsAndOtherLevelsAreNotQueued() throws Exception {
        eventStatus = 500;
        StatisticManager.getInstance().ReportRecord_delay("info", "ignored", null);
        for (int i = 0; i < 20; i++) {
            ErrorReporter.getInstance().report("uuid-" + i, "getPlayerStatus", "timeout");
        }
        await(() -> batches.size() == 1);
        StatisticManager.getInstance().ReportRecord_now("error", "single", null);
        await(() -> stored("now") == 1);

        assertEquals(2, batches.size());
        assertEquals(20, stored("delay"));
    }

    @Test
    public void aFlaggedTraceIsUploadedAndDroppedOnlyWhenTheServerTakesIt() throws Exception {
        List<Integer> status = new CopyOnWriteArrayList<>();
        status.add(500);
        List<Integer> uploads = new CopyOnWriteArrayList<>();
        server.createContext("/trace", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean upload = exchange.getRequestURI().getPath().equals("/trace/upload");
            int code = upload ? status.get(0) : 200;
            if (upload) {
                uploads.add(code);
            }
            reply(exchange, code, code == 200 ? "{}" : "down");
        });
        TraceManager.getInstance().init(app, new TraceSettings(app, traceAdapter(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/trace"));
        CacheDb cache = CacheDb.getInstance(app);

        new TraceManager.EventBuilder(4711, "click").flag().send();
        await(() -> uploads.size() == 1);
        Thread.sleep(100);
        assertEquals(1, cache.getCount());

        status.set(0, 200);
        new TraceManager.EventBuilder(4712, "click").flag().send();
        await(() -> uploads.size() == 2 && cache.getCount() == 1);
    }

    private static TraceSettings.Adapter traceAdapter() {
        return (TraceSettings.Adapter) Proxy.newProxyInstance(StatisticsJobTest.class.getClassLoader(),
                new Class<?>[] {TraceSettings.Adapter.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return !method.getName().equals("isDebugMode") && !method.getName().equals("isOfflineMode");
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    if (type == long.class) {
                        return 5000L;
                    }
                    return type == String.class ? "app" : null;
                });
    }

    @Test
    public void appLogLinesReachTheLogFile() throws Exception {
        LogHelper.AppLogger.init();
        LogHelper.AppLogger.warn("UPNP", "speaker lost");
        LogHelper.AppLogger.clearLog();

        File log = new File(LogReportHelper.appLogDir, LogHelper.AppLogger.LOG_FILE_NAME);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.trim().endsWith("W/UPNP: speaker lost"));
        LogHelper.AppLogger.close(app);
    }

    private int stored(String type) {
        return new StatisticsDBHelper(DBHelper.me(app)).queryAllLocalEventData(type).size();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Quiet implements LPPrintLogListener {
        @Override public void i(String tag, String msg) { }
        @Override public void d(String tag, String msg) { }
        @Override public void e(String tag, String msg) { }
        @Override public void v(String tag, String msg) { }
        @Override public void w(String tag, String msg) { }
    }
}
