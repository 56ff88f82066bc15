/*
 * Persists one Serializable object with Java serialization in a single fixed file,
 * jaltalorPlatform/JaltalorMusicPlayerExtraData.conf under the app's private files directory. save
 * replaces the whole file, load reads back what was last written, and both log and swallow every
 * failure.
 */
package com.jaltalor.platform.player.audio.helper;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileObjectStore {

    private Context context;

    public FileObjectStore(Context context) {
        this.context = context;
    }

    /**
     * Each call truncates and rewrites the file; closing the object stream also closes the file
     * stream beneath it.
     */
    public void save(Serializable obj) {
        ObjectOutputStream out = null;
        try {
            FileOutputStream fOut = new FileOutputStream(getDataFile());
            out = new ObjectOutputStream(fOut);
            out.writeObject(obj);
            out.flush();
        } catch (Exception e) {
            Log.d("FxPlayer", "put()", e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Returns null when the file is missing or unreadable or names a class that can't be resolved;
     * the caller must cast the result.
     */
    public Object load() {
        ObjectInputStream in = null;
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(getDataFile());
            in = new ObjectInputStream(fIn);
            return in.readObject();
        } catch (Exception e) {
            Log.d("FxPlayer", "get()", e);
        } finally {
            closeQuietly(in);
            closeQuietly(fIn);
        }
        return null;
    }

    private File getDataFile() {
        File dir = new File(context.getFilesDir(), "jaltalorPlatform");
        if (!dir.exists()) {
            // Creates the directory on first use; the result of mkdirs is not checked, so a
            // failure shows up later as an exception caught in save or load.
            dir.mkdirs();
        }
        return new File(dir, "JaltalorMusicPlayerExtraData.conf");
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            Log.d("FxPlayer", "close()", e);
        }
    }
}
