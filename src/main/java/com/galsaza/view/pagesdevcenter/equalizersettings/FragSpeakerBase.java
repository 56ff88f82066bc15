package com.galsaza.view.pagesdevcenter.equalizersettings;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the speaker sound pages: the page's root view, built once and reused, and a handler on
 * the main thread for view updates and delayed steps.
 */
public class FragSpeakerBase extends Fragment {
    protected View rootView;
    protected final Handler handler = new Handler(Looper.getMainLooper());
}
