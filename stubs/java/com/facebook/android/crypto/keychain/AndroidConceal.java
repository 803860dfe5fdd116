package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

/**
 * Stand-in for Conceal's AndroidConceal (Conceal needs its native library, which is not available
 * here): makes the javax.crypto based Crypto of this folder.
 */
public class AndroidConceal {

    private static AndroidConceal instance;

    public static synchronized AndroidConceal get() {
        if (instance == null) {
            instance = new AndroidConceal();
        }
        return instance;
    }

    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain, CryptoConfig.KEY_256);
    }
}
