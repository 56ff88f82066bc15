package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.DeviceBackData;

/**
 * Result of the device-info request.
 */
public interface OnUpDeviceListener {
    void onSuccess(DeviceBackData deviceBackData);

    void onError(String error);
}
