/*
 * EZ3 direct-setup page for the home network the speaker will join. Its Next button, and the
 * header's next through onNext, move the host to LINK_DIRECTEZ3_INPUT_WIFI_PASSWORD, where the
 * password is entered.
 */
package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3): the network the speaker joins, then its password.
 */
public class FragDirectEZ3SelectIntentWiFi extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Choose_your_network", "adddevice_Choose_the_network_for_the_speaker");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // Only the step changes here; this page keeps no network choice of its own, so whatever
        // the next page uses must already be held elsewhere.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_INPUT_WIFI_PASSWORD);
    }
}
