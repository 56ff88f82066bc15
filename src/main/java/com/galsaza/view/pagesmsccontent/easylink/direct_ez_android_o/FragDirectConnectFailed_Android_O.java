/*
 * Direct mode failure page whose single button restarts setup at the speaker selection step.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct mode failed; try again starts over from the speaker network step.
 */
public class FragDirectConnectFailed_Android_O extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Setup_failed", "adddevice_The_speaker_could_not_join_the_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Try_again", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // Try again goes to the select-device step rather than back one page, so the whole direct
        // flow runs again.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }
}
