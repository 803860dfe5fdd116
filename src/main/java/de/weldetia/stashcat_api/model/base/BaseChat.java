/*
 * Common model for chats parsed from JSON: id, encryption flag and key, name, last action and mute
 * time, plus member ids and archive and close dates that are set later. The encryption flag is a
 * byte that uses -1 for unknown, which lets mergeFrom fill it from a more detailed copy. Keys
 * arrive as Base64, are stored as hex, and are RSA-decrypted or encrypted through CryptoUtils.
 * hasChanged tells callers whether another copy carries newer data, and compareTo orders chats by
 * last action.
 */
package de.weldetia.stashcat_api.model.base;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.DecoderException;
import org.spongycastle.util.encoders.Hex;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Models a base chat
 */
public abstract class BaseChat extends BaseEntity<BaseChat> implements Parcelable, Comparable {

    /**
     * mergeFrom treats -1 as unset, but no constructor here assigns type, so it stays 0 until
     * setType is called.
     */
    protected int type;
    @Nullable
    protected Date archivedDate;
    @Nullable
    protected Date closedDate;
    /**
     * Kept in ascending order by setUsers and setUserIds; hasChanged compares its contents with
     * another chat's list.
     */
    protected ArrayList<Long> userIds = new ArrayList<>();
    /**
     * 1 means encrypted, 0 means not, and -1 means unknown; only 1 makes isEncrypted return true.
     */
    protected byte encryption = -1;
    /**
     * Stored as hex; getDecryptedKey passes it to decryptKey, which hex-decodes and RSA-decrypts
     * it.
     */
    protected String encryptionKey;
    protected String chatName = "";
    @Nullable
    protected Date lastAction;
    protected Date mutedUntil;

    public BaseChat() {
    }

    /**
     * @param jsonObject JSONObject which contains information
     */
    public BaseChat(JSONObject jsonObject) {
        // The superclass records the parse time as createdDate when the object is non-null.
        super(jsonObject);
        if (jsonObject != null) {
            this.id = jsonObject.optLong("id", -1);

            // Encryption
            try {
                // getBoolean throws for a missing or non-boolean "encrypted" value, which leaves
                // the flag at -1 (unknown) rather than false.
                encryption = (byte) (jsonObject.getBoolean("encrypted") ? 1 : 0);
            } catch (JSONException e) {
                encryption = -1;
            }

            // Encryption key
            if (isEncrypted()) {
                String base64Key = jsonObject.optString("key");

                try {
                    // Converts the Base64 key to hex because decryptKey decodes hex. Malformed
                    // Base64 raises IllegalArgumentException, which is logged and leaves
                    // encryptionKey null.
                    encryptionKey = Hex.toHexString(Base64.decode(base64Key, Base64.DEFAULT));
                } catch (IllegalArgumentException e) {
                    StashLog.logError("BaseChat", "key encoding: ", e);
                }
            }

            // Name of the chat, can be empty
            chatName = jsonObject.optString("name", "");

            // Last action information
            long tmp = jsonObject.optLong("last_action", -1);
            // Seconds become milliseconds; a missing key gives -1 and therefore null.
            lastAction = tmp != -1 ? new Date(tmp * 1000) : null;

            if (jsonObject.has("muted")) {
                tmp = jsonObject.optLong("muted", -1);
                // A -1 value becomes a Date at the epoch, which isMutedAt reports as not muted for
                // any later time; otherwise seconds become milliseconds. Without a "muted" key,
                // mutedUntil stays null.
                tmp = tmp == -1 ? 0 : tmp * 1000;
                mutedUntil = new Date(tmp);
            }

            // Member ids are not read from this JSON; the list stays empty until setUsers or
            // setUserIds is called.
            userIds = new ArrayList<>();
        } else {
            id = -1;
        }
    }

    /**
     * Decrypt a private channel key
     *
     * @param privateKey the private key
     * @param encKey     the encrypted key
     * @return the decrypted Key
     */
    static public String decryptKey(PrivateKey privateKey, String encKey) {
        // Stays an empty string when either argument is null, the hex fails to decode, or
        // decryption returns null.
        String decKey = "";
        if (encKey != null && privateKey != null) {
            try {
                byte[] key = CryptoUtils.decryptBytesRsa(Hex.decode(encKey), privateKey);
                if (key != null) {
                    decKey = Hex.toHexString(key);
                }
            } catch (DecoderException e) {
                StashLog.logError("Channel", "getDecryptedKey", e);
            }
        }
        return decKey;
    }

    /**
     * @param publicKey     the public key
     * @param rawChannelKey the channel key in raw binary form
     * @return the key ready to be sent to the server
     */
    static public String encryptKey(PublicKey publicKey, byte[] rawChannelKey) {
        String result = "";
        // Keys of length 0 or 1, a null public key, or a null encryption result all give an empty
        // string. The output uses Base64.DEFAULT, which inserts line breaks.
        if (rawChannelKey != null && rawChannelKey.length > 1 && publicKey != null) {
            try {
                byte[] encrypted = CryptoUtils.encryptBytesRsa(rawChannelKey, publicKey);
                if (encrypted != null) {
                    byte[] encBytes = Base64.encode(encrypted, Base64.DEFAULT);
                    result = new String(encBytes);
                }
            } catch (DecoderException e) {
                StashLog.logError("Channel", "encryptedKey", e);
            }
        }
        return result;
    }

    /**
     * Liefert den entschlüsselten Key als Stringifizierten Hex Wert
     *
     * @param privateKey Eigener KeEngine Private Key
     * @return Entschlüsselten Key als stringifizierten Hex Wert
     */
    public String getDecryptedKey(PrivateKey privateKey) {
        String decKey = "";
        // Only decrypt on KE enabled
        if (isEncrypted() && encryptionKey != null) {
            // Only keys longer than 128 hex characters (over 64 bytes) are decrypted; shorter ones
            // yield an empty string.
            if (privateKey != null && encryptionKey.length() > 128) {
                decKey = decryptKey(privateKey, encryptionKey);
            }
        }
        return decKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public void setUsers(ArrayList<User> users) {
        userIds = new ArrayList<>();
        for (User user : users) {
            userIds.add(user.getId());
        }

        // Sorting keeps the ids ascending, the same order setUserIds produces.
        Collections.sort(userIds);
    }

    public void setMutedUntil(Date mutedUntil) {
        this.mutedUntil = mutedUntil;
    }

    public void setEncrypted(boolean encrypted) {
        encryption = (byte) (encrypted ? 1 : 0);
    }

    /**
     * Returns true when otherChat has a different name, type or key, different member ids, a later
     * last action, or a different mute time. A null otherChat counts as unchanged.
     */
    @Override
    public boolean hasChanged(BaseChat otherChat) {
        if (otherChat != null) {
            if (!(chatName == null ? otherChat.chatName == null : chatName.equals(otherChat.chatName))) {
                return true;
            }

            if (type != otherChat.type) {
                return true;
            }

            if (!(encryptionKey == null ? otherChat.encryptionKey == null : encryptionKey.equals(otherChat.encryptionKey))) {
                return true;
            }

            //User ids
            if (otherChat.userIds.size() > 0) {
                if (userIds.size() != otherChat.userIds.size()) {
                    return true;
                }

                ArrayList<Long> compMe = new ArrayList<>(userIds);
                compMe.retainAll(otherChat.userIds);

                if (compMe.size() != otherChat.userIds.size()) {
                    return true;
                }
            }

            // Last action
            if (lastAction != null && otherChat.lastAction != null) {
                if (otherChat.lastAction.after(lastAction)) {
                    return true;
                }
            } else if (otherChat.lastAction != null) {
                return true;
            }

            if (mutedUntil != null && otherChat.mutedUntil != null) {
                if (otherChat.mutedUntil.compareTo(mutedUntil) != 0) {
                    return true;
                }
            } else if (otherChat.mutedUntil != mutedUntil) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param time Prüfzeitpunkt
     * @return True, wenn dieser Chat zum Prüfzeitpunkt stummgeschaltet ist
     */
    public boolean isMutedAt(Calendar time) {
        // Muted only strictly before mutedUntil; at that exact millisecond the chat counts as
        // unmuted.
        return mutedUntil != null && time.getTime().getTime() < mutedUntil.getTime();
    }

    /**
     * @param time Prüfzeitpunkt
     * @return True, wenn dieser Chat zum Prüfzeitpunkt archiviert ist
     */
    public boolean isArchived(Calendar time) {
        // Archived from archivedDate on; a null date means not archived.
        return archivedDate != null && archivedDate.getTime() <= time.getTime().getTime();
    }

    public int getType() {
        return type;
    }

    public void setUserIds(ArrayList<Long> userIds) {
        this.userIds = userIds;
        Collections.sort(this.userIds);
    }

    public void setLastAction(@Nullable Date date) {
        lastAction = date;
    }

    /**
     * Two null keys or equal strings mean no difference; a null key here against a non-null key
     * there counts as different. other must not be null, since its field is read directly.
     */
    public boolean hasDifferentKey(BaseChat other) {
        boolean difference = true;
        //hat der andere tatsächlich einen anderen Key als ich??
        if (encryptionKey == null && other.encryptionKey == null) {
            difference = false;
        } else if (encryptionKey != null && encryptionKey.equals(other.encryptionKey)) {
            difference = false;
        }
        return difference;
    }

    /**
     * Diese Funktion weist einem "leeren" Channel die Parameter des anderen Wertes zu.
     *
     * @param other Channel mit detaillierten Daten
     */
    public void mergeFrom(BaseChat other) {
        // Only fields still holding their unset marker (-1, null or empty) take the other chat's
        // value, so anything already set here is kept. The userIds list is taken by reference and
        // then shared with other.
        if (type == -1) {
            type = other.type;
        }

        if (encryption == -1) {
            encryption = other.encryption;
        }

        if (userIds == null || userIds.isEmpty()) {
            userIds = other.userIds;
        }

        if (encryptionKey == null || encryptionKey.isEmpty()) {
            encryptionKey = other.encryptionKey;
        }

        if (mutedUntil == null) {
            mutedUntil = other.mutedUntil;
        }

        if (lastAction == null) {
            lastAction = other.lastAction;
        }

        if (chatName == null || chatName.isEmpty()) {
            chatName = other.chatName;
        }

        if (archivedDate == null) {
            archivedDate = other.archivedDate;
        }

        if (closedDate == null) {
            closedDate = other.closedDate;
        }
    }

    public void setArchivedDate(@Nullable Date archivedDate) {
        this.archivedDate = archivedDate;
    }

    /**
     * Both the unset -1 and 0 count as invalid.
     */
    public boolean hasValidId() {
        return (id > 0);
    }

    /**
     * Orders chats by last action, ascending, with a missing date sorting first: null against any
     * date gives -1, and two nulls give 0. An object that is not a BaseChat compares as equal.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        int result = 0;

        if (BaseChat.class.isAssignableFrom(o.getClass())) {
            BaseChat rhs = (BaseChat) o;
            Date lActionDate = lastAction;
            Date rActionDate = rhs.lastAction;

            if (lActionDate != null || rActionDate != null) {
                if (lActionDate == null) {
                    result = -1;
                } else {
                    // lActionDate is non-null here, so if rhs has no date, this chat sorts after
                    // it.
                    result = rActionDate != null ? lActionDate.compareTo(rActionDate) : 1;
                }

            }
        }

        return result;
    }

    public ArrayList<Long> getUserIds() {
        return userIds;
    }

    public void setClosedDate(@Nullable Date date) {
        closedDate = date;
    }

    public boolean hasMultipleUsers() {
        // True only for two or more member ids.
        return userIds.size() > 1;
    }

    public String getName() {
        return chatName;
    }

    public boolean isEncrypted() {
        return encryption == 1;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public Date getMutedUntil() {
        return mutedUntil;
    }

    public boolean isMutedNow() {
        // Checks against the device's current time.
        return isMutedAt(Calendar.getInstance());
    }

    @Nullable
    public Date getLastAction() {
        return lastAction;
    }

    @Nullable
    public Date getArchivedDate() {
        return archivedDate;
    }

    public abstract RecipientType getChatInfo();

    @Nullable
    public Date getClosedDate() {
        return closedDate;
    }

    public abstract BaseChat copy();

}
