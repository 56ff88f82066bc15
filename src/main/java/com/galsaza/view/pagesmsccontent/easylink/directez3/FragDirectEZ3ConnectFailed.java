package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3) failed; try again starts from the speaker network step.
 */
public class FragDirectEZ3ConnectFailed extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Setup_failed", "adddevice_The_speaker_could_not_join_the_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Try_again", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }
}
