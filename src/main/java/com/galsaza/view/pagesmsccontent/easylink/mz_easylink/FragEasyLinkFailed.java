package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;

/**
 * The speaker did not join the network; try again goes back to the password step, and cancel
 * leaves setup. With direct link on, next tries the alternate way (the direct device selection),
 * else it too goes back to the password step. The other try-again pages of setup are this page
 * with their own password step.
 */
public class FragEasyLinkFailed extends FragEasyLinkBackBase {

    private final LinkDeviceAddActivity.STEPLINK passwordStep;

    public FragEasyLinkFailed() {
        this(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }

    /** A try-again page that goes back to the given password step. */
    protected FragEasyLinkFailed(LinkDeviceAddActivity.STEPLINK passwordStep) {
        this.passwordStep = passwordStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Setup_failed", AppConfig.directLinkEnabled
                ? "adddevice_Tap_Next_to_try_an_alternate_way_of_connecting_" : "adddevice_The_speaker_could_not_join_the_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Try_again", v -> showStep(passwordStep));
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Cancel_setup", v -> cancelSetup());
        return root;
    }

    @Override
    public void onNext() {
        if (AppConfig.directLinkEnabled) {
            LinkDeviceAddActivity.exitRequested = true;
            showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
        } else {
            showStep(passwordStep);
        }
    }
}
