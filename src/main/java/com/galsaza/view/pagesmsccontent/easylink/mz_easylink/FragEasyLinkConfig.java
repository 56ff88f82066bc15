package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Waits while the speaker joins the network: a new speaker on the network is success, none within
 * 90 s failure. The other such pages of setup are this page with their own success and failure
 * steps.
 */
public class FragEasyLinkConfig extends FragEasyLinkBackBase {

    private final LinkDeviceAddActivity.STEPLINK successStep;
    private final LinkDeviceAddActivity.STEPLINK failedStep;

    public FragEasyLinkConfig() {
        this(LinkDeviceAddActivity.STEPLINK.LINK_SUCCESS, LinkDeviceAddActivity.STEPLINK.LINK_FAILED);
    }

    /** A waiting page that goes on to the given steps. */
    protected FragEasyLinkConfig(LinkDeviceAddActivity.STEPLINK successStep, LinkDeviceAddActivity.STEPLINK failedStep) {
        this.successStep = successStep;
        this.failedStep = failedStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Connecting_the_speaker_to_Wi_Fi");
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(90, true,
                () -> showStep(successStep),
                () -> showStep(failedStep));
    }
}
