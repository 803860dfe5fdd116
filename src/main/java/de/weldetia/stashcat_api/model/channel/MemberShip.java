/*
 * Holds the user's relation to a channel: whether they are a member, may manage it, and when they
 * joined, were confirmed and are muted until. It is parsed from JSON, where timestamps are
 * seconds, and parceled as millisecond values with -1 for a missing date.
 */
package de.weldetia.stashcat_api.model.channel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class MemberShip implements Parcelable {

    private boolean member;
    private boolean mayManage;
    private Date joined;
    private Date confirmation;
    private Date muted;

    public MemberShip() { }

    protected MemberShip(Parcel in) {
        member = in.readByte() != 0;
        mayManage = in.readByte() != 0;
        long l = in.readLong();
        joined = l != -1 ? new Date(l) : null;
        l = in.readLong();
        confirmation = l != -1 ? new Date(l) : null;
        l = in.readLong();
        muted = l != -1 ? new Date(l) : null;
    }

    /**
     * The source must not be null. JSON timestamps are seconds and are multiplied by 1000, so
     * joined 1000 becomes Date(1000000); an absent key gives -1 and a null date.
     */
    public MemberShip(JSONObject source) {
        this.member = source.optBoolean("is_member", false);
        this.mayManage = source.optBoolean("may_manage", false);
        long tmp = source.optLong("joined", -1);
        this.joined = tmp != -1 ? new Date(tmp*1000) : null;
        tmp = source.optLong("confirmation", -1);
        this.confirmation = tmp != -1 ? new Date(tmp*1000) : null;
        tmp = source.optLong("muted", -1);
        this.muted = tmp != -1 ? new Date(tmp*1000) : null;
    }

    public boolean isMember() {
        return member;
    }

    public Date getMuted() {
        return muted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: two flag bytes, then joined, confirmation
        // and muted.
        dest.writeByte((byte) (member ? 1 : 0));
        dest.writeByte((byte) (mayManage ? 1 : 0));
        dest.writeLong(joined != null ? joined.getTime() : -1);
        dest.writeLong(confirmation != null ? confirmation.getTime() : -1);
        dest.writeLong(muted != null ? muted.getTime() : -1);
    }

    public static final Creator<MemberShip> CREATOR = new Creator<MemberShip>() {
        @Override
        public MemberShip createFromParcel(Parcel in) {
            return new MemberShip(in);
        }

        @Override
        public MemberShip[] newArray(int size) {
            return new MemberShip[size];
        }
    };
}
