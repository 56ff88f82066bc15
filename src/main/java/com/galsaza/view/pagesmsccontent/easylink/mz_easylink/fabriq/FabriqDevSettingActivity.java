package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;

/**
 * Hosts the settings pages of a fabriq speaker (such as its Alexa far-field option) in one
 * frame; a page that is done finishes this activity.
 */
public class FabriqDevSettingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.vfabriq_setting_frame);
        setContentView(frame);
    }
}
