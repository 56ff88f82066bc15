/*
 * Shows the log-sending feedback page in a bare frame given the content-area id, placing the page
 * only when the screen is first created.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;

/**
 * Screen to send feedback (with the app's log) from the set-up pages.
 */
public class FeedbackActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The id lets the fragment manager find this frame when it restores the page.
        frame.setId(R.id.vfrag);
        setContentView(frame);
        // On re-creation the page is restored by the system, so adding it again would put a second
        // copy on top.
        if (savedInstanceState == null)
            FragmentSwitcher.replaceFragment(this, R.id.vfrag, new SendDebugLogFragment(), false);
    }
}
