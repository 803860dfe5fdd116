/*
 * Records one user who has seen a message: the user id held in the inherited id field, first and
 * last name, the time last seen, and extra info. Entries come from a message's JSON "seen" array
 * or from a Parcel. Identity is the user id alone, so Message.differsFrom matches entries with
 * equals and then calls hasChanged to detect name or extra-info changes.
 */
package de.weldetia.stashcat_api.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.base.BaseEntity;

import java.util.Date;

import org.json.JSONObject;

public class Seen extends BaseEntity<Seen> implements Parcelable, Comparable {
    public static final Creator CREATOR = new Creator() {
        public Seen fromParcel(Parcel source) {return new Seen(source);}

        @Override
        public Object[] newArray(int size) {return new Seen[size];}

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }
    };
    @Nullable
    private String firstName;
    @Nullable
    private String lastName;
    @Nullable
    private Date lastSeen;
    @Nullable
    private String extraInfo;

    public Seen() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected Seen(Parcel in) {
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        long aLong = in.readLong();
        lastSeen = aLong != -1 ? new Date(aLong) : null;
        extraInfo = in.readString();
    }

    /**
     * extraInfo is not read from the JSON and stays null. The time arrives in seconds, so 1700
     * becomes Date(1700000); a missing time gives null.
     */
    public Seen(JSONObject jsonObject) {
        super(jsonObject);
        id = jsonObject.optLong("user_id");
        firstName = jsonObject.optString("first_name");
        lastName = jsonObject.optString("last_name");
        long aLong = jsonObject.optLong("time", -1);
        lastSeen = aLong != -1 ? new Date(aLong * 1000) :
                null;
    }

    public void setFirstName(@Nullable String firstName) {
        this.firstName = firstName;
    }

    public void setLastSeen(@Nullable Date lastSeen) {
        this.lastSeen = lastSeen;
    }


    /**
     * Compares names and extraInfo, not lastSeen. A null value in the argument never counts as a
     * change, while a null here against a present value in the argument does.
     */
    public boolean hasChanged(Seen s) {
        return (firstName != null && s.firstName != null ? !firstName.equals(s.firstName) :
                s.firstName != null)
                || (lastName != null && s.lastName != null ? !lastName.equals(s.lastName) :
                s.lastName != null)
                || (extraInfo != null && s.extraInfo != null ? !extraInfo.equals(s.extraInfo) :
                s.extraInfo != null);
    }

    /**
     * Sorts by user id in descending order: id 7 against 3 returns -1, and equal ids return 0.
     */
    public int compareUserId(@NonNull Seen another) {
        if (Seen.class.isAssignableFrom(another.getClass())) {
            return id > another.id ? -1 : (id >= another.id ? 0 : 1);
        }
        return 1;
    }

    public long getUserId() {
        return id;
    }

    public void setUserId(long userId) {
        this.id = userId;
    }

    public void setLastName(@Nullable String lastName) {
        this.lastName = lastName;
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareUserId((Seen) another);
    }

    @Nullable
    public String getLastName() {
        return lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    public Date getLastSeen() {
        return lastSeen;
    }

    /**
     * Two entries are equal when their user ids match, whatever their names or times.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !Seen.class.isAssignableFrom(o.getClass())) {
            return false;
        }
        Seen s = (Seen) o;
        return id == s.id;
    }

    @Override
    public int hashCode() {
        // Depends only on id, so it agrees with equals.
        return (int) id + 295;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        // -1 stands for a missing time and is mapped back to null when read.
        dest.writeLong(lastSeen != null ? lastSeen.getTime() : -1);
        dest.writeString(extraInfo);
    }
}
