/*
 * Supplies the key bytes for the secure database, taken from the AesEncryption secret key under a
 * fixed alias and cached for the process. If no key comes back, null is returned and nothing is
 * cached, so a later call tries again.
 */
package com.samsung.android.intelligenceservice.useranalysis.security;

import android.util.Log;

import javax.crypto.SecretKey;

public class SecureDbManager {
    private static final String TAG = "UserAnalysis.Secu";

    private static final String mDbKey = "ua.secure.db.key";
    private static byte[] mPassword = null;

    public static synchronized byte[] getPassword() {
        if(mPassword == null)
            mPassword = createNewKey();

        return mPassword;
    }

    private static byte[] createNewKey() {
        SecretKey key = new AesEncryption().getSecretKey(mDbKey);
        if (key == null) {
            Log.e(TAG, "secretKey == null");
            return null;
        }

        Log.d(TAG, "Key for secure DB is newly created");
        return key.getEncoded();
    }
}
