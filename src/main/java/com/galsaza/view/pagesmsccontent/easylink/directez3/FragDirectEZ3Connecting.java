package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3): waits up to 60 s for the speaker on the home network.
 */
public class FragDirectEZ3Connecting extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Connecting", "adddevice_Connecting_the_speaker_to_Wi_Fi");
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(60, true,
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_SUCCESS),
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CONNECT_FAILED));
    }
}
