package com.galsaza.action.tuneIn;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

/**
 * Asks a speaker, over its HTTP API, for the TuneIn tokens it is signed in with (a JSON answer).
 */
public class TuneInTokenRequest {
    /** The speaker command that answers with its TuneIn tokens. */
    public static final String COMMAND = "getNewTuneInToken";

    public static void getTokenFromDevice(DeviceItem device, ResultCallback callback) {
        if (device == null) {
            callback.onFailure(new Exception("no speaker"));
            return;
        }
        ApiCallbacks.forDevice(device).sendRequest(ApiCallbacks.getBaseUrl(device) + COMMAND, callback);
    }
}
