package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

/**
 * Stand-in for Conceal's KeyChain (Conceal needs its native library, which is not available
 * here): the source of the cipher key and of fresh IVs.
 */
public interface KeyChain {

    byte[] getCipherKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;
}
