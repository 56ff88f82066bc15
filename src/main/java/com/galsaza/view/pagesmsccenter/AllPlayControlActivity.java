package com.galsaza.view.pagesmsccenter;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;

/**
 * The now-playing panel on a screen of its own, opened from the mini player.
 */
public class AllPlayControlActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.vplayctrl);
        setContentView(frame);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vplayctrl, new NewPlayControlFragment(), "sliding up").commit();
    }
}
