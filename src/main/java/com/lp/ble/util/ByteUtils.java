package com.lp.ble.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Byte helpers for the BLE frames: slices, big-endian integers and gzip-compressed payloads.
 */
public class ByteUtils {

    /**
     * Copies length bytes from start.
     */
    public static byte[] subBytes(byte[] src, int start, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, start, out, 0, length);
        return out;
    }

    /**
     * Reads the bytes as one unsigned big-endian number.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * Inflates gzip data into UTF-8 text; null when the data is not readable gzip.
     */
    public static String unGzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
