package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * The speaker did not join the network; try again goes back to the password step.
 */
public class FragEasyNewLinkFailed extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Setup_failed", "adddevice_The_speaker_could_not_join_the_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Try_again", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_NEW_STEP_PWD);
    }
}
