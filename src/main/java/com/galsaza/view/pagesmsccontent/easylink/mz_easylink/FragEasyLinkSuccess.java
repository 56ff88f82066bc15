/*
 * Fills the shared step layout with a title and message key and wires its one primary button to
 * onNext, which ends setup.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;

/**
 * The speaker joined the network; done opens the main screen.
 */
public class FragEasyLinkSuccess extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Connected", "adddevice_The_speaker_is_connected");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Done", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // No further step is shown; the flow ends here instead of going on to another STEPLINK.
        finishSetup();
    }
}
