package com.galsaza.view.pagesmsccontent.baiduvoice.api;

import com.galsaza.model.DeviceItem;

import config.AppConfig;

/**
 * How a speaker hears DuerOS requests: 4 for a far-field microphone, 2 for near-field, 0 when the
 * app is not set up for either.
 */
public class DuerosDeviceState {

    public static int getState(DeviceItem device) {
        if (AppConfig.duerosFarField) {
            return 4;
        }
        if (AppConfig.duerosNearField) {
            return 2;
        }
        return 0;
    }
}
