/*
 * Small helpers for the kit: a toast that can be shown from any thread, log output split into
 * pieces, and symmetric string encryption whose cipher names come from string resources. encrypt
 * pads the text with zero bytes to whole 16-byte blocks, encrypts with a fixed IV and returns
 * one-line Base64. decrypt reverses this and strips the zero bytes, so both sides must use the
 * same key. Both return null when anything fails.
 */
package com.zentalia.lpmdpkit.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.zentalia.lpmdpkit.ResourceIds;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {
    public static void showToast(final Context context, final String message) {
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void logLong(String tag, String message) {
        // Each piece is 2001 minus the tag length characters long; with the tag "Tidal" that is
        // 1996, so a 4000-character message is logged as 1996, 1996 and 8.
        int maxLength = 2001 - tag.length();
        while (message.length() > maxLength) {
            String logPart = message.substring(0, maxLength);
            LogDelegate.info(tag, logPart);
            message = message.substring(maxLength);
        }
        LogDelegate.info(tag, message);
    }
    public static String encrypt(String sSrc, String sKey, Context context) {
        try {
            byte[] raw = sSrc.getBytes();
            int totalLen = raw.length;
            int blockSize = 16;
            // Zero bytes fill out the last block: 20 bytes get 12 more to make 32, while 32 bytes
            // get none.
            int paddingLen = (totalLen % blockSize != 0) ? blockSize - (totalLen % blockSize) : 0;
            byte[] paddedRaw = new byte[totalLen + paddingLen];
            System.arraycopy(raw, 0, paddedRaw, 0, totalLen);
            Cipher cipher = Cipher
                    .getInstance(context.getString(ResourceIds.StringResIds.lpms_transformation));
            byte[] raw2 = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw2,
                    context.getString(ResourceIds.StringResIds.lpms_algorithm));
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(paddedRaw);
            // Base64.DEFAULT breaks the output into lines, so newlines are dropped to keep the
            // result on one line.
            return Base64.encodeToString(encrypted, Base64.DEFAULT).replaceAll("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String base64Enc, String sKey, Context context) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(),
                    context.getString(ResourceIds.StringResIds.lpms_algorithm));
            Cipher cipher = Cipher.getInstance(
                    context.getString(ResourceIds.StringResIds.lpms_transformation));
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] raw = Base64.decode(base64Enc, Base64.DEFAULT);
            byte[] original = cipher.doFinal(raw);
            // Removing NUL characters drops the zero padding that encrypt added, along with any
            // NUL in the text itself.
            return new String(original, "UTF-8").replace("\0", "");
        } catch (Exception e) {
            return null;
        }
    }
}
