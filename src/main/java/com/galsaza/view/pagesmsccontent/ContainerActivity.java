package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesdevcenter.equalizersettings.FragSpeakerEQ;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view.FragIOT4NormalLightSetting;
import com.galsaza.view.pagesmsccontent.spotify.FragSpotifyInstructions;

/**
 * Screen that shows one page in its content area (vfrag), chosen by the FRAGMENT_TAG extra:
 * "iot_light_settings" for the speaker's light, "speaker_eq" for its EQ, "spotify_instructions" for
 * how to play from Spotify. Unknown tags close the screen.
 */
public class ContainerActivity extends FragmentActivity {

    public static final String EXTRA_FRAGMENT_TAG = "FRAGMENT_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.vfrag);
        setContentView(frame);
        if (savedInstanceState != null)
            return;
        String tag = getIntent().getStringExtra(EXTRA_FRAGMENT_TAG);
        Fragment page = null;
        if ("iot_light_settings".equals(tag))
            page = new FragIOT4NormalLightSetting();
        else if ("speaker_eq".equals(tag))
            page = new FragSpeakerEQ();
        else if ("spotify_instructions".equals(tag))
            page = new FragSpotifyInstructions();
        if (page == null) {
            finish();
            return;
        }
        FragmentSwitcher.replaceFragment(this, R.id.vfrag, page, false);
    }
}
