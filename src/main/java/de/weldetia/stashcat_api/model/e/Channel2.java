/*
 * Reads a channel from a JSON object: the "id" field becomes the channel id, and a Base64 "key"
 * field is decoded and kept as a hex string. Later, decryptKey replaces that key once with the
 * result of BaseChat.decryptKey and a private key. If the field is missing, empty or not valid
 * Base64, the key stays null and no decryption is tried.
 */
package de.weldetia.stashcat_api.model.e;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.security.PrivateKey;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

import de.heinkingmedia.stashcat.stashlog.StashLog;

public class Channel2 {
    @Nullable
    private String key;
    private long channelId;
    private RecipientType recipientType;
    /**
     * Set only after a non-empty decryption result, so a key is never decrypted twice.
     */
    boolean keyDecrypted = false;

    public Channel2(@NonNull JSONObject json, RecipientType recipientType) {
        this.channelId = json.optLong("key");
        this.recipientType = recipientType;
        // The "id" field sets the final channel id; optLong gives 0 when it is absent.
        channelId = json.optLong("id");
        String keyBase64 = json.optString("key", "");
        if (!keyBase64.isEmpty()) {
            try {
                byte[] aesKeyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
                key = Hex.toHexString(aesKeyBytes);
            } catch (IllegalArgumentException ex) {
                StashLog.e("Channel", "channel: ", ex);
                key = null;
            }
        } else {
            key = null;
        }
    }

    /**
     * Methode zum decrypten des Schlüssels für den Channel
     *
     * @return true rückgabewert ob der Schlüssel entschlüsselt wurde (Nur wenn key noch Verschlüsselt ist)
     */
    public boolean decryptKey(PrivateKey after) {
        if (!keyDecrypted && key != null) {
            String decrypted = BaseChat.decryptKey(after, key);
            // An empty result leaves the hex key and flag as they were, so a later call can retry.
            if (!decrypted.isEmpty()) {
                key = decrypted;
                keyDecrypted = true;
            }
        }
        return keyDecrypted;
    }

    public RecipientType getRecipientType() {
        return recipientType;
    }

    public long getChannelId() {
        return channelId;
    }

    @Nullable
    public String getKey() {
        return key;
    }
}
