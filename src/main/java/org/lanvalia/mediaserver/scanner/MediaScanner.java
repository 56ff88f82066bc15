package org.lanvalia.mediaserver.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Brings the system's media store up to date with the audio files on the phone, so that the
 * media server lists songs copied since the last system scan.
 */
public class MediaScanner {
    private static final String[] AUDIO_SUFFIXES = {".mp3", ".wav", ".wma", ".aac", ".m4a",
            ".flac", ".ape", ".ogg", ".amr", ".mid", ".midi", ".dsf", ".dff", ".aif", ".aiff", ".alac"};

    /**
     * Collects the audio files under the given folders (the external storage when dir is null),
     * hands them to the system's media scanner, and tells callback once all are scanned.
     */
    public static void scan(Context context, String dir, final ScanCallback callback) {
        final List<File> files = new ArrayList<File>();
        try {
            File root = dir == null ? Environment.getExternalStorageDirectory() : new File(dir);
            collect(root, files);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
            return;
        }
        if (files.isEmpty()) {
            callback.onResult(files);
            return;
        }
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getAbsolutePath();
        }
        final int[] left = {paths.length};
        MediaScannerConnection.scanFile(context, paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        boolean done;
                        synchronized (left) {
                            left[0]--;
                            done = left[0] == 0;
                        }
                        if (done) {
                            callback.onResult(files);
                        }
                    }
                });
    }

    private static void collect(File dir, List<File> out) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                if (!f.getName().startsWith(".")) {
                    collect(f, out);
                }
            } else if (isAudio(f.getName())) {
                out.add(f);
            }
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : AUDIO_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
