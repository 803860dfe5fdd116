package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Conceal's Crypto. The real one encrypts through Conceal's native library, which is
 * not available here; this one does the same stream encryption with javax.crypto: AES-GCM under
 * the key chain's key. Stream layout: version byte, cipher id byte, IV, cipher text, GCM tag. The
 * two header bytes and the entity name are authenticated with the data, so a stream only decrypts
 * under the entity it was written with.
 */
public class Crypto {

    private static final byte VERSION = 1;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final KeyChain keyChain;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    public boolean isAvailable() {
        try {
            Cipher.getInstance(TRANSFORMATION);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public OutputStream getCipherOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        byte[] iv = keyChain.getNewIV();
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, iv, entity);
        out.write(VERSION);
        out.write(config.cipherId);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        DataInputStream data = new DataInputStream(in);
        byte version = data.readByte();
        byte cipherId = data.readByte();
        if (version != VERSION || cipherId != config.cipherId) {
            throw new IOException("Unknown stream header: version " + version + ", cipher " + cipherId);
        }
        byte[] iv = new byte[CryptoConfig.IV_LENGTH];
        data.readFully(iv);
        return new CipherInputStream(in, initCipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    private Cipher initCipher(int mode, byte[] iv, Entity entity)
            throws CryptoInitializationException, KeyChainException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(CryptoConfig.TAG_LENGTH * 8, iv));
            cipher.updateAAD(new byte[]{VERSION, config.cipherId});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
