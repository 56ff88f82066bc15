package com.galsaza.view.pagesmsccontent.easylink.ble_link.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the Wi-Fi password the speaker and the app exchange: the text is zero-padded to whole
 * blocks, encrypted with the key (the first 16 characters of the speaker's UUID) and sent as
 * Base64. Without an IV the blocks are encrypted one by one (ECB), with one they are chained.
 */
public class BleLinkCipher {

    /**
     * transformation may be empty for AES without padding; iv empty for ECB.
     */
    public static String encrypt(String text, String transformation, String key, String iv) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Cipher cipher = cipher(transformation, iv);
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        if (TextUtils.isEmpty(iv)) {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        }
        return Base64.encodeToString(cipher.doFinal(padded), Base64.DEFAULT);
    }

    /**
     * Decrypts Base64 text with the key (ECB, no padding); null when it cannot be decrypted.
     * The zero padding stays for the caller to cut.
     */
    public static String decrypt(String base64, String key) {
        try {
            Cipher cipher = cipher("", "");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(String transformation, String iv) throws Exception {
        if (!TextUtils.isEmpty(transformation)) {
            return Cipher.getInstance(transformation);
        }
        return Cipher.getInstance(TextUtils.isEmpty(iv) ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
    }
}
