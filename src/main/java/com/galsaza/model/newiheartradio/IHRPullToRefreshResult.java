package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * The service's start-up answer that the login page loads once: the JSON text as it came, kept
 * for later pages.
 */
public class IHRPullToRefreshResult {
    public JSONObject data;

    public IHRPullToRefreshResult(JSONObject data) {
        this.data = data;
    }
}
