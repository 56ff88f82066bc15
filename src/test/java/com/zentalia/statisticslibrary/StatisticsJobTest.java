package com.zentalia.statisticslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesdevcenter.AddMoreServicesActivity;

import com.galsaza.action.log.LogHelper;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.common.report.ErrorReporter;
import com.ximalaya.ting.android.xmtrace.TraceManager;
import com.ximalaya.ting.android.xmtrace.TraceSettings;
import com.ximalaya.ting.android.xmtrace.cache.CacheDb;
import com.zentalia.statisticslibrary.model.LPPrintLogListener;
import com.zentalia.statisticslibrary.utils.DBHelper;
import com.zentalia.statisticslibrary.utils.StatisticsDBHelper;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import standin.statistics.StatisticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Statistics events queued in SQLite and sent in batches to the event stream that the
 * statistics config names; traces uploaded by TraceManager; the app log written by LogHelper and
 * sent from the feedback page; all against the statistics stand-in, which the {@code debug_url}
 * preference names (setUp starts the library as WAApplication does with STATISTICS_LIBRARY on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsJobTest {

    private StatisticsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets DBHelper's static instance field to null by reflection, so this test does not reuse
        // a helper held over from an earlier test in the same JVM.
        Field db = DBHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        server = new StatisticsServer();
        // commit writes the preference synchronously, so the URL is in place before init reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debug_url", server.configUrl()).commit();
        StatisticManager.getInstance().init(app, "app-id", false, new Quiet());
        // The config's level list is stored after its AWS message; reports made before it are dropped.
        await(() -> ToolUtils.getNeedLoadLevel(app) != null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the connectivity manager kept on the StatisticManager singleton, because that
        // singleton outlives the test.
        Field network = StatisticManager.class.getDeclaredField("mConnectivityManager");
        network.setAccessible(true);
        network.set(StatisticManager.getInstance(), null);
    }

    @Test
    public void twentyQueuedEventsGoAsOneBatchAndAreRemoved() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty reports of the same failure, with uuids uuid-0 to uuid-19.
            ErrorReporter.getInstance().report("uuid-" + i, "getPlayerStatus", "timeout");
        }
        // The queue of "delay" rows emptying is the sign that the batch was sent and taken by the
        // server.
        await(() -> stored("delay") == 0);

        assertEquals(1, server.batches);
        assertEquals(20, server.records.size());
        JSONObject first = server.records.get(0);
        assertEquals("device_request_failed", first.getString("action"));
        // The first record is uuid-0, so the batch keeps the order in which the reports were made.
        assertEquals("uuid-0", first.getJSONObject("data").getString("uuid"));
    }

    @Test
    public void failedSendsKeepTheEventsAndOtherLevelsAreNotQueued() throws Exception {
        // Every event batch now fails with 500.
        server.eventStatus = 500;
        // An "info" report made before the errors. The final count of 20 stored rows shows it was
        // never queued.
        StatisticManager.getInstance().ReportRecord_delay("info", "ignored", null);
        for (int i = 0; i < 20; i++) {
            ErrorReporter.getInstance().report("uuid-" + i, "getPlayerStatus", "timeout");
        }
        await(() -> server.batches == 1);
        // A "now" report is sent at once. Its failure raises the batch count to 2 and leaves one
        // "now" row stored.
        StatisticManager.getInstance().ReportRecord_now("error", "single", null);
        await(() -> stored("now") == 1);

        assertEquals(2, server.batches);
        // All 20 delayed events survive the failed batch.
        assertEquals(20, stored("delay"));
    }

    @Test
    public void aFlaggedTraceIsUploadedAndDroppedOnlyWhenTheServerTakesIt() throws Exception {
        // Trace uploads fail first, so the flagged event must stay in the cache.
        server.traceStatus = 500;
        TraceManager.getInstance().init(app, new TraceSettings(app, traceAdapter(), server.traceUrl()));
        CacheDb cache = CacheDb.getInstance(app);

        new TraceManager.EventBuilder(4711, "click").flag().send();
        await(() -> server.traceUploads == 1);
        // Gives the failed upload time to finish before the cache is counted.
        Thread.sleep(100);
        assertEquals(1, cache.getCount());

        server.traceStatus = 200;
        new TraceManager.EventBuilder(4712, "click").flag().send();
        // Once the server accepts an upload, one trace arrives and the cache holds one event
        // again.
        await(() -> server.traces.size() == 1 && cache.getCount() == 1);
    }

    /**
     * A dynamic proxy answers every adapter method by its return type. Boolean methods return
     * true, except isDebugMode and isOfflineMode, which return false. int methods return 0, long
     * methods return 5000, String methods return "app", and any other type returns null.
     */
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
        // The file is read after clearLog, and its last line must still be the warning in the form
        // "W/UPNP: speaker lost".
        LogHelper.AppLogger.clearLog();

        File log = new File(LogReportHelper.appLogDir, LogHelper.AppLogger.LOG_FILE_NAME);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.trim().endsWith("W/UPNP: speaker lost"));
        LogHelper.AppLogger.close(app);
    }

    @Test
    @Config(application = WAApplication.class)
    public void theFeedbackPageUploadsTheLogToTheStatisticsServer() throws Exception {
        Activity services = Robolectric.buildActivity(AddMoreServicesActivity.class).setup().get();
        services.findViewById(R.id.feedback_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) services.findViewById(R.id.et_subject)).setText("No sound");
        ((EditText) services.findViewById(R.id.et_email)).setText("ann@example.org");
        ((EditText) services.findViewById(R.id.et_desc)).setText("The kitchen speaker stays silent");
        services.findViewById(R.id.feedback_send_audiopro).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.voption).performClick();

        await(() -> server.files.size() == 1);
        String key = server.files.keySet().iterator().next();
        // The upload key has the form "feedback/<id>.zip". For example, "feedback/abc.zip" gives
        // the id "abc", which the confirmation dialog must show.
        String id = key.substring("feedback/".length(), key.length() - ".zip".length());
        byte[] zip = server.files.get(key);
        // A zip file starts with the bytes 'P' 'K', and the length check rules out an empty or
        // truncated body.
        assertTrue(zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');
        await(() -> shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Your confirmation ID is " + id));
    }

    /**
     * Collects the text of a view tree depth-first. A TextView, EditText included, returns its own
     * text. A ViewGroup joins its children's text with a newline after each. Any other view gives
     * "".
     */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    private int stored(String type) {
        // Counts the rows of the given type still queued in the library's database.
        return new StatisticsDBHelper(DBHelper.me(app)).queryAllLocalEventData(type).size();
    }

    /**
     * Polls the condition for up to 10 s, running queued main-looper tasks and sleeping 20 ms
     * between tries. It asserts once more at the end, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Passed to init to discard every log line from the library.
     */
    private static final class Quiet implements LPPrintLogListener {
        @Override public void i(String tag, String msg) { }
        @Override public void d(String tag, String msg) { }
        @Override public void e(String tag, String msg) { }
        @Override public void v(String tag, String msg) { }
        @Override public void w(String tag, String msg) { }
    }
}
