package com.facebook.crypto.exception;

/**
 * Stand-in for Conceal's CryptoInitializationException (Conceal needs its native library, which
 * is not available here): thrown when the cipher cannot be set up.
 */
public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
