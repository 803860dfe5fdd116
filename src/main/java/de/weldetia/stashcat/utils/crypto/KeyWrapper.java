package de.weldetia.stashcat.utils.crypto;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.UserSettings;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.d.chat.KeyPairParams;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Wraps the user's key pair for the server: the private key travels only encrypted with the
 * SHA-512 hex of the user's passphrase (/security/store_key_pair), and is kept in UserSettings.
 */
public class KeyWrapper {

    public interface ResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Encrypts the private key with the passphrase, stores the pair on the server and, once the
     * server's copy decrypts again, keeps it locally. The callback hears whether that worked.
     */
    public static void reencryptKeys(PrivateKey privateKey, PublicKey publicKey, String passphrase, ResultCallback callback) {
        String passwordHash = CryptoUtils.sha512Hex(passphrase);
        String publicKeyPem = CryptoUtils.exportKeyToPem(publicKey, CryptoUtils.KeyType.publicKey);
        String privateKeyPem = CryptoUtils.exportKeyToPem(privateKey, CryptoUtils.KeyType.privateKey);
        String[] encrypted = CryptoUtils.encryptStringParts(privateKeyPem, passwordHash);
        if (encrypted == null) {
            callback.onResult(false);
            return;
        }
        KeyPairParams params = new KeyPairParams(encrypted[0], encrypted[1], publicKeyPem);
        ApiProvider.getApiClient().getMessageApi().storeKeyPair(params,
                (userId, storedPrivateKey, salt, storedPublicKey, time, deleted) -> {
                    String key = CryptoUtils.decryptWithSha(storedPrivateKey, passwordHash, salt);
                    if (key == null || key.isEmpty()) {
                        callback.onResult(false);
                    } else {
                        UserSettings settings = App.getFileCache().getUserSettings();
                        settings.setKeyCreationTime(time);
                        reencryptKeys((PrivateKey) CryptoUtils.importKeyFromPem(key, CryptoUtils.KeyType.privateKey),
                                (PublicKey) CryptoUtils.importKeyFromPem(storedPublicKey, CryptoUtils.KeyType.publicKey));
                        callback.onResult(true);
                    }
                }, error -> {
                    ComponentUtils.handleApiError(error);
                    callback.onResult(false);
                });
    }

    /**
     * Keeps the pair on this device (UserSettings encrypts the private key for storage).
     */
    public static void reencryptKeys(PrivateKey privateKey, PublicKey publicKey) {
        UserSettings settings = App.getFileCache().getUserSettings();
        settings.setPrivateKey(privateKey);
        settings.setPublicKey(publicKey);
    }

    /**
     * Takes over the key pair the server holds: its version and public key at once, the private key
     * when the passphrase decrypts it, and its creation time last. Without a fitting passphrase the private key
     * is flagged as still to be decrypted; when the server holds none, a new pair is flagged as needed.
     */
    public static void updateKeys(String encryptedPrivateKey, String publicKeyPem, String salt, long keyCreationTime,
                                  boolean deleted, long keyVersion, String passphrase) {
        UserSettings settings = App.getFileCache().getUserSettings();
        settings.setKeyVersion(keyVersion);
        if (publicKeyPem != null && !publicKeyPem.isEmpty()) {
            settings.setPublicKey((PublicKey) CryptoUtils.importKeyFromPem(publicKeyPem, CryptoUtils.KeyType.publicKey));
        }
        String key = passphrase == null || passphrase.isEmpty() ? null
                : CryptoUtils.decryptWithSha(encryptedPrivateKey, CryptoUtils.sha512Hex(passphrase), salt);
        PrivateKey privateKey = key == null || key.isEmpty() ? null
                : (PrivateKey) CryptoUtils.importKeyFromPem(key, CryptoUtils.KeyType.privateKey);
        if (privateKey != null) {
            settings.setPrivateKey(privateKey);
            settings.setNeedsDecryptKey(false);
        } else {
            boolean none = deleted || encryptedPrivateKey == null || encryptedPrivateKey.isEmpty();
            settings.setNeedsDecryptKey(!none);
            settings.setNeedsKeyPair(none);
        }
        settings.setKeyCreationTime(keyCreationTime);
    }

    /**
     * Fetches the key pair the server holds and decrypts its private key with the passphrase; the
     * callback hears whether this device now holds the private key.
     */
    public static void decryptKeys(String passphrase, ResultCallback callback) {
        ApiProvider.getApiClient().getMessageApi().getPrivateKey(new BaseRequest(),
                (userId, privateKey, salt, publicKey, time, deleted, keyVersion) -> {
                    updateKeys(privateKey, publicKey, salt, time, deleted, keyVersion, passphrase);
                    callback.onResult(!App.getFileCache().getUserSettings().hasNoKeyPair());
                }, error -> {
                    ComponentUtils.handleApiError(error);
                    callback.onResult(false);
                });
    }
}
