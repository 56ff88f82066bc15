package com.galsaza.action.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Every line goes to android.util.Log and, once {@link AppLogger#init()} has
 * run, to the app log file under {@link LogReportHelper#appLogDir}, which the debug-log upload
 * sends with the rest of {@link LogReportHelper#logDir}.
 * <p>
 * {@link AppLogger} holds the code. The static methods here, the nested {@link Logger} and
 * {@link Printer}, and the shared instance under its several names ({@link #logger},
 * {@link #appLogger}, {@link #LOGGER}, {@link #INSTANCE}, {@link #instance}, {@link #Companion})
 * all write through it.
 */
public class LogHelper {

    /** The one instance logger, under each name the callers use. */
    public static final DeviceLogger logger = DeviceLogger.INSTANCE;
    public static final DeviceLogger appLogger = DeviceLogger.INSTANCE;
    public static final DeviceLogger LOGGER = DeviceLogger.INSTANCE;
    public static final DeviceLogger INSTANCE = DeviceLogger.INSTANCE;
    public static final DeviceLogger instance = DeviceLogger.INSTANCE;
    public static final DeviceLogger Companion = DeviceLogger.INSTANCE;

    public static void log(String tag, String msg) {
        AppLogger.log(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLogger.info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    public static void warn(String tag, String msg) {
        AppLogger.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLogger.error(tag, msg);
    }

    public static void print(String tag, String msg) {
        AppLogger.info(tag, msg);
    }

    /**
     * Writes each line to android.util.Log and appends it, with time and level, to the app log
     * file. Before {@link #init()} and after {@link #close(Context)} lines go to android.util.Log
     * only.
     */
    public static class AppLogger {

        /** Tag for the calls that pass a message only. */
        public static final String DEFAULT_TAG = "APP";
        /** Name of the app log file inside {@link LogReportHelper#appLogDir}. */
        public static final String LOG_FILE_NAME = "app.log";

        private static final Object LOCK = new Object();
        private static final SimpleDateFormat TIME_FORMAT =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        private static Writer writer;
        private static File logFile;

        /**
         * Opens the app log file for appending, creating its folder when missing. Called once at
         * app start, before the first line that should reach the file.
         */
        public static void init() {
            synchronized (LOCK) {
                if (writer != null) {
                    if (logFile.exists()) {
                        return;
                    }
                    // the file was removed (e.g. after an upload): start a new one
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.w(DEFAULT_TAG, "AppLogger init: " + e);
                    }
                }
                try {
                    File dir = new File(LogReportHelper.appLogDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    logFile = new File(dir, LOG_FILE_NAME);
                    writer = new FileWriter(logFile, true);
                } catch (IOException | RuntimeException e) {
                    Log.w(DEFAULT_TAG, "AppLogger init: log file not available: " + e);
                    writer = null;
                }
            }
        }

        /** Flushes and closes the log file; later lines go to android.util.Log only. */
        public static void close(Context context) {
            synchronized (LOCK) {
                if (writer == null) {
                    return;
                }
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.w(DEFAULT_TAG, "AppLogger close: " + e);
                }
                writer = null;
            }
        }

        /**
         * Writes the lines still buffered in memory out to the log file, so that the file is
         * complete before it is packed and uploaded.
         */
        public static void clearLog() {
            synchronized (LOCK) {
                if (writer == null) {
                    return;
                }
                try {
                    writer.flush();
                } catch (IOException e) {
                    Log.w(DEFAULT_TAG, "AppLogger clearLog: " + e);
                }
            }
        }

        public static void log(String msg) {
            write(Log.INFO, DEFAULT_TAG, msg);
        }

        public static void log(String tag, String msg) {
            write(Log.INFO, tag, msg);
        }

        public static void logWithTag(String tag, String msg) {
            write(Log.INFO, tag, msg);
        }

        public static void info(String msg) {
            write(Log.INFO, DEFAULT_TAG, msg);
        }

        public static void info(String tag, String msg) {
            write(Log.INFO, tag, msg);
        }

        public static void logInfo(String tag, String msg) {
            write(Log.INFO, tag, msg);
        }

        /** A notice is an info line that stands out in the file. */
        public static void notice(String tag, String msg) {
            write(Log.INFO, tag, "[NOTICE] " + msg);
        }

        public static void debug(String tag, String msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void d(String tag, String msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void logDebug(String tag, String msg) {
            write(Log.DEBUG, tag, msg);
        }

        public static void verbose(String tag, String msg) {
            write(Log.VERBOSE, tag, msg);
        }

        public static void warn(String tag, String msg) {
            write(Log.WARN, tag, msg);
        }

        public static void error(String tag, String msg) {
            write(Log.ERROR, tag, msg);
        }

        private static void write(int level, String tag, String msg) {
            String text = msg == null ? "null" : msg;
            String safeTag = tag == null ? DEFAULT_TAG : tag;
            Log.println(level, safeTag, text);
            synchronized (LOCK) {
                if (writer == null) {
                    return;
                }
                try {
                    writer.write(TIME_FORMAT.format(new Date()) + " " + levelName(level) + "/"
                            + safeTag + ": " + text + "\n");
                } catch (IOException e) {
                    Log.w(DEFAULT_TAG, "AppLogger write: " + e);
                }
            }
        }

        private static String levelName(int level) {
            switch (level) {
                case Log.VERBOSE:
                    return "V";
                case Log.DEBUG:
                    return "D";
                case Log.WARN:
                    return "W";
                case Log.ERROR:
                    return "E";
                default:
                    return "I";
            }
        }
    }

    /** The same logger under the name some screens use. */
    public static class Logger extends AppLogger {
    }

    /** The same logger under the name some screens use. */
    public static class Printer extends AppLogger {
    }
}
