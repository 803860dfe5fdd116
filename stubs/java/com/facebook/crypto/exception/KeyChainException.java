package com.facebook.crypto.exception;

/**
 * Stand-in for Conceal's KeyChainException (Conceal needs its native library, which is not
 * available here): thrown when a key cannot be read or made.
 */
public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }
}
