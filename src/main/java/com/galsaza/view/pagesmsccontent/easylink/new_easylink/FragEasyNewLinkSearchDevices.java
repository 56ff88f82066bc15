package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Looks for speakers for 2 seconds: with one found the main screen opens, else setup starts at
 * the password step. The other such search page of setup is this page with its own password step.
 */
public class FragEasyNewLinkSearchDevices extends FragEasyLinkBackBase {

    private final LinkDeviceAddActivity.STEPLINK passwordStep;

    public FragEasyNewLinkSearchDevices() {
        this(LinkDeviceAddActivity.STEPLINK.LINK_NEW_STEP_PWD);
    }

    /** A search page that starts setup at the given password step when no speaker is found. */
    protected FragEasyNewLinkSearchDevices(LinkDeviceAddActivity.STEPLINK passwordStep) {
        this.passwordStep = passwordStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Searching", "adddevice_Searching_for_speakers");
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(2, false,
                () -> finishSetup(),
                () -> showStep(passwordStep));
    }
}
