/*
 * Produces the request headers for a signed API call: a client id, access key, millisecond
 * timestamp, random nonce, signature and a hashed app id, in that order. buildSignedParams gets
 * the nonce from generateNonce and every hash from sha256Hex, which returns lower-case hex. The
 * signature hashes the secret key prepended to a fixed-order query string, so the receiving side
 * must rebuild the same string to check it.
 */
package com.zentalia.lpmdpkit.utils;

import android.text.TextUtils;

import com.zentalia.lpmdpkit.okhttp.OkHttpRequester.HeaderPair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ApiSigner {
    public static List<HeaderPair> buildSignedParams(String clientId, String accessKey, String appId, String key) {
        List<HeaderPair> params = new ArrayList<HeaderPair>();
        params.add(new HeaderPair("clientId", clientId));

        String timestamp = (System.currentTimeMillis() + "");
        String nonce = generateNonce();
        // The header sent as appId is not the raw id but the SHA-256 hex of accessKey followed by
        // appId.
        String appIdHex = sha256Hex((accessKey + appId));
        String sign = "";
        // Only appId can really be empty here, since the nonce is always 16 characters and the
        // timestamp is a number; with no appId the sign header is sent as an empty string.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(nonce) || TextUtils.isEmpty(timestamp)) {
            sign = "";
        } else {
            // Fields are joined in a fixed order with secretKey last, e.g.
            // accessKey=A&appId=B&clientId=C&nonce=n&timestamp=t&secretKey=K; an empty accessKey
            // leaves the string starting with &appId=.
            String qre = "";
            if (!TextUtils.isEmpty(accessKey)) {
                qre += "accessKey=" + accessKey;
            }
            if (!TextUtils.isEmpty(appId)) {
                qre += "&appId=" + appId;
            }
            if (!TextUtils.isEmpty(clientId)) {
                qre += "&clientId=" + clientId;
            }
            qre += ("&nonce=" + nonce);
            qre += ("&timestamp=" + timestamp);
            if (!TextUtils.isEmpty(key)) {
                qre += ("&secretKey=" + key);
            }
            // The key is prepended again before hashing, so with key K the input is K followed by
            // the query above; the hex is upper-cased, unlike the appId header.
            qre = sha256Hex((key + qre)).toUpperCase();
            sign = qre;
        }
        params.add(new HeaderPair("accessKey", accessKey));
        params.add(new HeaderPair("timestamp", timestamp));
        params.add(new HeaderPair("nonce", nonce));
        params.add(new HeaderPair("sign", sign));
        params.add(new HeaderPair("appId", appIdHex));
        return params;
    }

    /**
     * Draws each of the 16 characters uniformly from 26 lower-case letters and 10 digits.
     */
    private static String generateNonce() {
        //生成16位随机数
        final String[] items = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        StringBuffer nonceSB = new StringBuffer();
        for (int i = 1; i <= 16; i++) {
            int randomNum = (new Random()).nextInt(items.length);
            nonceSB.append(items[randomNum]);
        }
        return nonceSB.toString();
    }

    private static String sha256Hex(String quire) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset, so non-ASCII input is hashed as that
        // encoding's bytes.
        byte[] digest = md.digest(quire.getBytes());
        StringBuilder stringBuilder = new StringBuilder("");
        if (digest == null) {
            return "";
        } else if (digest.length <= 0) {
            return "";
        }
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, and a single hex digit is
            // zero-padded, e.g. 10 gives 0a, so the result is always 64 characters.
            int v = digest[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
