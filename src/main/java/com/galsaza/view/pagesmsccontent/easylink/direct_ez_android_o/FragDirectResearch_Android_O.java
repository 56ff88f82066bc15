package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct mode: looks for the new speaker on the home network for up to 60 s.
 */
public class FragDirectResearch_Android_O extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Searching", "adddevice_Searching_for_speakers");
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(60, true,
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_SUCCESS),
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED));
    }
}
