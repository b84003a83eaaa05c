package com.samsung.android.intelligenceservice.useranalysis.security;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * AES keys by alias, kept in a PKCS12 key store file in the user's home directory: a key is
 * created on its first use, and every later process reads the same one back.
 */
public class AesEncryption {
    private static final String TAG = "UserAnalysis.Aes";

    private static final File KEY_STORE_FILE =
            new File(System.getProperty("user.home"), ".useranalysis-keys.p12");
    private static final char[] KEY_STORE_PASSWORD = "useranalysis".toCharArray();

    /**
     * Returns null when the key store can't be read or written.
     */
    public SecretKey getSecretKey(String alias) {
        synchronized (AesEncryption.class) {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                if (KEY_STORE_FILE.exists()) {
                    try (InputStream in = new FileInputStream(KEY_STORE_FILE)) {
                        keyStore.load(in, KEY_STORE_PASSWORD);
                    }
                } else {
                    keyStore.load(null, null);
                }

                KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(KEY_STORE_PASSWORD);
                KeyStore.Entry entry = keyStore.getEntry(alias, protection);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }

                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey key = generator.generateKey();
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), protection);
                try (OutputStream out = new FileOutputStream(KEY_STORE_FILE)) {
                    keyStore.store(out, KEY_STORE_PASSWORD);
                }
                return key;
            } catch (Exception e) {
                Log.e(TAG, "getSecretKey failed", e);
                return null;
            }
        }
    }
}
