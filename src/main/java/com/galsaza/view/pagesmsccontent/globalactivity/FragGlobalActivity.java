package com.galsaza.view.pagesmsccontent.globalactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.view.pagesmsccontent.FragMenuContentRT;

/**
 * Screen opened over a player to show one page on its own; EXTRA_FRAGMENT_TYPE says which:
 * TYPE_DEVICE_LIST shows the speaker list. Unknown types close the screen.
 */
public class FragGlobalActivity extends FragmentActivity {

    public static final String EXTRA_FRAGMENT_TYPE = "fragment_type";
    public static final int TYPE_DEVICE_LIST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(View.generateViewId());
        setContentView(frame);
        if (savedInstanceState != null)
            return;
        Fragment page = null;
        if (getIntent().getIntExtra(EXTRA_FRAGMENT_TYPE, 0) == TYPE_DEVICE_LIST)
            page = new FragMenuContentRT();
        if (page == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(frame.getId(), page).commit();
    }
}
