package com.galsaza.action.signing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the parameters of an open-platform request: the parameters, sorted by key, are joined as
 * "k1=v1&k2=v2", Base64-encoded, keyed-hashed (HMAC-SHA1) with the app secret, and the hash's MD5
 * is the signature in lower-case hex.
 */
public class ApiRequestSigner {

    private static final ApiRequestSigner INSTANCE = new ApiRequestSigner();

    private ApiRequestSigner() {
    }

    public static ApiRequestSigner getInstance() {
        return INSTANCE;
    }

    /** The signature of the given parameters under the given secret. */
    public String signWithSecret(Map<String, String> params, String secret) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (joined.length() > 0) {
                joined.append('&');
            }
            joined.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            String encoded = Base64.encodeToString(joined.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hmac = mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(hmac);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("signing failed", e);
        }
    }
}
