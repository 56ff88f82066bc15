package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Waits while the speaker joins the network: a new speaker on the network is success, none within
 * 90 s failure.
 */
public class FragEasyLinkNewConfig extends FragEasyLinkBackBase {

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
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_SUCCESS),
                () -> showStep(LinkDeviceAddActivity.STEPLINK.LINK_FAILED));
    }
}
