/*
 * Holds a tag's id, name and optional timestamp, built from server JSON or from an Android Parcel
 * and written back by writeToParcel. The JSON path reads the time in seconds, while the parcel
 * stores milliseconds. Both formats use -1 to mean that no time is present. Equality and hashing
 * look only at id and name, never at time.
 */
package de.weldetia.stashcat_api.model.tags;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class Tag implements Parcelable {

    private long id;

    private String name;

    private Date time;

    /**
     * Reads fields in the same order writeToParcel writes them, so changing one side without the
     * other corrupts every tag restored from a parcel.
     */
    protected Tag(Parcel in) {
        id = in.readLong();
        name = in.readString();
        long time = in.readLong();
        this.time = time == -1L ? null : new Date(time);
    }

    public static final Creator CREATOR = new Creator() {

        public Tag createTag(Parcel parcel) {
            return new Tag(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createTag(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new Tag[i];
        }

    };


    public Tag() { }

    public Tag(JSONObject jsonObject) {
        this.id = jsonObject.optLong("id");
        this.name = jsonObject.optString("name");
        // the server sends seconds
        long time = jsonObject.optLong("time", -1L);
        // A value of 1700 becomes a Date 1,700,000 ms after the epoch, and a missing key yields
        // the -1 default and leaves time null.
        this.time = time == -1L ? null : new Date(time * 1000L);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (Tag.class.isAssignableFrom(o.getClass())) {
            final Tag other = ( Tag ) o;
            return this.id == other.id
                    && ((this.name != null && other.name != null) ? this.name.equals(other.name) : (this.name != null || other.name == null));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only id, so tags that equals treats as equal share a hash, and the cast keeps only
        // the low 32 bits of the long.
        return  ((int) id + 159);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeLong(time == null ? -1L : time.getTime());
    }
}
