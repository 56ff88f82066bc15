package com.galsaza.view.pagesmsccenter;

import android.view.View;

import com.galsaza.model.DeviceInfoExt;

/**
 * Now-playing panel for a live radio stream: there is no track position or loop mode, so the seek
 * bar, the times and the loop button are hidden.
 */
public class LPRPlayControlFragment extends PlayControlFragment {

    @Override
    protected View buildViews() {
        View v = super.buildViews();
        progressSeekBar.setVisibility(View.GONE);
        positionText.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        loopButton.setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void refreshProgress(DeviceInfoExt ext) {
    }

    @Override
    protected void refreshPlayMode(DeviceInfoExt ext) {
    }
}
