package com.zentalia.tuneIn.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioTuneLinks;
import com.zentalia.tuneIn.view.listener.TuneInListener;

/**
 * Opens a TuneIn directory page (a station's or show's address) over the host's content; set up
 * once by the application with the app's {@link TuneInListener}.
 */
public class TuneInSearchLauncher {
    /** The launcher, set by {@link #init}. */
    public static TuneInSearchLauncher instance;

    private final Context context;
    private final TuneInListener listener;

    private TuneInSearchLauncher(Context context, TuneInListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static void init(Context context, TuneInListener listener) {
        instance = new TuneInSearchLauncher(context.getApplicationContext(), listener);
    }

    public TuneInListener getListener() {
        return listener;
    }

    /** Opens the directory at url, titled title; id is the TuneIn id of the item it is about. */
    public void launch(Activity activity, String url, String title, String id) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragTabRadioTuneLinks page = new FragTabRadioTuneLinks();
        page.setItemUrl(url);
        page.setItemText(title);
        FragmentSwitcher.addFragment((FragmentActivity) activity, R.id.vfrag, page, true);
    }
}
