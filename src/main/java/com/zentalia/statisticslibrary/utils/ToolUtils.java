/*
 * Keeps the statistics settings in one private SharedPreferences file, storing objects and lists
 * as JSON through GsonCore and plain values as strings, with "" or null as defaults. Every write
 * goes through apply. The hashing helpers turn text into the SHA-256 or HMAC-SHA256 bytes and the
 * lowercase hex that request signatures use. copy and makeZIP walk folder trees recursively and
 * stream file bytes through pipe, which leaves closing its streams to its callers.
 */
package com.zentalia.statisticslibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.statisticslibrary.bean.DeviceBackData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the statistics library: its stored settings (device uuid, event configuration,
 * allowed levels, versions and device of the current setup session), hashing for the request
 * signatures, and copying and zipping of log files.
 */
public class ToolUtils {

    /**
     * All keys live in this one file, so the generic ReadConfigStringData and WriteConfigData
     * reach the named keys below as well.
     */
    private static final String PREFS_NAME = "statistics_config";
    private static final String KEY_AWS_MSG = "AWS_MSG";
    private static final String KEY_NEED_LOAD_LEVEL = "NEED_LOAD_LEVEL";
    private static final String KEY_BLE_VERSION = "BLE_VERSION";
    private static final String KEY_DIRECT_VERSION = "DIRECT_VERSION";
    private static final String KEY_NOW_OPTION_DEVICE = "NOW_OPTION_DEVICE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String ReadConfigStringData(Application application, String key, String defValue) {
        return prefs(application).getString(key, defValue);
    }

    public static void WriteConfigData(Application application, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(application).edit().putString(key, value).apply();
    }

    public static void SaveAwsMsg(Application application, DeviceBackData.ApiBean.DataBean dataBean) {
        prefs(application).edit().putString(KEY_AWS_MSG, GsonCore.toJson(dataBean)).apply();
    }

    /**
     * The saved event configuration, or null when none was saved.
     */
    public static DeviceBackData.ApiBean.DataBean ReadAwsMsg(Context context) {
        String json = prefs(context).getString(KEY_AWS_MSG, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonCore.fromJson(json, DeviceBackData.ApiBean.DataBean.class);
    }

    /**
     * True when no configuration is saved or its expiration time has passed.
     */
    public static boolean isExpire(Application application) {
        DeviceBackData.ApiBean.DataBean dataBean = ReadAwsMsg(application);
        if (dataBean == null) {
            return true;
        }
        // Expiration is held in seconds and scaled to milliseconds; the long literal keeps the
        // product in long. For example, expiration 5 gives 5000, which is expired from 5000 ms on,
        // the equal moment included.
        return dataBean.getExpiration() * 1000L <= System.currentTimeMillis();
    }

    public static void setNeedLoadLevel(Application application, List<String> levels) {
        prefs(application).edit().putString(KEY_NEED_LOAD_LEVEL, GsonCore.toJson(levels)).apply();
    }

    /**
     * The allowed levels, or null when none were saved.
     */
    public static List<String> getNeedLoadLevel(Application application) {
        String json = prefs(application).getString(KEY_NEED_LOAD_LEVEL, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The anonymous TypeToken subclass keeps the List<String> element type for deserializing.
        return GsonCore.fromModelJson(json, new TypeToken<List<String>>() {
        });
    }

    public static void setBLEVersion(Application application, String version) {
        prefs(application).edit().putString(KEY_BLE_VERSION, version).apply();
    }

    public static String getBLEVersion(Application application) {
        // Gives "" when no version was saved; getDirectVersion and getNowOptionDevice work the
        // same.
        return prefs(application).getString(KEY_BLE_VERSION, "");
    }

    public static void setDirectVersion(Application application, String version) {
        prefs(application).edit().putString(KEY_DIRECT_VERSION, version).apply();
    }

    public static String getDirectVersion(Application application) {
        return prefs(application).getString(KEY_DIRECT_VERSION, "");
    }

    public static void setNowOptionDevice(Application application, String deviceUdn) {
        prefs(application).edit().putString(KEY_NOW_OPTION_DEVICE, deviceUdn).apply();
    }

    public static String getNowOptionDevice(Application application) {
        return prefs(application).getString(KEY_NOW_OPTION_DEVICE, "");
    }

    /**
     * The local time as yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static String getNowTime() {
        // A new SimpleDateFormat per call, so no formatter is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
    }

    /**
     * length random lowercase hex digits.
     */
    public static String randomHexString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(16) gives 0 to 15, which toHexString turns into one digit, e.g. 11 becomes
            // "b"; a length of 0 gives "".
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    public static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The text is hashed as UTF-8; the raw 32-byte result is left for the caller to encode,
        // e.g. with bytesToHex.
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    /**
     * SHA-256 of the UTF-8 text as lowercase hex; null text counts as "".
     */
    public static String getSHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest((text == null ? "" : text).getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives "" instead of an exception, so callers cannot tell it apart from a
            // successful hash except by its length.
            return "";
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0 to 255: byte -1 becomes "ff", and 10
            // becomes "a", padded below to "0a", so every byte yields exactly two digits.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Copies a file into the folder destDir, or the contents of a folder into it, creating the
     * folders as needed.
     */
    public static void copy(String srcPath, String destDir) throws IOException {
        File src = new File(srcPath);
        File dest = new File(destDir);
        // Any missing folders of destDir are created first; if that fails, nothing is copied.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // A subfolder is copied into a folder of the same name under dest, so the
                        // tree shape is kept.
                        copy(child.getAbsolutePath(), new File(dest, child.getName()).getAbsolutePath());
                    } else {
                        copyFile(child, new File(dest, child.getName()));
                    }
                }
            }
        } else if (src.isFile()) {
            // A file of the same name in destDir is overwritten.
            copyFile(src, new File(dest, src.getName()));
        } else {
            // A path that is neither a file nor a folder, such as a missing one, is reported as an
            // error.
            throw new IOException("not found " + srcPath);
        }
    }

    /**
     * Zips everything under srcDir into zipPath, with paths relative to srcDir.
     */
    public static void makeZIP(String srcDir, String zipPath) throws IOException {
        File zipFile = new File(zipPath);
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file at zipPath is replaced.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            File root = new File(srcDir);
            // The empty prefix makes entry names relative to srcDir, which gets no entry of its
            // own; if srcDir lists nothing, the archive holds no entries.
            addToZip(zos, root, "");
        } finally {
            zos.close();
        }
    }

    private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                // A trailing "/" marks a folder entry, e.g. "logs/", and files under it take that
                // as their prefix, e.g. "logs/a.txt".
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, child, name + "/");
            } else {
                zos.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(child);
                try {
                    pipe(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns no more bytes; neither stream is closed here.
     */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
