package com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The security types a hidden network can have, in the order they are offered, each with the
 * auth value the speaker expects for it.
 */
public class SecurityMap {

    public static Map<String, String> authMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("None", "OPEN");
        map.put("WEP", "WEP");
        map.put("WPA", "WPAPSK");
        map.put("WPA2", "WPA2PSK");
        return map;
    }
}
