/*
 * Models a chat user read from server JSON or an Android Parcel, with tri-state manager and online
 * flags, several strings that default to empty, and optional dates. The JSON constructor converts
 * timestamps from seconds to Date. The parcel stores milliseconds with -1 for null, so the two
 * formats are not interchangeable. mergeFrom fills gaps from another copy with the same id.
 * isDifferent, reached through hasChanged, detects whether a fresh copy changed any compared
 * field. Equality, hashing and ordering rely on the id alone.
 */
package de.weldetia.stashcat_api.model.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.b.Company;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseEntity<User> implements Parcelable, Comparable {

    // 1 = true, 0 = false, -1 = unknown
    private byte manager = -1;

    // 1 = true, 0 = false, -1 = unknown
    private byte online = -1;

    /**
     * Start as empty strings, which mergeFrom treats as missing and isDifferent compares by value.
     */
    private String firstName = "",
            lastName = "",
            image = "",
            status = "",
            publicKey = "",
            socketId = "";

    @Nullable
    private Date timeJoined, deleted, lastActive;

    @Nullable
    private Company userStatus;



    public User(@NonNull final JSONObject jsonObject) {
        super(jsonObject);
        // Assigns the inherited id, and because optInt reads an int, a missing key gives -1.
        id = jsonObject.optInt("id", -1);
        try {
            // getBoolean throws for a missing or non-boolean key, which lands on -1 instead of
            // false.
            manager = (byte) (jsonObject.getBoolean("manager") ? 1 : 0);
        } catch (JSONException jo) {
            manager = -1;
        }
        firstName = jsonObject.optString("first_name", "");
        lastName = jsonObject.optString("last_name", "");
        image = jsonObject.optString("image", "");
        long time = jsonObject.optLong("time_joined", -1L);
        // The server sends seconds, so 1,600,000,000 becomes a Date 1,600,000,000,000 ms after the
        // epoch, and a missing key stays null.
        timeJoined = time != -1L ? new Date(time * 1000L) : null;

        time = jsonObject.optLong("active", -1L);
        lastActive = time != -1L ? new Date(time * 1000L) : null;
        try {
            online = (byte) (jsonObject.getBoolean("online") ? 1 : 0);
        } catch (JSONException jo) {
            online = -1;
        }
        status = jsonObject.optString("status", "");
        // The literal text "null" in any letter case is blanked, while the public key below is
        // blanked only for exactly lowercase "null".
        status = status.equalsIgnoreCase("null") ? "" : status;
        publicKey = jsonObject.optString("public_key", "");
        publicKey = publicKey.equals("null") ? "" : publicKey;
        JSONObject jUserStatus = jsonObject.optJSONObject("user_status");
        // Built only when user_status holds a JSON object; anything else leaves it null.
        userStatus = jUserStatus != null ? new Company(jUserStatus) : null;
        socketId = jsonObject.optString("socket_id", "");

        time = jsonObject.optLong("deleted", -1L);
        deleted = time != -1L ? new Date(time * 1000L) : null;
    }

    public User() { }

    /**
     * Reads in the exact order writeToParcel writes, with -1 restoring a null date. The longs here
     * are milliseconds, not the seconds that the JSON path multiplies.
     */
    protected User(Parcel in) {
        super();
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        image = in.readString();
        manager = in.readByte();
        long time = in.readLong();
        timeJoined = time != -1L ? new Date(time) : null;
        online = in.readByte();
        time = in.readLong();
        lastActive = time != -1L ? new Date(time) : null;
        publicKey = in.readString();
        socketId = in.readString();
        status = in.readString();
        time = in.readLong();
        deleted = time != -1L ? new Date(time) : null;
    }

    public static final Creator CREATOR = new Creator() {

        public User createUser(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createUser(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new User[i];
        }

    };


    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setTimeJoined(@Nullable Date timeJoined) {
        this.timeJoined = timeJoined;
    }

    public void setManager(boolean manager) {
        this.manager = (byte) (manager ? 1 : 0);
    }

    @Override
    public boolean hasChanged(User o) {
        return isDifferent(o);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLastActive(@Nullable Date lastActive) {
        this.lastActive = lastActive;
    }

    public void setOnline(boolean online) {
        this.online = (byte) (online ? 1 : 0);
    }

    public boolean isDifferent(User other) {
        // A date counts as changed only when this side has none and the other has one, or when
        // both hold different instants. A date present here but absent in other is not a change.
        // userStatus relies on its own equals.
        return this.manager != other.manager
                || !this.firstName.equals(other.firstName)
                || !this.lastName.equals(other.lastName)
                || !this.image.equals(other.image)
                || this.online != other.online
                || !this.status.equals(other.status)
                || !this.publicKey.equals(other.publicKey)
                || !this.socketId.equals(other.socketId)
                || (this.userStatus != null ? !this.userStatus.equals(other.userStatus) : other.userStatus != null)
                || (timeJoined != null ? (other.timeJoined != null && timeJoined.compareTo(other.timeJoined) != 0) : other.timeJoined != null)
                || (lastActive != null ? (other.lastActive != null && lastActive.compareTo(other.lastActive) != 0) : other.lastActive != null)
                || (deleted != null ? (other.deleted != null && deleted.compareTo(other.deleted) != 0) : other.deleted != null);
    }

    public int compareWith(@NonNull final User o) {
        if (User.class.isAssignableFrom(o.getClass())) {
            // Sorts by descending id: ids 3 and 7 give 1, so 7 comes first.
            return id > o.id ? -1 : id < o.id ? 1 : 0;
        }
        return 1;
    }


    public String getFirstName() {
        return firstName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // A non-User argument makes the cast throw ClassCastException.
        return compareWith(( User ) o);
    }

    public String getLastName() {
        return lastName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isManager() {
        // Only 1 counts as true, so the unknown value -1 reads as false, as it does in isOnline.
        return manager == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!User.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        final User other = ( User ) o;
        return this.id == other.id;
    }

    @Nullable
    public Date getTimeJoined() {
        return timeJoined;
    }

    @Nullable
    public Date getLastActive() {
        return lastActive;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals, and the cast keeps only the low 32 bits.
        return  ((int) id + 332);
    }

    public String getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online == 1;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSocketId() {
        return socketId;
    }

    @Nullable
    public Date getDeleted() {
        return deleted;
    }

    @Nullable
    public Company getUserStatus() {
        return userStatus;
    }

    public void mergeFrom(final User from) {
        // Does nothing for a null source or a different id. Each string, date and flag is copied
        // only when this copy has it empty, null or -1, so values this copy already knows win over
        // the source. userStatus is left untouched.
        if (from != null && from.id == this.id) {
            if (this.firstName == null || this.firstName.isEmpty()) {
                this.firstName = from.firstName;
            }
            if (this.lastName == null || this.lastName.isEmpty()) {
                this.lastName = from.lastName;
            }
            if (this.image == null || this.image.isEmpty()) {
                this.image = from.image;
            }
            if (this.publicKey == null || this.publicKey.isEmpty()) {
                this.publicKey = from.publicKey;
            }
            if (this.socketId == null || this.socketId.isEmpty()) {
                this.socketId = from.socketId;
            }
            if (this.status == null || this.status.isEmpty()) {
                this.status = from.status;
            }

            if (this.timeJoined == null) {
                this.timeJoined = from.timeJoined;
            }

            if (this.lastActive == null) {
                this.lastActive = from.lastActive;
            }

            if (this.deleted == null) {
                this.deleted = from.deleted;
            }

            if (this.online == -1) {
                this.online = from.online;
            }

            if (this.manager == -1) {
                this.manager = from.manager;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the Parcel constructor field for field, and dates are
        // written as milliseconds, or -1 when null.
        parcel.writeLong(id);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(image);
        parcel.writeByte(manager);
        parcel.writeLong(timeJoined != null ? timeJoined.getTime() : -1L);
        parcel.writeByte(online);
        parcel.writeLong(lastActive != null ? lastActive.getTime() : -1L);
        parcel.writeString(publicKey);
        parcel.writeString(socketId);
        parcel.writeString(status);
        parcel.writeLong(deleted != null ? deleted.getTime() : -1L);
    }
}
