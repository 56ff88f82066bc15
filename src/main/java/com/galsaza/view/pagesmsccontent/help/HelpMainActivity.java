package com.galsaza.view.pagesmsccontent.help;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

/**
 * Host activity that places a new FragHelpMain into v_help_frame in onCreate on first creation.
 */
public class HelpMainActivity  extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_help_main);
        if (savedInstanceState == null) {
            FragmentSwitcher.addFragment(this, R.id.v_help_frame, new FragHelpMain(), false);
        }
    }
}
