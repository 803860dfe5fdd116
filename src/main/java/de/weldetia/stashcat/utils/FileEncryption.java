/*
 * Encrypts and decrypts cached cloud files with a Conceal Crypto instance whose master key is kept
 * in SharedPreferences. Each file gets its own entity string, derived from the file's name, key
 * and id. Encrypted copies live in a "downloads_encrypted" directory beside the plaintext file's
 * directory, and decryption streams them back to the plaintext path while reporting progress.
 * Static state is shared across calls: the lazily built cipher, a map of file ids being decrypted,
 * and the last key built by createKey. Each entry point that uses the cipher calls getCipher
 * first, and performDecryption relies on decryptFile having done so.
 */
package de.weldetia.stashcat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import de.weldetia.stashcat.tasks.DecryptFileTask;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.spongycastle.util.encoders.Base64;

@SuppressLint("UseSparseArrays")
public class FileEncryption {

    private final static String TAG = FileEncryption.class.getSimpleName();
    /**
     * Holds the last value built by createKey and returned by getCachedKey; it is "" until
     * createKey runs.
     */
    private static String cachedKey = "";
    /**
     * Created once by getCipher and then shared by every encryption and decryption call.
     */
    private static Crypto cipher;
    /**
     * Maps a cloud file id to its decryption target while that decryption runs; decryptFile skips
     * items found here.
     */
    private static HashMap<Long, File> pendingFiles = new HashMap<>();

    private static Crypto getCipher(Context context) {
        if (cipher == null) {
            // Uses 256-bit keys; the key chain stores its master key in the SharedPreferences of
            // this context.
            SharedPrefsBackedKeyChain keyChain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
            cipher = AndroidConceal.get().createDefaultCrypto(keyChain);
        }
        return cipher;
    }

    /**
     * Calls back true at once when the plaintext exists and no decryption of the item is running,
     * and starts decryption when only the encrypted copy exists. Otherwise it returns without
     * calling the callback: the cipher is unavailable, the item is pending, or neither file
     * exists.
     */
    public static void decryptFile(Context context, File file, de.weldetia.stashcat_api.model.cloud.File itemObject, ResultCallback callback, DecryptFileTask.DecryptProgressListener progressListener) {
        if (getCipher(context).isAvailable()) {
            // create the target directory if needed

            if (!(file.getParentFile().exists())) {
                // The parent directory must exist before FileOutputStream can create the output.
                file.getParentFile().mkdirs();
            }

            if (file.exists() && !isPending(itemObject)) {
                callback.onResult(true);
            } else if (getEncryptedFile(file).exists() && !isPending(itemObject)) {
                performDecryption(getEncryptedFile(file), file, itemObject, callback, progressListener);
            }
        }
    }

    private static void performDecryption(File encryptedInput, File decryptedOutput, de.weldetia.stashcat_api.model.cloud.File itemObject, ResultCallback callback, DecryptFileTask.DecryptProgressListener progressListener) {
        FileInputStream input = null;

        OutputStream out = null;
        InputStream inputStream = null;

        // Marks the item pending before any work; the finally block removes it on every exit, the
        // early return included.
        pendingFiles.put(itemObject.getId(), decryptedOutput);
        StashLog.i(TAG, "File size encrypted: %d bytes", encryptedInput.length());

        try {

            input = new FileInputStream(encryptedInput);

            StashLog.i(TAG, "decrypting: %s", itemObject.getName());

            String key;
            try {
                // If deriving the key throws, the method returns without calling the callback.
                key = deriveKey(itemObject.getName(), itemObject.getKey(), itemObject.getId());
            } catch (Exception e) {
                StashLog.e(TAG, "entityID", e);
                return;
            }

            // The entity must equal the one used in encryptFile or openEncryptStream, which holds
            // because deriveKey is deterministic for the same name, key and id.
            inputStream = cipher.getCipherInputStream(input, Entity.create(key));

            // Progress percentages are measured against the encrypted file's size; for example
            // 32768 bytes read of 65536 gives 50.
            float fullSize = encryptedInput.length();
            float read = 0;

            int nRead;
            byte[] data = new byte[16384];

            out = new FileOutputStream(decryptedOutput);
            int percent;
            while ((nRead = inputStream.read(data)) != -1) {
                out.write(data, 0, nRead);
                if (progressListener != null) {
                    read += nRead;
                    percent = Math.round((read / fullSize) * 100);
                    // Reports that round to 0% are skipped, so the first callback comes only after
                    // about half a percent has been read.
                    if (percent != 0) {
                        progressListener.onProgress(percent);
                    }
                }
            }

            input.close();
            out.flush();
            out.close();
            StashLog.i(TAG, "File size decrypted: %d bytes", decryptedOutput.length());

            callback.onResult(true);
        } catch (com.facebook.crypto.exception.KeyChainException | IOException | com.facebook.crypto.exception.CryptoInitializationException e) {
            e.printStackTrace();
            if (encryptedInput.exists()) {
                StashLog.w("Decryption - ", "File: %s", encryptedInput.delete() ? "deleted" : "not deleted");
            }
            if (decryptedOutput.exists()) {
                decryptedOutput.delete();
            }
            callback.onResult(false);
        } finally {
            // Runs on the success path too, after the explicit close above.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            pendingFiles.remove(itemObject.getId());
        }
    }


    /**
     * An item counts as pending while its id maps to a non-null output file.
     */
    static boolean isPending(de.weldetia.stashcat_api.model.cloud.File f) {
        return pendingFiles.get(f.getId()) != null;
    }

    @Nullable
    public static File encryptFile(Context context, File file, de.weldetia.stashcat_api.model.cloud.File itemObject) {
        if (getCipher(context).isAvailable()) {
            File encryptedFile = getEncryptedFile(file);
            try {
                // A false result means the encrypted file already exists, so it is left as it is;
                // an IOException here is only logged and the method carries on.
                if (!encryptedFile.createNewFile()) return null;
            } catch (IOException e) {
                StashLog.e(TAG, "encryptFile", e);
            }

            try {
                StashLog.d(TAG, "the file is now being encrypted... %s", file.getName());
                // Loads the whole plaintext into memory, so the file size must fit in an int.
                byte[] bytes = readFileBytes(file);
                if (bytes == null) {
                    // Deletes the empty file that createNewFile made above.
                    encryptedFile.delete();
                    return null;
                }
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
                        encryptedFile));

                Entity entity = Entity.create(deriveKey(itemObject.getName(), itemObject.getKey(), itemObject.getId()));
                OutputStream cipherStream = cipher.getCipherOutputStream(outputStream, entity);

                cipherStream.write(bytes);
                cipherStream.flush();
                // Closing the cipher stream ends the encrypted output before the file is returned.
                cipherStream.close();

                return encryptedFile;
            } catch (com.facebook.crypto.exception.KeyChainException | IOException | com.facebook.crypto.exception.CryptoInitializationException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Example: /x/downloads/a.pdf maps to /x/downloads_encrypted/a.pdf. The directory is created
     * as a side effect, even when the caller only checks existence.
     */
    public static File getEncryptedFile(File file) {
        String fileName = file.getName();

        File parentDir = file.getParentFile().getParentFile();
        File encryptDir = new File(parentDir, "downloads_encrypted");

        if (!encryptDir.exists()) {
            encryptDir.mkdirs();
        }

        return new File(encryptDir, fileName);
    }

    public static boolean hasEncryptedFile(File file) {
        File encryptedFile = getEncryptedFile(file);
        return encryptedFile.exists();
    }

    public static String getCachedKey() {
        return cachedKey;
    }

    /**
     * XORs the filename bytes with the repeating password bytes and Base64-encodes the result. It
     * then XORs that string with a repeated decimal seed built from the id and Base64-encodes
     * again. A null filename or password, or an empty password, yields "".
     */
    public static String deriveKey(String filename, String password, long id) {
        if (filename == null || password == null || password.isEmpty()) {
            return "";
        }
        String base = xorEncode(filename.getBytes(), password.getBytes());
        // Addition binds tighter than >>, so this is ((33·id) >> 2) + 42; for id=4: 132 >> 2 = 33,
        // and 33 + 42 = 75, so xorKey starts as "75".
        long seed = ((id << 5) + id >> 2) + 42;
        String xorKey = Long.toString(seed);
        // Doubling then trimming: for a base of length 8, "75" → "7575" → "75757575".
        while (xorKey.length() < base.length()) {
            xorKey += xorKey;
        }
        if (xorKey.length() > base.length()) {
            xorKey = xorKey.substring(0, base.length());
        }
        String result = xorEncode(base.getBytes(), xorKey.getBytes());
        return result;
    }

    /**
     * Also stores the result in cachedKey; an empty password passes this check, but deriveKey then
     * returns "".
     */
    public static String createKey(String filename, String password, long id) {
        if (filename == null || password == null) {
            return "";
        }
        cachedKey = deriveKey(filename, password, id);
        return cachedKey;
    }

    /**
     * The key repeats through i % key.length, so it must not be empty; deriveKey always passes a
     * non-empty one.
     */
    private static String xorEncode(byte[] message, byte[] key) {
        byte[] result = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            result[i] = (byte) (message[i] ^ key[i % key.length]);
        }
        // Base64 gives 4 characters for every 3 bytes, so each pass lengthens the string.
        return Base64.toBase64String(result);
    }

    @Nullable
    public static OutputStream openEncryptStream(Context context, File file, de.weldetia.stashcat_api.model.cloud.File fileObject) {
        if (getCipher(context).isAvailable()) {
            File encryptedFile = getEncryptedFile(file);
            try {
                if (!encryptedFile.createNewFile()) return null;
            } catch (IOException e) {
                StashLog.e(TAG, "encryptFile", e);
            }
            try {
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
                        encryptedFile));

                Entity entity = Entity.create(deriveKey(fileObject.getName(), fileObject.getKey(), fileObject.getId()));
                StashLog.d(TAG, "Encryption OutputStream prepared ");
                return cipher.getCipherOutputStream(outputStream, entity);
            } catch (com.facebook.crypto.exception.KeyChainException | com.facebook.crypto.exception.CryptoInitializationException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The last argument goes to OutputStream.write(byte[], off, len) as the byte count starting at
     * from; IO errors are only printed.
     */
    public static void writeStream(OutputStream outputStream, byte[] chunk, int from, int to) {
        if (outputStream != null && chunk != null) {
            try {
                outputStream.write(chunk, from, to);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flushing and closing ends the encrypted output; a null stream only prints the stack trace of
     * a newly made exception.
     */
    public static void finishStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
                StashLog.d(TAG,"Encryption finished.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                throw new Exception("OutputStream was null");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads a whole file into a byte array
     *
     * @param file     Input file to read as byte array
     */
    private static byte[] readFileBytes(File file) {
        // The buffer is sized from the file length, and a single read call fills it.
        byte[] bytes = new byte[(int) file.length()];
        try {

            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (Exception e) {
            StashLog.e(TAG, Log.getStackTraceString(e));
            return null;
        }

        return bytes;
    }

    /**
     * Receives true after a successful decryption or when the plaintext already exists, and false
     * after a decryption error.
     */
    public interface ResultCallback {
        void onResult(boolean successful);
    }

    public interface DecryptionListener {
        void onStart();

        void onFinished(File file);
    }
}
