package com.ximalaya.ting.android.xmtrace.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Helpers of the trace library: gzip detection and inflation of config files, the state of the
 * network and of the build, short error texts, and the search for a popup's tagged view.
 */
public class StringUtils {

    private static final int MAX_MESSAGE = 200;

    /** Whether the data starts with the gzip magic number. */
    public static boolean isCompressed(byte[] data) {
        return data != null && data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    /** The gzip data inflated and decoded in the charset. */
    public static String decompress(byte[] data, String charset) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the app is a debuggable build. */
    public static boolean isDebug(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** An error text fit for a report: never null, at most 200 characters. */
    public static String toSafeMessage(String message) {
        if (message == null) {
            return "";
        }
        return message.length() > MAX_MESSAGE ? message.substring(0, MAX_MESSAGE) : message;
    }

    /**
     * Finds, under root, the view tagged with the popup's name: its id's resource name and the
     * view itself; { null, null } when there is none.
     */
    public static Object[] findTagValues(View root, String popupName) {
        View view = findTagged(root, popupName);
        if (view == null || view.getId() == View.NO_ID) {
            return new Object[]{null, view};
        }
        String viewId;
        try {
            viewId = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            viewId = String.valueOf(view.getId());
        }
        return new Object[]{viewId, view};
    }

    private static View findTagged(View view, String popupName) {
        if (view == null) {
            return null;
        }
        if (popupName != null && popupName.equals(view.getTag(R.id.trace_id_key_pop_class_name))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), popupName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
