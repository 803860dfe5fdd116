package com.facebook.crypto;

/**
 * Stand-in for Conceal's CryptoConfig (Conceal needs its native library, which is not available
 * here): KEY_256 is AES with a 256-bit key in GCM mode, 12-byte IV, 16-byte tag.
 */
public enum CryptoConfig {
    KEY_256((byte) 2);

    static final int IV_LENGTH = 12;
    static final int TAG_LENGTH = 16;

    final byte cipherId;

    CryptoConfig(byte cipherId) {
        this.cipherId = cipherId;
    }
}
