package com.zentalia.amazonmusic_library.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.common.LoadingListener;

/**
 * What the Amazon Music pages ask of the app that hosts them: messages, dialogs, signing out,
 * going back, and playing nodes on the speaker. The app hands its helper over once, at start.
 */
public class GlobalCallbacks {
    /** The application context the library was started with. */
    public static Context context;
    public static HostCallback instance;
    public static PlayListener listener;
    /** The name of the play list the speaker plays now, as it last reported. */
    public static String currentPlayListName;

    /** The app's side of the pages. */
    public interface HostCallback {
        void showMessage(FragmentActivity activity, String message);

        void showError(FragmentActivity activity, String error);

        /** Shows the explanation of an error report (JSON). */
        void reportError(FragmentActivity activity, String report);

        /**
         * Asks to confirm the explicit songs setting (0 allow, 1 block); listener.onStart when it
         * is confirmed and set, onFinish when it is cancelled.
         */
        void showConfirmDialog(FragmentActivity activity, String title, String message, String cancel,
                               String confirm, int explicit, LoadingListener listener);

        void setExplicitState(FragmentActivity activity, int explicit);

        void logout(FragmentActivity activity, int frameId);

        void onBackClick(FragmentActivity activity);

        /** A page came to the front; whether it shows its own header. */
        void onFragmentStart(boolean showHeader);
    }

    /** Plays nodes on the speaker. */
    public interface PlayListener {
        void refreshAndPlay(FragmentActivity activity, NodeInfo playNode, NodeInfo prevNode, int index,
                            int playAll, String url, int page, String loadType);
    }

    public static <T extends HostCallback & PlayListener> void init(Context appContext, T callbacks) {
        context = appContext.getApplicationContext();
        instance = callbacks;
        listener = callbacks;
    }
}
