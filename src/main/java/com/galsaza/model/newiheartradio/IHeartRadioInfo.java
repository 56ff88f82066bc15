package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * The service's configuration for the app's region, loaded once from the index page: the JSON
 * answer as it came.
 */
public class IHeartRadioInfo {
    public JSONObject data;

    public IHeartRadioInfo(JSONObject data) {
        this.data = data;
    }
}
