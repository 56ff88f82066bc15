package com.galsaza.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Ximalaya configuration (JSON with the app key, serial and secret) that ships in the
 * app's assets.
 */
public class XmlyConfigReader {

    /** The asset that holds the configuration. */
    public static final String CONFIG_FILE = "xmly_config.json";

    /** The configuration's text; null when the asset is missing or unreadable. */
    public static String readConfig(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
