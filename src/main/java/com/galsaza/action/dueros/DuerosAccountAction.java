package com.galsaza.action.dueros;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

/**
 * DuerOS (Baidu voice) account actions on a speaker.
 */
public class DuerosAccountAction {

    /** Signs the speaker out of its Baidu account; the callback gets the speaker's answer. */
    public static void logout(DeviceItem device, ResultCallback callback) {
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + "duerosLogout", callback);
    }
}
