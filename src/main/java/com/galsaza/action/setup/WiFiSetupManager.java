package com.galsaza.action.setup;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

import java.security.SecureRandom;

/**
 * Helpers of the Wi-Fi setup talk with a speaker: the handshake code sent before a scan request,
 * and the random nonces that signed requests carry.
 */
public class WiFiSetupManager {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int NONCE_LENGTH = 16;
    private static final WiFiSetupManager INSTANCE = new WiFiSetupManager();

    private final SecureRandom random = new SecureRandom();

    public static WiFiSetupManager getInstance() {
        return INSTANCE;
    }

    /**
     * A random string of lower-case letters and digits.
     */
    public String randomString() {
        StringBuilder sb = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /**
     * Sends the speaker a fresh handshake code, which opens its Wi-Fi setup commands.
     */
    public void sendHandshakeCode(DeviceItem device) {
        String url = ApiCallbacks.getBaseUrl(device) + "wlanHandshake:" + randomString();
        ApiCallbacks.forDevice(device).sendGet(url, new ResultCallback() {
        });
    }
}
