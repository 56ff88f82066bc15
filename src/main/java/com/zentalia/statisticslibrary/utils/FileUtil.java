package com.zentalia.statisticslibrary.utils;

import java.io.File;

/**
 * File helpers for the log upload.
 */
public class FileUtil {

    /**
     * Deletes the file, or the folder with everything in it. A missing path or an empty one does
     * nothing.
     */
    public static void deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        delete(new File(path));
    }

    private static void delete(File file) {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
