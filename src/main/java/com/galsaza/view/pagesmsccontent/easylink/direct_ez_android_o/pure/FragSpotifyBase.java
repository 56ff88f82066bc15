/*
 * End-of-setup page about Spotify Connect. Done, like the header's next through onNext, runs
 * finishSetup, which opens the main screen and closes the setup activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.pure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Spotify Connect note shown at the end of setup; done opens the main screen.
 */
public class FragSpotifyBase extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Spotify", "adddevice_Listen_with_Spotify_Connect");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Done", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // finishSetup opens the main screen before it finishes the activity; both steps are
        // skipped unless the host is a LinkDeviceAddActivity.
        finishSetup();
    }
}
