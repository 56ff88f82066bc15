/*
 * Sends the color picked on a color disk to the selected device as a light command. onCreateView
 * inflates the layout once and reuses it. initViews reads the selected device and finds the disk,
 * and bindListeners routes every touched color to sendColor. sendColor drops touches that arrive
 * within 150 ms of the last accepted one. It then looks up the device's provider and client by
 * uuid and sends a color command, and sends nothing if any link in that chain is missing.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentalia.uart.client.PlayerClient;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.view.custom_view.ColorFullDiskView;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.BrightnessEvent;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IotLightCommands;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

/**
 *
 * 彩灯颜色调控
 *
 */
public class FragIOT4NormalColor extends FragTabBackBase {

    ColorFullDiskView colorDisk;
    DeviceItem deviceItem;
    BrightnessEvent lightSettingModel;
    /**
     * Time of the last touch that passed the throttle. Starting at zero lets the first touch
     * through, since the current time is far past it.
     */
    private long lastSendTime = 0;
    private long now = 0;
    public void setLightSettingModel(BrightnessEvent lightSettingModel) {
        this.lightSettingModel = lightSettingModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated once and kept. On a later call it is detached from its old parent
        // first, if it still has one, because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot4normal_color, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // initViews re-reads the selected device on every call, so a reused view still targets
        // whichever device is selected now.
        initViews();
        bindListeners();
        setupTheme();
        return rootView;
    }

    @Override
    public void initViews() {
        deviceItem = WAApplication.instance.selectedDevice;
        colorDisk = (ColorFullDiskView) rootView.findViewById(R.id.vimg_color);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            onVisible();
        }
    }

    @Override
    public void bindListeners() {
        colorDisk.setImageTouchListener(new ColorFullDiskView.ColorTouchListener() {

            @Override
            public void onColorTouched(int color) {
                sendColor(color);
            }
        });
    }

    /**
     * Example: touches at 1000, 1100 and 1160 ms. The first is sent. The second is dropped because
     * 100 < 150. The third is sent because 160 >= 150.
     */
    private void sendColor(int color){
        now = System.currentTimeMillis();
        // 限制发送频率，150ms 内只发一次
        if((now-lastSendTime)<150)
            return;
        // The window is restarted before the device check, so a touch while no device is selected
        // still blocks touches for the next 150 ms.
        lastSendTime = now;
        if (deviceItem == null)
            return;
        DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(deviceItem.uuid);
        if (provider != null) {
            PlayerClient client = provider.getCancelHandler();
            if (client != null) {
                client.sendCommand(IotLightCommands.buildColorCommand(color));
            }
        }
    }

    public void setupTheme() {
    }

    private void onVisible(){
    }

}
