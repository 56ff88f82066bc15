package com.zentalia.alexa;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.zentalia.base.LPActivity;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;

public class AlexaActivity extends LPActivity {

    private String viewType = "ZENTALIA_ALEXA_LOGIN";

    /**
     * The profile info is static so that setProfileInfo can run before the activity exists. It is
     * handed to the splash page in onCreate and cleared in onDestroy, unless the activity is only
     * recreated, so a later launch does not reuse it.
     */
    private static AlexaProfileInfo profileInfo;
    private DeviceItem device;

    public DeviceItem getDevice() {
        return device;
    }
    public static void setProfileInfo(AlexaProfileInfo info) {
        profileInfo = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa);
        device = WAApplication.instance.selectedDevice;
        // A missing extra yields null, which falls through to the splash page. The field's initial
        // value is always overwritten here.
        viewType = getIntent().getStringExtra("ZENTALIA_ALEXA_VIEW");
        if (savedInstanceState != null) {
            // The fragment manager restores the page that was already shown; it gets the profile again.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.rl_alexa_container);
            if (shown instanceof AlexaSplashFragment) {
                ((AlexaSplashFragment) shown).setProfileInfo(profileInfo);
            } else if (shown instanceof AlexaSignInFragment) {
                ((AlexaSignInFragment) shown).setProfileInfo(profileInfo);
            }
            return;
        }
        if ("ZENTALIA_ALEXA_SWITCH".equals(viewType)) {
            showFragment(new AlexaSwitchAccountFragment());
        } else {
            AlexaSplashFragment fragment = new AlexaSplashFragment();
            fragment.setProfileInfo(profileInfo);
            showFragment(fragment);
        }
    }

    private void showFragment(Fragment fragment) {
        super.showFragment(fragment, R.id.rl_alexa_container, true, "ZENTALIA_ALEXA_VIEW");
    }

    public void close() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            profileInfo = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false without calling super, so the activity's default key handling
        // never runs.
        return false;
    }
}
