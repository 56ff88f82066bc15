package com.zentalia.statisticslibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the copied log files before they are zipped: each file is replaced, under the same
 * name, by a random 16-byte IV followed by its AES/CBC/PKCS5Padding ciphertext.
 */
public class StatisticsAESHelper {

    /**
     * The AES key is the SHA-256 of this text. It stands in for the log service's key, which this
     * code does not hold.
     */
    private static final String KEY_SEED = "statistics-log-key";

    /**
     * Encrypts the file, or every file under the folder.
     */
    public void encrypt(String path) throws Exception {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    encrypt(child.getAbsolutePath());
                }
            }
        } else if (file.isFile()) {
            encryptFile(file);
        }
    }

    private void encryptFile(File file) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        byte[] plain = readAll(file);
        byte[] encrypted = cipher.doFinal(plain);
        OutputStream out = new FileOutputStream(file, false);
        try {
            out.write(iv);
            out.write(encrypted);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
