/*
 * Reads a whole file or stream into one byte array in 4096-byte chunks, closing the stream
 * afterwards.
 */
package com.ximalaya.ting.android.xmtrace.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole files and streams.
 */
public class FileUtils {

    public static byte[] readBytes(File file) throws IOException {
        // The stream opened here is closed by the overload below, also when reading throws.
        return readBytes(new FileInputStream(file));
    }

    /** All of the stream's bytes; the stream is closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at end of stream, ending the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
