package de.weldetia.stashcat_api.utils;

import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.PKCS8Generator;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.openssl.jcajce.JcaPKCS8Generator;
import org.spongycastle.operator.InputDecryptorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.spongycastle.pkcs.PKCSException;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.spongycastle.util.encoders.DecoderException;
import org.spongycastle.util.encoders.Hex;
import org.spongycastle.util.io.pem.PemObject;

import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Helper methods for hashing, AES and RSA encryption and PEM key handling
 */
public class CryptoUtils
{
    private static String TAG = "CryptoUtils";
    private static String defaultPassphrase = "12345678";

    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * Computes the sha-hash of a string message
     *
     * @param message the string message to hash
     * @return The hash as formatted hex string
     */
    public static String sha512Hex(String message)
    {
        String hash = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(message.getBytes());
            byte[] hashBytes = digest.digest();
            hash = Hex.toHexString(hashBytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "decryptKey: NoSuchAlgorithmException exception");
        }

        return hash;
    }


    /**
     * Encrypts the bytes of a string with an AES-CBC key and a given iv.
     *
     * @param data the string to encrypt
     * @param key  the hex string key for encrypting
     * @param iv   the hex string IV
     * @return the encrypted data as hex string, or an empty string if failed
     */
    public static String decryptHex(String data, String key, String iv)
    {
        byte[] result = encryptBytesWithIv(data.getBytes(), Hex.decode(key), Hex.decode(iv), 256);
        if (result != null)
        {
            return Hex.toHexString(result);
        }
        return "";
    }


    /**
     * Exports a Key to a PEM formatted string
     * Does not encrypt the key
     *
     * @param key     the key to export
     * @param keyType the type of the key (Public or private)
     * @return the PEM formatted key as a string
     */
    public static String exportKeyToPem(Key key, CryptoUtils.KeyType keyType)
    {
        return exportKeyToPemEncrypted(key, keyType, "");
    }


    /**
     * Exports a Key to a PEM formatted string
     * Encrypts a private key when a passphrase is given
     *
     * @param key           the key to export
     * @param keyType       the type of the key (Public or private)
     * @param passPhraseRaw the raw passphrase of the key for encryption
     * @return the PEM formatted key as a string, or an empty string if failed
     */
    public static String exportKeyToPemEncrypted(Key key, CryptoUtils.KeyType keyType, String passPhraseRaw)
    {
        if (key == null) return "";


        StringWriter sw = new StringWriter();
        JcaPEMWriter pw = new JcaPEMWriter(sw);
        try
        {
            String container = "";
            PemObject object = null;
            switch (keyType)
            {
                case privateKey:
                    if (passPhraseRaw.isEmpty())
                    {
                        container = "PRIVATE KEY";
                    }
                    else
                    {
                        OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(PKCS8Generator.AES_256_CBC)
                                .setProvider("SC")
                                .build(passPhraseRaw.toCharArray());

                        object = new JcaPKCS8Generator((PrivateKey) key, encryptor).generate();
                    }
                    break;
                case publicKey:
                    container = "PUBLIC KEY";
                    break;
                default:
                    return "";
            }
            pw.writeObject(object == null ? new PemObject(container, key.getEncoded()) : object);
            pw.close();
            return sw.toString();
        }
        catch (IOException | OperatorCreationException e)
        {
            StashLog.e(TAG, "exportKeyToPem: ", e);
        }
        return "";
    }


    /**
     * Imports a Key from a PEM formatted string
     * The key must not be encrypted a password will be "" by default
     *
     * @param input   the PEMFormatted String
     * @param keyType the type of the key (public or private)
     * @return the key as Key Object, or null if failed
     */
    public static Key importKeyFromPem(String input, CryptoUtils.KeyType keyType)
    {
        return importKeyFromPemWithPassword(input, keyType, "");
    }


    /**
     * Imports a Key from a PEM formatted string
     *
     * @param input         the PEMFormatted String
     * @param keyType       the type of the key (public or private)
     * @param passphraseRaw the raw passphrase to the encrypted PEM key
     * @return the key as Key Object, or null if failed
     */
    public static Key importKeyFromPemWithPassword(String input, KeyType keyType, String passphraseRaw)
    {
        if (input == null || input.isEmpty()) return null;

        StringReader reader = new StringReader(input);
        PEMParser pemParser = new PEMParser(reader);
        try
        {
            Object object = pemParser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            switch (keyType)
            {
                case privateKey:
                    PrivateKeyInfo keyInfo;
                    if (object instanceof PKCS8EncryptedPrivateKeyInfo)
                    {
                        JcePKCSPBEInputDecryptorProviderBuilder builder = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("SC");
                        InputDecryptorProvider provider = builder.build(passphraseRaw.toCharArray());
                        keyInfo = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(provider);
                    }
                    else if (object instanceof PEMKeyPair)
                    {
                        keyInfo = ((PEMKeyPair) object).getPrivateKeyInfo();
                    }
                    else
                    {
                        keyInfo = (PrivateKeyInfo) object;
                    }
                    return converter.getPrivateKey(keyInfo);
                case publicKey:
                    SubjectPublicKeyInfo subInfo = (SubjectPublicKeyInfo) object;
                    return converter.getPublicKey(subInfo);
            }
        }
        catch (IOException e)
        {
            StashLog.e(TAG, "importKeyFromPEM: ", e);
        }
        catch (PKCSException e)
        {
            StashLog.w(TAG, "importKeyFromPEM: PKCSException, maybe the wrong key?");
        }
        catch (ClassCastException e)
        {
            StashLog.w(TAG, "importKeyFromPEM: PEM content does not match the key type");
        }
        return null;
    }


    /**
     * Generates a new RSA Key Pair
     *
     * @param keySize the size of the key
     * @return the KeyPair consisting of the private and public Key or null if failed
     */
    public static KeyPair generateKeyPair(int keySize)
    {
        KeyPair keyPair = null;
        try
        {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keySize);
            keyPair = keyGen.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "generateKeyPair: ", e);
        }
        return keyPair;
    }


    /**
     * Derives an RSA Public key from a private key
     *
     * @param privateKey the private key to derive the public key from
     * @return the derived public key, or null if failed
     */
    public static PublicKey derivePublicKey(PrivateKey privateKey)
    {
        RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) privateKey;
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(privateCrtKey.getModulus(), privateCrtKey.getPublicExponent());

        PublicKey publicKey = null;
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(publicKeySpec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException e)
        {
            StashLog.w(TAG, "getPublicKeyFromPrivateKey: ", e);
        }

        return publicKey;
    }


    /**
     * Verify a Signature from a message with a given Public Key
     *
     * @param message      the message which is signed
     * @param signatureHex the signature as hex string
     * @param publicKey    the public key to verify
     * @return true if valid or false when not
     */
    public static boolean verifySignature(String message, String signatureHex, java.security.PublicKey publicKey)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(message.getBytes());
            return sig.verify(Hex.decode(signatureHex));
        }
        catch (NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "verifySignature", e);
        }
        catch (InvalidKeyException e)
        {
            StashLog.e(TAG, "verifySignature", e);
        }
        catch (SignatureException e)
        {
            StashLog.e(TAG, "verifySignature", e);
        }
        return false;
    }


    /**
     * Decrypts a chunk encrypted with a public RSA key and OAEP padding
     *
     * @param data       the byte array to decrypt
     * @param privateKey the RSA Private key to decrypt
     * @return the decrypted byte array, or null if failed
     */
    public static byte[] decryptBytesRsa(byte[] data, PrivateKey privateKey)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | DataLengthException | ArrayIndexOutOfBoundsException e)
        {
            StashLog.e(TAG, "decryptBytesRSA: ", e);
        }
        catch (BadPaddingException e)
        {
            StashLog.e(TAG, "decryptBytesRSA: BadPaddingException");
        }
        catch (Exception e)
        {
            StashLog.e(TAG, "decryptBytesRSA: ", e);
            if ("release".equals("debug"))
            {
                StashLog.e(TAG, "encryptedDAta: " + new String(Hex.encode(data)));
            }
        }
        return null;
    }


    /**
     * Encrypts a chunk with a public RSA key and OAEP padding
     *
     * @param data      the byte array to encrypt
     * @param publicKey the RSA Public key to encrypt
     * @return the encrypted byte array, or maybe null if failed
     */
    @Nullable
    public static byte[] encryptBytesRsa(byte[] data, PublicKey publicKey)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        }
        catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException e)
        {
            StashLog.e(TAG, "encryptBytesRSA: ", e);
        }
        catch (BadPaddingException e)
        {
            StashLog.e(TAG, "encryptBytesRSA: BadPaddingException");
        }
        catch (Exception e)
        {
            StashLog.e(TAG, "encryptBytesRSA: ", e);
            if ("release".equals("debug"))
            {
                StashLog.e(TAG, "unencryptedDAta: " + new String(Hex.encode(data)));
            }
        }
        return null;
    }


    /**
     * Decrypts a chunk with AES
     *
     * @param data    the data to decrypt
     * @param key     the secret key
     * @param iv      the iv
     * @param bitSize the size of the key in bits
     * @return the decrypted data or null if the key size is invalid or decrypting failed
     */
    public static byte[] decryptBytes(byte[] data, byte[] key, byte[] iv, int bitSize)
    {
        byte[] decryptedBytes = null;
        if (bitSize % 8 > 0)
            StashLog.e(TAG, "decryptBytes: invalid key size");

        int size = bitSize / 8;
        if (size > key.length)
        {
            StashLog.e(TAG, "invalidKeySize");
            return null;
        }
        try
        {
            SecretKeySpec keySpecification = new SecretKeySpec(key, 0, size, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            cipher.init(Cipher.DECRYPT_MODE, keySpecification, new IvParameterSpec(iv));
            decryptedBytes = cipher.doFinal(data);

        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | InvalidAlgorithmParameterException e)
        {
            StashLog.e(TAG, "decryptBytes: ", e);
        }
        catch (BadPaddingException e)
        {
            StashLog.e(TAG, "decryptBytes: BadPaddingException");
        }
        return decryptedBytes;
    }


    /**
     * Encrypts a string with the aes key and generates a new IV for it
     *
     * @param plaintextUtf8 string to encrypt
     * @param key           aes key
     * @return String array containing encrypted data and IV as string
     */
    public static String[] encryptStringParts(String plaintextUtf8, String key)
    {
        if (key.equals("")) return null;

        byte[][] output = encryptBytes(plaintextUtf8.getBytes(), key.getBytes(), 256);
        if (output != null)
        {
            // get encrypted data
            byte[] cipherData = output[0];
            byte[] iv = output[1];

            String[] result = new String[2];

            result[0] = Hex.toHexString(cipherData);
            result[1] = Hex.toHexString(iv);

            return result;
        }
        return null;

    }


    /**
     * Encrypts a chunk with AES and a newly generated iv
     *
     * @param data    the data to encrypt
     * @param key     the key
     * @param bitSize the bitsize
     * @return the encrypted bytes and the iv, or null if failed
     */
    public static byte[][] encryptBytes(byte[] data, byte[] key, int bitSize)
    {
        byte[][] result = null;
        if (bitSize % 8 > 0)
            StashLog.e(TAG, "encryptBytes: invalid key size");
        final int size = bitSize / 8;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey secretKey = new SecretKeySpec(key, 0, size, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            result = new byte[][]{cipher.doFinal(data), cipher.getIV()};
        }
        catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "encryptBytes: ", e);
        }
        catch (BadPaddingException e)
        {
            StashLog.e(TAG, "encryptBytes: BadPaddingException");
        }
        return result;
    }


    /**
     * Computes the md5 Hash of a string message
     *
     * @param plaintext the string message to hash
     * @return The hash as formatted hex string
     */
    public static String md5Hex(String plaintext)
    {
        String hash = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(plaintext.getBytes());
            byte[] hashBytes = digest.digest();
            hash = Hex.toHexString(hashBytes);

        }
        catch (NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "decryptKey: NoSuchAlgorithmException exception");
        }

        return hash;
    }


    /**
     * Decrypts a hex encoded string with AES256
     *
     * @param ciphertextUtf8 String to decrypt
     * @param key            AES key for decryption
     * @param iv             iv for decryption
     * @return decrypted String, the input itself if it is no hex string, or null if failed
     */
    @Nullable
    public static String decryptString(String ciphertextUtf8, String key, String iv)
    {
        String plaintext;
        if (iv.equals("") || key.equals("") || iv.equals("null"))
            return null;
        try
        {
            if (ciphertextUtf8.length() % 2 > 0)
                ciphertextUtf8 += "0";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read = 0;
            int length = ciphertextUtf8.length();
            int max = 60000;
            // decode the hex string in chunks
            while (read < length)
            {
                if ((double) length - read < (double) 60000)
                    max = length - read;
                bytes.write(Hex.decode(ciphertextUtf8.substring(read, read + max)));
                read += max;
            }
            byte[] data = bytes.toByteArray();
            byte[] result = decryptBytes(data, Hex.decode(key), Hex.decode(iv), 256);
            if (result != null)
                plaintext = new String(result);
            else
                plaintext = null;
        }
        catch (DecoderException e)
        {
            plaintext = ciphertextUtf8;
            StashLog.w(TAG, "decryptString - decoder Exception, is the string maybe not encrypted: ", e);
        }
        catch (IOException e)
        {
            StashLog.e(TAG, "decryptString: ", e);
            plaintext = null;
        }
        return plaintext;
    }


    /**
     * Generates a new random AES Key with a given key length
     *
     * @param keyLength the key length: like 128, 256
     * @return the newly created key or null if failed
     */
    public static SecretKey generateAesKey(int keyLength)
    {
        SecretKey key = null;
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(keyLength);
            key = keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            StashLog.e(TAG, "generateAESKey: ", e);
        }
        return key;
    }


    /**
     * Encrypts a chunk with AES and a given iv
     *
     * @param data    the data to encrypt
     * @param key     the key
     * @param iv      the iv as byte array
     * @param bitSize the bitsize to use
     * @return the encrypted bytes, null if failed
     */
    private static byte[] encryptBytesWithIv(byte[] data, byte[] key, byte[] iv, int bitSize)
    {
        byte[] result = null;
        if (bitSize % 8 > 0)
            StashLog.e(TAG, "encryptBytes: invalid key size");
        final int size = bitSize / 8;
        if (size != key.length)
        {
            StashLog.e(TAG, "invalidKeySize");
            return null;
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey secretKey = new SecretKeySpec(key, 0, size, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            result = cipher.doFinal(data);
        }
        catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e)
        {
            StashLog.e(TAG, "encryptBytes: ", e);
        }
        catch (BadPaddingException e)
        {
            StashLog.e(TAG, "encryptBytes: BadPaddingException");
        }
        return result;
    }


    /**
     * Encrypts a string with a hex key and generates a new IV for it
     *
     * @param plaintextUtf8 string to encrypt
     * @param keyHex        the key as hex string
     * @return String array containing encrypted data and IV as string
     */
    public static String[] encryptStringWithHexKey(String plaintextUtf8, String keyHex)
    {
        byte[][] output = encryptBytes(plaintextUtf8.getBytes(), Hex.decode(keyHex), 256);
        if (output != null)
        {
            // get encrypted data
            byte[] cipherData = output[0];
            byte[] iv = output[1];

            String[] result = new String[2];

            result[0] = Hex.toHexString(cipherData);
            result[1] = Hex.toHexString(iv);

            return result;
        }
        return null;
    }


    /**
     * Decrypts a string with an IV with the default key
     *
     * @param data the hex encoded data string
     * @param iv   the hex string of the iv (initialization vector)
     * @return the decrypted String or an empty string if failed
     */
    public static String decryptWithDefaultKey(String data, String iv)
    {
        return decryptWithSaltedKey(data, defaultPassphrase, iv);
    }


    /**
     * Decrypts a string with an IV
     *
     * @param data     the hex encoded data string
     * @param iv       the hex string of the iv (initialization vector)
     * @param password The password which will be hashed to get the key
     * @return the decrypted String or an empty string if failed
     */
    public static String decryptWithSaltedKey(String data, String password, String iv)
    {
        String hashedKey = CryptoUtils.sha512Hex(password);
        return decryptWithSha(data, hashedKey, iv);
    }


    /**
     * Detects if a given pem String is a private key
     *
     * @param pem the PEM encoded string
     * @return true if it is a private key, false if it's a public key or something else
     */
    public static boolean isPrivateKeyPem(String pem)
    {
        return pem.contains("PRIVATE KEY");
    }


    /**
     * Enum to differ between private and public keys
     */
    public enum KeyType
    {
        privateKey,
        publicKey,
        aesKey
    }


    /**
     * Decrypts an encrypted hex string hash with a key and an iv
     *
     * @param hexToDecrypt   the encrypted hex string
     * @param hashedPassword The hashed password which will be used as key
     * @param iv             the initialization vector
     * @return the decrypted string, or an empty string if failed
     */
    public static String decryptWithSha(String hexToDecrypt, String hashedPassword, String iv)
    {
        if (hashedPassword == null || hashedPassword.equals("")) return "";
        try
        {
            byte[] data = Hex.decode(hexToDecrypt);
            byte[] result = decryptBytes(data, hashedPassword.getBytes(), Hex.decode(iv), 256);
            if (result != null)
            {
                return new String(result);
            }
        }
        catch (DecoderException e)
        {
            StashLog.e(TAG, "decryptKeyWithSha: ", e);
        }
        return "";
    }


    /**
     * Parses an X.509 certificate from a PEM formatted string
     *
     * @param input   the PEMFormatted String
     * @return the Java Certificate Object, or null if failed
     */
    public static Certificate parseCertificate(String input)
    {
        if (input != null)
        {
            try
            {
                ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(input.getBytes());
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certificateFactory.generateCertificate(certificateInputStream);
                return cert;
            }
            catch (CertificateException e)
            {
                StashLog.e(TAG, "importKeyFromPEM: ", e);
            }
        }
        return null;
    }


    /**
     * Encrypts a string with the hash of the default passphrase as key and a new IV
     */
    public static String[] decryptWithDefaultKeyParts(String data)
    {
        return decryptParts(data, defaultPassphrase);
    }


    /**
     * Encrypts a string with the SHA-512 hash of the password as key and a new IV
     */
    private static String[] decryptParts(String data, String password)
    {
        String hashedKey = CryptoUtils.sha512Hex(password);
        return encryptStringParts(data, hashedKey);
    }
}
