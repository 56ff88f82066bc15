package com.zentalia.statisticslibrary.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to a file of the app's, so that they can be uploaded with the logs. init names
 * the file: the given path with ".log" added.
 */
public class PrintLogsUtil {

    private static String logFilePath;

    public static void init(Context context, String pathPrefix) {
        logFilePath = pathPrefix + ".log";
        File parent = new File(logFilePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Appends "time tag: msg" as one line. Does nothing before init.
     */
    public static synchronized void i(String tag, String msg) {
        if (logFilePath == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFilePath, true);
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
