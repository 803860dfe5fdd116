/*
 * Models one chat message, filled either from a server JSON object or from an Android Parcel, and
 * able to write itself back to a Parcel. parseFromJson fills the fields. The JSON constructors may
 * then call decrypt with a key, which replaces the ciphertext held in text with plain text;
 * encrypt turns plain text back into ciphertext and stores the new iv. differsFrom, also reached
 * through hasChanged, reports whether a refreshed copy of the same message changed any compared
 * field. equals and hashCode identify a message by id, target and hash, and compareTo orders newer
 * messages first.
 */
package de.weldetia.stashcat_api.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.SystemMessageKind;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.tags.Tag;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.model.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class is used to describe a Message.
 */
@SuppressWarnings("unused")
public class Message extends BaseEntity<Message> implements Parcelable, Serializable,
        Comparable {

    /**
     * Android uses this to rebuild messages through the protected Parcel constructor and to
     * allocate typed Message arrays.
     */
    public static final Creator CREATOR = new Creator() {
        public Message fromParcel(Parcel source) {return new Message(source);}

        @Override
        public Object[] newArray(int size) {return new Message[size];}

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }
    };
    /**
     * Together with targetId this names where the message was sent; they stay NONE and -1 until
     * parsing, a constructor or setTarget fills them.
     */
    RecipientType targetType = RecipientType.NONE;
    private String text = "";
    private String device = "";
    private String hash = "";
    private Date timestamp = null;
    /**
     * Fine-grained send time that compareByTime prefers; 0 means unknown and makes ordering fall
     * back to sentDate.
     */
    private double microTime = 0.0;
    /**
     * NaN coordinates mark a message without a position until parsing or setLocation replaces
     * them.
     */
    private Location location = new Location(Double.NaN, Double.NaN);
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Raw kind string; parsing, the Parcel constructor and setKind also update messageKind from
     * it, so the two stay in step.
     */
    private String kind = SystemMessageKind.UNKNOWN.getKindString();
    private SystemMessageKind messageKind = SystemMessageKind.UNKNOWN;
    private long readTime;
    private DeliveryStatus readState;
    private long messageId;
    private long senderId;
    private int likes = 0;
    private boolean liked = false;
    private boolean encrypted = false;
    /**
     * True only after a successful decrypt; encrypt sets it back to false.
     */
    private boolean decrypted = false;
    private String iv = "";
    private ArrayList<Seen> seen = new ArrayList<>();
    private ArrayList<Tag> tags = new ArrayList<>();
    private long targetId = -1;
    @Nullable
    private Date sentDate;
    private boolean flagged = false;
    /**
     * Set only through setDecryptionKey; it is compared in differsFrom and parceled, but decrypt
     * and encrypt take their key as an argument instead.
     */
    private String decryptionKey = "";
    private boolean hidden = false;
    private ContentType messageType = ContentType.NONE;
    private boolean unread = false;
    // set when the message is opened from a search result
    private String searchQuery = "";
    private boolean searchResult = false;

    public Message() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so adding a field to one side
     * without the same slot on the other misreads every later value. searchQuery and searchResult
     * are not carried and return to their defaults.
     */
    protected Message(Parcel in) {
        super();
        messageId = in.readLong();
        targetId = in.readLong();
        targetType = RecipientType.findByKey(in.readString());
        senderId = in.readLong();
        text = in.readString();
        device = in.readString();
        hash = in.readString();
        long sT = in.readLong();
        // writeToParcel writes -1 for a missing date, and this maps it back to null; the value
        // here is in milliseconds, not the seconds used by the JSON.
        sentDate = sT != -1 ? new Date(sT) : null;

        microTime = in.readDouble();
        location = in.readParcelable(Location.class.getClassLoader());
        in.readList(files, File.class.getClassLoader());
        if (files == null) {
            files = new ArrayList<>();
        }
        kind = in.readString();
        // messageKind is not parceled but derived again from kind.
        messageKind = SystemMessageKind.findByKey(kind);
        readTime = in.readLong();
        readState = DeliveryStatus.findByKey(in.readInt());
        likes = in.readInt();
        liked = in.readInt() == 1;
        encrypted = in.readInt() == 1;
        decrypted = in.readInt() == 1;
        iv = in.readString();
        in.readList(seen, Seen.class.getClassLoader());
        if (seen == null) {
            seen = new ArrayList<>();
        }
        in.readList(tags, Tag.class.getClassLoader());
        if (tags == null) {
            tags = new ArrayList<>();
        }
        flagged = in.readInt() == 1;
        decryptionKey = in.readString();
        hidden = in.readInt() == 1;
        messageType = ContentType.findByKey(in.readString());
        unread = in.readInt() == 1;
    }

    /**
     * Parses and, when the message is encrypted and a token is given, decrypts it. It then
     * overwrites the target taken from the JSON with the caller's type and id, so the caller's
     * values win. Unlike the other JSON constructors it does not hand the JSON to the superclass
     * constructor.
     */
    public Message(@NonNull RecipientType targetType, long targetId, String securityToken, @NonNull JSONObject jsonObject) {
        parseFromJson(jsonObject);
        if (encrypted && securityToken != null) {
            decrypt(securityToken);
        }
        this.targetId = targetId;
        this.targetType = targetType;
    }

    public Message(@NonNull JSONObject jsonObject) {
        super(jsonObject);
        parseFromJson(jsonObject);
    }

    /**
     * Same as the single-argument constructor plus decryption. A failed decrypt leaves encrypted
     * true and the ciphertext in text.
     */
    public Message(@NonNull JSONObject jsonObject, String securityToken) {
        super(jsonObject);
        parseFromJson(jsonObject);
        if (encrypted && securityToken != null) {
            decrypt(securityToken);
        }
    }

    /**
     * Scalar fields and files are replaced, but seen and tags entries are appended to whatever the
     * lists already hold.
     */
    private void parseFromJson(@NonNull JSONObject jsonObject) {
        messageId = jsonObject.optLong("id");
        JSONObject userJson = jsonObject.optJSONObject("sender");
        if (userJson != null) {
            User u = new User(userJson);
            // Only the sender's id is kept from the parsed User; a missing sender gives -1.
            senderId = u.getId();
        } else {
            senderId = -1;
        }

        long conv = jsonObject.optLong("conversation_id", -1);
        long chan = jsonObject.optLong("channel_id", -1);
        // A positive conversation_id wins over channel_id: conversation 12 with channel 40 gives
        // Conversation 12. If neither is positive, the existing target is left unchanged.
        if (conv > 0) {
            targetType = RecipientType.Conversation;
            targetId = conv;
        } else if (chan > 0) {
            targetType = RecipientType.Channel;
            targetId = chan;
        }

        text = jsonObject.optString("text", "");

        // A literal "null" string from the server is treated as no text.
        if (text.equals("null")) {
            text = "";
        }

        device = jsonObject.optString("device", "");
        hash = jsonObject.optString("hash", "");
        long sT = jsonObject.optLong("time", -1);
        // The server sends seconds, so time 1700 becomes Date(1700000) in milliseconds; a missing
        // time leaves sentDate null.
        sentDate = sT != -1 ? new Date(sT * 1000) : null;
        microTime = jsonObject.optDouble("micro_time", 0);
        location = new Location(jsonObject.optJSONObject("location"));
        kind = jsonObject.optString("kind", "");
        messageKind = SystemMessageKind.findByKey(kind);
        messageType = ContentType.findByKey(jsonObject.optString("type", ""));
        JSONArray filesJsonArray = jsonObject.optJSONArray("files");
        files = new ArrayList<>();
        if (filesJsonArray != null) {
            for (int i = 0; i < filesJsonArray.length(); i++) {
                JSONObject o = filesJsonArray.optJSONObject(i);
                // Array entries that are not JSON objects are skipped, here and in the seen and
                // tags loops below.
                if (o != null) {
                    files.add(new File(o));
                }
            }
        }
        JSONArray seenJsonArray = jsonObject.optJSONArray("seen");
        if (seenJsonArray != null) {
            for (int i = 0; i < seenJsonArray.length(); i++) {
                JSONObject o = seenJsonArray.optJSONObject(i);
                if (o != null) {
                    seen.add(new Seen(o));
                }
            }
        }
        JSONArray tagsJsonArray = jsonObject.optJSONArray("tags");
        if (tagsJsonArray != null) {
            for (int i = 0; i < tagsJsonArray.length(); i++) {
                JSONObject o = tagsJsonArray.optJSONObject(i);
                if (o != null) {
                    tags.add(new Tag(o));
                }
            }
        }
        liked = jsonObject.optBoolean("liked", false);
        likes = jsonObject.optInt("likes");
        // The server may mark encryption as a boolean or as the number 1, so the numeric form is
        // checked when the boolean read gives false.
        encrypted = jsonObject.optBoolean("encrypted");
        unread = jsonObject.optBoolean("unread");
        if (!encrypted) {
            encrypted = jsonObject.optLong("encrypted") == 1;
        }
        iv = jsonObject.optString("iv", "");
        // An absent or "null" iv becomes empty, and decrypt refuses to run without one.
        if (iv == null || iv.equals("null")) {
            iv = "";
        }
    }

    public ContentType getMessageType() {
        return messageType;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setMicroTime(double microTime) {
        this.microTime = microTime;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    @Override
    public void setId(long id) {
        this.messageId = id;
    }

    public void setMessageType(ContentType messageType) {
        this.messageType = messageType;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setTarget(RecipientType toType, long toId) {
        this.targetType = toType;
        this.targetId = toId;
    }

    public void setReadState(DeliveryStatus readState) {
        this.readState = readState;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public void setSentDate(@Nullable Date sentDate) {
        this.sentDate = sentDate;
    }

    /**
     * Alias of differsFrom.
     */
    public boolean hasChanged(Message message) {
        return differsFrom(message);
    }

    /**
     * Works only while encrypted, with a non-null key and a non-empty iv. If CryptoUtils returns
     * null the fields are left untouched and false is returned; on success text holds the plain
     * text, encrypted becomes false and decrypted becomes true.
     */
    public boolean decrypt(String dkey) {
        if (encrypted && dkey != null && iv != null && !iv.isEmpty()) {
            String decrypt = CryptoUtils.decryptString(text, dkey, iv);
            if (decrypt != null) {
                text = decrypt;
                encrypted = false;
                decrypted = true;
                return true;
            }
        }
        return false;
    }

    public String getIv() {
        return iv;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setSeen(ArrayList<Seen> seen) {
        this.seen = seen;
    }

    /**
     * Checks fields one by one and returns true at the first difference. Device, hash, kind, iv,
     * location and the encrypted flags are not compared. For sentDate, two present dates must be
     * equal, and this date being null counts as a change only when the other has one. The lists
     * are compared without regard to order.
     */
    public boolean differsFrom(Message message) {
        if (!text.equals(message.text)) {
            return true;
        } else if (liked != message.liked) {
            return true;
        } else if (likes != message.likes) {
            return true;
        } else if (senderId != message.senderId) {
            return true;
        } else if ((sentDate != null && message.sentDate != null) ? sentDate.compareTo(message
                .sentDate) != 0 :
                message.sentDate != null) {
            return true;
        } else if (microTime != message.microTime) {
            return true;
        } else if (readState != message.readState) {
            return true;
        } else if (flagged != message.flagged) {
            return true;
        } else if (hidden != message.hidden) {
            return true;
        } else if (decryptionKey != null ? (!decryptionKey.equals(message.decryptionKey)) :
                message.decryptionKey != null) {
            return true;
        } else {
            // Each of the other message's seen entries is looked up by equals, which for Seen
            // means user id, and then checked with hasChanged for name or extra-info changes;
            // sizes are checked first so the lookups cover both sides.
            if (seen.size() != message.seen.size()) {
                return true;
            }
            for (Seen diff : message.seen) {
                int index = this.seen.indexOf(diff);
                if (index == -1) {
                    return true;
                }
                if (this.seen.get(index).hasChanged(diff)) {
                    return true;
                }
            }

            if (files.size() != message.files.size()) {
                return true;
            }
            for (File diff : message.files) {
                int index = files.indexOf(diff);
                if (index == -1) {
                    return true;
                }
                if (files.get(index).differsFrom(diff)) {
                    return true;
                }
            }

            if (tags.size() != message.tags.size()) {
                return true;
            }
            for (Tag diff : message.tags) {
                int index = tags.indexOf(diff);
                if (index == -1) {
                    return true;
                }
                if (!tags.get(index).equals(diff)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Skips empty text, an empty or null key, and text that is already encrypted. CryptoUtils
     * returns the ciphertext at index 0 and the generated iv at index 1; a null result leaves the
     * message as plain text.
     */
    public void encrypt(String dkey) {
        if (!text.isEmpty() && dkey != null && !dkey.isEmpty() && !encrypted) {
            String[] result = CryptoUtils.encryptStringWithHexKey(text, dkey);
            if (result != null) {
                text = result[0];
                iv = result[1];
                encrypted = true;
                decrypted = false;
            }
        }
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Sorts newer messages first. If both microTimes are set, the larger one gives -1, so 5.0
     * against 3.0 returns -1. If either is 0, sentDate decides instead, and a missing date sorts
     * after a present one.
     */
    public int compareByTime(@NonNull Message message) {
        Double mT = message.microTime;
        if (microTime == 0 || mT == 0.00) {
            Date my = getSentDate();
            Date other = message.getSentDate();
            if (my == null && other == null) {
                return 0;
            }
            if (my == null) {
                return 1;
            }
            if (other == null) {
                return -1;
            }
            // Negated so that a later date sorts first.
            return my.compareTo(other) * -1;
        } else if (microTime == mT) {
            return 0;
        } else if (microTime > mT) {
            return -1;
        } else {
            return 1;
        }
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Throws ClassCastException when given anything other than a Message.
        return compareByTime((Message) another);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares id, target type and id, and hash; when the id is 0 the readTime values must
        // also match. Null hashes are equal only to each other.
        if (o == null || !Message.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        Message m = (Message) o;

        // messages not yet on the server (id 0) are told apart by their send time
        return this.messageId == m.messageId && (messageId != 0 || readTime == m.readTime) && this.targetId == m.targetId && this.targetType == m.targetType
                && (this.hash == null || m.hash == null ? hash == m.hash : hash.equals(m.hash));
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal messages get equal hash codes.
        int out = (int) messageId + 219;
        out = 73 * out + (int) targetId;
        out = 73 * out + targetType.hashCode();
        out = 73 * out + hash.hashCode();

        return out;
    }

    @Nullable
    public Date getSentDate() {
        return sentDate;
    }

    public void setKind(String kind) {
        this.kind = kind;
        messageKind = SystemMessageKind.findByKey(kind);
    }

    public Double getMicroTime() {
        return microTime;
    }

    public void setDecryptionKey(String dkey) {
        decryptionKey = dkey;
    }

    public Location getLocation() {
        return location;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public long getId() {
        return messageId;
    }

    public long getReadTime() {
        return readTime;
    }

    public DeliveryStatus getReadState() {
        // Has a side effect: any seen entry stores READED in readState, and a null state is stored
        // as NONE before being returned.
        if (seen != null && seen.size() > 0) {
            readState = DeliveryStatus.READED;
        }
        if (readState == null) {
            readState = DeliveryStatus.NONE;
        }
        return readState;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public ArrayList<Seen> getSeen() {
        return seen;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public SystemMessageKind getMessageKind() {
        return messageKind;
    }

    /**
     * Returns id of Conversation if this message is targeted to a {@link Conversation}.
     *
     * @return id of {@link Conversation} or -1
     */
    @Deprecated
    public long getConversationId() {
        return targetType == RecipientType.Conversation ? targetId : -1;
    }

    /**
     * Returns id of Channel if this message is targeted to a {@link Channel}.
     *
     * @return id of {@link Channel} or -1
     */
    @Deprecated
    public long getChannelId() {
        return targetType == RecipientType.Channel ? targetId : -1;
    }

    /**
     * Returns id of {@link Conversation} or {@link Channel} if this message
     * is targeted to a {@link Conversation} or {@link Channel}.
     *
     * @return id of {@link Conversation} or {@link Channel} or -1
     */
    public long getTargetId() {
        return targetId;
    }

    public RecipientType getTargetType() {
        return targetType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeLong(messageId);
        dest.writeLong(targetId);
        // Enums are written as text or an index and read back through findByKey.
        dest.writeString(targetType.getText());
        dest.writeLong(senderId);
        dest.writeString(text);
        dest.writeString(device);
        dest.writeString(hash);
        dest.writeLong(sentDate != null ? sentDate.getTime() : -1);

        dest.writeDouble(microTime);
        dest.writeParcelable(location, 0);
        dest.writeList(files);
        dest.writeString(kind);
        dest.writeLong(readTime);
        // A null readState is written as the index of NONE.
        dest.writeInt((readState != null ? readState : DeliveryStatus.NONE).getIndex());
        dest.writeInt(likes);
        dest.writeInt(liked ? 1 : 0);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(decrypted ? 1 : 0);
        dest.writeString(iv);
        dest.writeList(seen);
        dest.writeList(tags);
        dest.writeInt(flagged ? 1 : 0);
        dest.writeString(decryptionKey);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeString(messageType.getText());
        dest.writeInt(unread ? 1 : 0);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }
}
