package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * The speaker did not join the network; try again goes back to the password step. The other
 * try-again pages of setup are this page with their own password step.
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
        View root = inflateStep(inflater, "adddevice_Setup_failed", "adddevice_The_speaker_could_not_join_the_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Try_again", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(passwordStep);
    }
}
