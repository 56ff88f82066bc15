package com.galsaza.model.newiheartradio;

import org.json.JSONObject;

/**
 * The service's answer when a custom station's stream is asked for: the stream address and how
 * many skips are left this hour and this day.
 */
public class NIHeartRadioStreamUrlItem {
    public String streamUrl = "";
    public int hourSkipsRemaining = 0;
    public int daySkipsRemaining = 0;

    public static NIHeartRadioStreamUrlItem fromJson(JSONObject json) {
        NIHeartRadioStreamUrlItem item = new NIHeartRadioStreamUrlItem();
        item.streamUrl = json.optString("streamUrl", json.optString("url"));
        item.hourSkipsRemaining = json.optInt("hourSkipsRemaining", 0);
        item.daySkipsRemaining = json.optInt("daySkipsRemaining", 0);
        return item;
    }
}
