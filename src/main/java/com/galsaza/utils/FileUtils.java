package com.galsaza.utils;

import java.io.File;

/**
 * Folder chores on the phone's storage.
 */
public class FileUtils {

    /** Creates the folder (and its parents) when it is missing; true when it exists afterwards. */
    public static boolean ensureDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the files in the folder and its subfolders, keeping the folders. */
    public static void deleteFiles(String path) {
        if (path == null) {
            return;
        }
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteFiles(child.getPath());
            } else {
                child.delete();
            }
        }
    }

    /** Deletes the folder with everything in it. */
    public static void deleteDir(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
