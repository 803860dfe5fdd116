/*
 * Holds the signed-in user's email, id, names, image, status object, key pair, password hash, key
 * version data and key-setup flags in the "settings_user" store. Plain values are read in the
 * constructor. The keys and the password hash are loaded on AsyncTask's thread pool, so they stay
 * null or empty until that task ends and sets keysLoaded. The private key is stored PEM-encrypted,
 * on load with a secret FileEncryption.createKey derives from the name and id, and in
 * setPrivateKey with a cached FileEncryption key when one exists. Setters commit and then update
 * the field.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.b.Company;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Holds the data and the key pair of the logged in user
 */
public class UserSettings extends SettingsStore {

    /**
     * These initial values match the fallbacks the constructor passes when reading from
     * preferences.
     */
    private String email = "";
    private long userId = -1;
    private String firstName = "";
    private String lastName = "";
    private String image = "";
    private long keyCreationTime = 0;
    private long keyVersion = 1;
    private long serverCryptoVersion = 1;
    @Nullable
    private PrivateKey privateKey = null;
    @Nullable
    private PublicKey publicKey = null;
    private String passwordHash = "";
    @Nullable
    private Company status = null;
    private boolean needsKeyPair = false;
    private boolean needsDecryptKey = false;
    private boolean needsConvertKeyPair = false;
    /**
     * Becomes true only after the background task has assigned both keys and the password hash.
     */
    private boolean keysLoaded = false;

    public UserSettings(Context context) {
        super(context, "settings_user");
        email = preferences.getString("setting_user_email", "");
        userId = preferences.getLong("setting_user_id", -1);
        firstName = preferences.getString("setting_user_first_name", "");
        lastName = preferences.getString("setting_user_last_name", "");
        image = preferences.getString("setting_user_image", "");
        keyCreationTime = preferences.getLong("setting_user_key_creation_time", 0);
        keyVersion = preferences.getLong("setting_user_key_version", 1);
        serverCryptoVersion = preferences.getLong("setting_user_server_crypto_version", 1);
        // The task is submitted after firstName, lastName and userId have been read, so the secret
        // it derives comes from the stored profile rather than from the field defaults.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String secret = getKeyEncryptionSecret();
            privateKey = (PrivateKey) CryptoUtils.importKeyFromPemWithPassword(
                    preferences.getString("setting_user_private_key", null), CryptoUtils.KeyType.privateKey,
                    secret);
            publicKey = (PublicKey) CryptoUtils.importKeyFromPem(
                    preferences.getString("setting_user_public_key", null), CryptoUtils.KeyType.publicKey);
            passwordHash = preferences.getString("setting_user_password_hash", "");
            keysLoaded = true;
        });
        String statusRaw = preferences.getString("setting_user_status", "");
        // An empty string means no status was stored, which is also what setStatus(null) writes.
        // JSON that fails to parse is logged and status stays null.
        if (!statusRaw.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(statusRaw);
                status = new Company(obj);
            } catch (JSONException e) {
                StashLog.d("UserInformation", "unable to get status");
            }
        }
        // These preference keys must stay exactly as written; changing one would stop existing
        // stored values from being read.
        needsKeyPair = preferences.getBoolean("setting_user_needs_to_generat_key_pait", false);
        needsDecryptKey = preferences.getBoolean("setting_user_needs_to_decrypt_private_key", false);
        needsConvertKeyPair = preferences.getBoolean("setting_user_needs_to_convert_key_pair", false);
    }

    String getKeyEncryptionSecret() {
        // The secret is computed from the current name and id fields, so it follows any later
        // change to them.
        return FileEncryption.createKey(getFirstName(), getLastName(), getUserId());
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long id) {
        editor.putLong("setting_user_id", id);
        editor.commit();
        userId = id;
    }

    @Nullable
    public Company getStatus() {
        return status;
    }

    public void setStatus(@Nullable Company status) {
        // null is stored as an empty string, which the constructor treats as no status; any other
        // status is stored as its toJson output and rebuilt from it on the next start.
        if (status == null) {
            editor.putString("setting_user_status", "");
            editor.commit();
        } else {
            editor.putString("setting_user_status", status.toJson());
            editor.commit();
        }
        this.status = status;
    }

    public String getFirstName() {
        return firstName;
    }

    void setFirstName(String firstName) {
        editor.putString("setting_user_first_name", firstName);
        editor.commit();
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    void setLastName(String lastName) {
        editor.putString("setting_user_last_name", lastName);
        editor.commit();
        this.lastName = lastName;
    }

    public long getKeyCreationTime() {
        return keyCreationTime;
    }

    public void setKeyCreationTime(long keyCreationTime) {
        editor.putLong("setting_user_key_creation_time", keyCreationTime);
        editor.commit();
        this.keyCreationTime = keyCreationTime;
    }

    public long getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(long keyVersion) {
        editor.putLong("setting_user_key_version", keyVersion);
        editor.commit();
        this.keyVersion = keyVersion;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(@Nullable PrivateKey privateKey) {
        String secret = FileEncryption.getCachedKey();
        if (secret == null || secret.isEmpty()) {
            // fall back to the secret derived from the user's name and id
            secret = getKeyEncryptionSecret();
        }
        editor.putString("setting_user_private_key",
                CryptoUtils.exportKeyToPemEncrypted(privateKey, CryptoUtils.KeyType.privateKey, secret));
        editor.commit();
        this.privateKey = privateKey;
        // The encrypted PEM is committed before this check, and KeyChangedEvent is posted only for
        // a non-null key, so the setPrivateKey(null) in reset posts no event.
        if (privateKey != null) {
            SettingsManager.bus.post(new SettingsManager.KeyChangedEvent());
        }
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(@Nullable PublicKey publicKey) {
        editor.putString("setting_user_public_key",
                CryptoUtils.exportKeyToPem(publicKey, CryptoUtils.KeyType.publicKey));
        editor.commit();
        this.publicKey = publicKey;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    void setPasswordHash(String passwordHash) {
        editor.putString("setting_user_password_hash", passwordHash);
        editor.commit();
        this.passwordHash = passwordHash;
    }

    public boolean needsKeyPair() {
        return needsKeyPair;
    }

    public void setNeedsKeyPair(boolean needsKeyPair) {
        editor.putBoolean("setting_user_needs_to_generat_key_pait", needsKeyPair);
        editor.commit();
        this.needsKeyPair = needsKeyPair;
    }

    public boolean hasNoKeyPair() {
        // Returns the flag written by setNeedsDecryptKey.
        return needsDecryptKey;
    }

    public void setNeedsDecryptKey(boolean needsDecryptKey) {
        editor.putBoolean("setting_user_needs_to_decrypt_private_key", needsDecryptKey);
        editor.commit();
        this.needsDecryptKey = needsDecryptKey;
    }

    public boolean needsKeyMigration() {
        return needsConvertKeyPair;
    }

    public void setNeedsConvertKeyPair(boolean needsConvertKeyPair) {
        editor.putBoolean("setting_user_needs_to_convert_key_pair", needsConvertKeyPair);
        editor.commit();
        this.needsConvertKeyPair = needsConvertKeyPair;
    }

    public void setServerCryptoVersion(long version) {
        editor.putLong("setting_user_server_crypto_version", version);
        editor.commit();
        serverCryptoVersion = version;
    }

    @Override
    public void reset(boolean fullReset) {
        // With fullReset false, as SettingsManager.logout passes, the email survives while every
        // other value returns to its default; true clears the email as well.
        if (fullReset)
            setEmail("");
        setUserId(-1);
        setFirstName("");
        setLastName("");
        setImage("");
        setPrivateKey(null);
        setPublicKey(null);
        setPasswordHash(null);
        setKeyCreationTime(0);
        setKeyVersion(1);
        setServerCryptoVersion(1);
        setNeedsKeyPair(false);
        setNeedsDecryptKey(false);
        setNeedsConvertKeyPair(false);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String newEmail) {
        editor.putString("setting_user_email", newEmail);
        editor.commit();
        email = newEmail;
    }

    public void setImage(String image) {
        editor.putString("setting_user_image", image);
        editor.commit();
        this.image = image;
    }
}
