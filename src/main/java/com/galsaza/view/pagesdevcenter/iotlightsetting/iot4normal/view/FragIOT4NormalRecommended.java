/*
 * Shows the recommended-color arc slider on one page of the lighting pager; moving the slider only
 * logs its progress, and no command is sent to the device.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.custom_view.ColorArcSeekBar;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

/**
 * Recommended color mode tab for the lighting adjustment page.
 */
public class FragIOT4NormalRecommended extends FragTabBackBase {
    ColorArcSeekBar arcSeekBar;
    DeviceItem device;
    private long lastChangeTime = 0;
    private long lastSendTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new layout is inflated on every call, so the slider state is not kept when the view is
        // recreated.
        rootView = inflater.inflate(R.layout.frag_iot4normal_recommended, null);
        initView();
        initListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void initView() {
        device = WAApplication.instance.selectedDevice;
        // With no selected device, the method returns here and the slider listener is never
        // attached.
        if (device == null) {
            return;
        }

        arcSeekBar = (ColorArcSeekBar) rootView.findViewById(R.id.arcseekbar);

        if (arcSeekBar != null) {
            // Only progress changes are handled, and only by logging; the touch start and stop
            // callbacks are empty.
            arcSeekBar.setOnSeekArcChangeListener(new ColorArcSeekBar.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(ColorArcSeekBar colorArcSeekBar, int progress, boolean fromUser) {
                    AppLogger.log("MUZO-UIColor_SeekBar", "progress:" + progress);
                }

                @Override
                public void onStartTrackingTouch(ColorArcSeekBar colorArcSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(ColorArcSeekBar colorArcSeekBar) {

                }
            });
        }
    }

    @Override
    public void initListeners() {

    }

    public void initTheme() {

    }
}
