/*
 * Keeps one random 32-byte key in the app's SharedPreferences and makes random 12-byte IVs; unlike
 * Conceal, which sizes both from the CryptoConfig, this stub ignores the config argument.
 */
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Stand-in for Conceal's SharedPrefsBackedKeyChain (Conceal needs its native library, which is not
 * available here): a random AES key made on first use and kept in the app's SharedPreferences,
 * and fresh random IVs.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {

    private static final String PREFS = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();
    private byte[] cipherKey;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized byte[] getCipherKey() throws KeyChainException {
        if (cipherKey == null) {
            String stored = preferences.getString(CIPHER_KEY, null);
            if (stored != null) {
                cipherKey = Base64.decode(stored, Base64.DEFAULT);
                if (cipherKey.length != KEY_LENGTH) {
                    throw new KeyChainException("Stored cipher key has a wrong length");
                }
            } else {
                cipherKey = new byte[KEY_LENGTH];
                random.nextBytes(cipherKey);
                if (!preferences.edit().putString(CIPHER_KEY, Base64.encodeToString(cipherKey, Base64.DEFAULT)).commit()) {
                    cipherKey = null;
                    throw new KeyChainException("Cipher key could not be stored");
                }
            }
        }
        return cipherKey;
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }
}
