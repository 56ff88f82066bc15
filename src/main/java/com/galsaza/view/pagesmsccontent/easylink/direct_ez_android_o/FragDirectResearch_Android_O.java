package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct mode: looks for the new speaker on the home network for up to 60 s. The other such
 * direct-mode page is this page with its own texts and steps.
 */
public class FragDirectResearch_Android_O extends FragDirectLinkBase {

    private final String titleKey;
    private final String hintKey;
    private final LinkDeviceAddActivity.STEPLINK successStep;
    private final LinkDeviceAddActivity.STEPLINK failedStep;

    public FragDirectResearch_Android_O() {
        this("adddevice_Searching", "adddevice_Searching_for_speakers",
                LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_SUCCESS,
                LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
    }

    /** A waiting page with the given texts that goes on to the given steps. */
    protected FragDirectResearch_Android_O(String titleKey, String hintKey,
                                           LinkDeviceAddActivity.STEPLINK successStep,
                                           LinkDeviceAddActivity.STEPLINK failedStep) {
        this.titleKey = titleKey;
        this.hintKey = hintKey;
        this.successStep = successStep;
        this.failedStep = failedStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, titleKey, hintKey);
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(60, true,
                () -> showStep(successStep),
                () -> showStep(failedStep));
    }
}
