/*
 * Holds a device's last reported light power, fan power, fan time, percentage and colour
 * temperature, filled from MCU+PAS+ replies that carry a small JSON object. updateResponse strips
 * the framing, parses the JSON and updates the first field it recognises. It then records this
 * object in a static map under its uuid plus a type key, which getResponseItem reads back. Every
 * instance shares the map, and entries are only ever replaced, never removed.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.homenetwerks;

import android.text.TextUtils;

import com.galsaza.action.log.LogHelper.AppLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeNetworksResponse implements Serializable {
    public int colorTemperature;
    public String light_power = "OFF";
    public String fan_power = "OFF";
    public String uuid = "";
    public String fan_time = "00:00:00";
    public int percentage = 0;
    public String type;
    public static final String light_power_type = "light_power_type";
    public static final String fan_power_type = "fan_power_type";
    public static final String fan_time_type = "fan_time_type";
    public static final String percentage_type = "percentage_type";
    public static final String colortemperature_type = "colortemperature_type";
    public static final String POWER_ON = "ON";
    public static final String POWER_OFF = "OFF";
    /**
     * Keys are the uuid joined to one of the *_type constants; several keys can point at the same
     * instance, whose type field holds only the last one.
     */
    private static Map<String, HomeNetworksResponse> responseMap = new HashMap<>();

    public static HomeNetworksResponse getResponseItem(String uuid, String type) {
        return responseMap.get(uuid + type);
    }

    public HomeNetworksResponse(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void updateResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }

        AppLogger.log("MUZO-UI", "updateResponse: " + response);

        // All occurrences are removed, including any & inside the JSON values.
        response = response.replace("MCU+PAS+", "").replace("&", "");
        // close a truncated fan_time value so it parses as JSON
        if (response.contains("{\"fan_time\":")) {
            if (!response.endsWith("\"}")) {
                // For example {"fan_time":"00:10:00} does not end with a quote and brace, so its
                // last character is dropped and the closing is added, giving
                // {"fan_time":"00:10:00"}.
                response = response.substring(0, response.length() - 1) + "\"}";
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The keys are tested in this order, and only the first one that is present and not
            // null is applied, so a reply with both light_power and fan_power updates only the
            // light.
            if (jsonObject.has("light_power") && !jsonObject.isNull("light_power")) {
                light_power = jsonObject.getString("light_power");
                type = light_power_type;
                responseMap.put(uuid + light_power_type, this);
            } else if (jsonObject.has("fan_power") && !jsonObject.isNull("fan_power")) {
                fan_power = jsonObject.getString("fan_power");
                type = fan_power_type;
                responseMap.put(uuid + fan_power_type, this);
            } else if (jsonObject.has("fan_time") && !jsonObject.isNull("fan_time")) {
                fan_time = jsonObject.getString("fan_time");
                type = fan_time_type;
                responseMap.put(uuid + fan_time_type, this);
            } else if (jsonObject.has("percentage") && !jsonObject.isNull("percentage")) {
                percentage = jsonObject.getInt("percentage");
                type = percentage_type;
                responseMap.put(uuid + percentage_type, this);
            } else if (jsonObject.has("colorTemperature") && !jsonObject.isNull("colorTemperature")) {
                colorTemperature = jsonObject.getInt("colorTemperature");
                type = colortemperature_type;
                responseMap.put(uuid + colortemperature_type, this);
            }
        } catch (JSONException e) {
            // A parse failure, or getInt on a value that is not a number, leaves the fields, type
            // and map unchanged.
            e.printStackTrace();
        }
    }
}
