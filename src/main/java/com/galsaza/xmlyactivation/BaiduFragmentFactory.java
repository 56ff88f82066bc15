package com.galsaza.xmlyactivation;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galsaza.app.WAApplication;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.view.pagesmsccenter.AlexaPlayControlFragment;

/**
 * Entry to the Baidu DuerOS pages. The now-playing view of a DuerOS speaker is the voice
 * assistant's play control, and its play/pause button toggles the speaker. The Baidu account and
 * its set-up pages come with Baidu's own module, which this app does not hold: no account is ever
 * logged in, and the set-up steps have no page (null), so their screens are never built.
 */
public class BaiduFragmentFactory {

    /** Told about the activation of the DuerOS speaker shown in the play bar. */
    public interface ActivationCallback {
    }

    private static final BaiduFragmentFactory INSTANCE = new BaiduFragmentFactory();

    private Context context;
    private Activity activity;
    private ActivationCallback callback;

    public static BaiduFragmentFactory getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void release(Context context) {
        this.context = null;
        this.activity = null;
        this.callback = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
    }

    /** No Baidu account can be logged in without Baidu's module. */
    public boolean isLoggedIn() {
        return false;
    }

    /** The page of the logged-in account; none without Baidu's module. */
    public Fragment createFragment() {
        return null;
    }

    public boolean isDuerosPlayFragment(Fragment fragment) {
        return fragment instanceof AlexaPlayControlFragment;
    }

    public Fragment createDuerosPlayFragment() {
        return new AlexaPlayControlFragment();
    }

    /** Pauses the current speaker when it plays, else starts it. */
    public void onPlayPauseClicked() {
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (service == null || WAApplication.instance.currentDevice == null) {
            return;
        }
        if ("PLAYING".equals(WAApplication.instance.currentDevice.devInfoExt.getDlnaPlayStatus())) {
            service.pause();
        } else {
            service.play();
        }
    }

    /** Whether the page is one of the Baidu set-up pages; none exist without Baidu's module. */
    public boolean isBaiduFragment(Fragment fragment) {
        return false;
    }

    public Fragment loginReadyFragment() {
        return null;
    }

    public Fragment loginSuccessFragment() {
        return null;
    }

    public Fragment directSelectModeFragment() {
        return null;
    }

    public Fragment directReadyFragment() {
        return null;
    }

    public Fragment directDeviceListFragment() {
        return null;
    }

    public Fragment directChooseNetworkFragment() {
        return null;
    }

    public Fragment directConfigurationFragment() {
        return null;
    }

    public Fragment directSuccessFragment() {
        return null;
    }

    public Fragment directFailedFragment() {
        return null;
    }
}
