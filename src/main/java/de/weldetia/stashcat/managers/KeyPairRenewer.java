/*
 * Generates a new 4096-bit key pair on AsyncTask's thread pool and stores it through KeyWrapper
 * under the given passphrase, then clears a flag in the file cache and reports through
 * RenewalCallback. This class does not post the callbacks to the main thread.
 */
package de.weldetia.stashcat.managers;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.crypto.KeyWrapper;
import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.security.KeyPair;
import java.security.PrivateKey;

public class KeyPairRenewer {

    /**
     * The previous private key is read before the new pair is generated. After the new pair is
     * stored successfully, the needs-decrypt-key flag is cleared, and the two-argument
     * reencryptKeys runs with that previous private key and the cache's public key.
     */
    public void renewKeyPairAndReset(String passphrase, @NonNull RenewalCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            PrivateKey privateKey = App.getFileCache().getPrivateKey();

            KeyPair keyPair = CryptoUtils.generateKeyPair(4096);
            // If key generation returns null, onFailure is called and nothing is stored.
            if (keyPair == null) {
                callback.onFailure();
            } else {
                KeyWrapper.reencryptKeys(keyPair.getPrivate(), keyPair.getPublic(), passphrase, isSuccess -> {
                    if (isSuccess) {
                        App.getFileCache().getUserSettings().setNeedsDecryptKey(false);
                        KeyWrapper.reencryptKeys(privateKey, App.getFileCache().getPublicKey());
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                });
            }
        });
    }

    /**
     * Same flow as renewKeyPairAndReset, but on success it only clears the needs-key-pair flag and
     * makes no second reencryptKeys call.
     */
    public void renewKeyPair(String passphrase, @NonNull RenewalCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            KeyPair keyPair = CryptoUtils.generateKeyPair(4096);
            if (keyPair == null) {
                callback.onFailure();
            } else {
                KeyWrapper.reencryptKeys(keyPair.getPrivate(), keyPair.getPublic(), passphrase, isSuccess -> {
                    if (isSuccess) {
                        App.getFileCache().setNeedsKeyPair(false);
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                });
            }
        });
    }


    public interface RenewalCallback {
        void onSuccess();

        void onFailure();
    }
}
