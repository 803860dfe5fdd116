/*
 * Models a group channel on top of BaseChat, built from a server JSON object, from an Android
 * Parcel, or as a copy of another Channel. The request and protection flags are tri-state bytes
 * where 1 is true, 0 false and -1 unknown, and mergeFrom relies on -1 and on empty lists to fill
 * gaps from another instance with the same id. hasChanged adds the description and the manager and
 * pending id sets to the base comparison. canWrite and canInvite combine the ShareScope values
 * with managerIds. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package de.weldetia.stashcat_api.model.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.f.ShareScope;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel extends BaseChat implements Parcelable {

    private long company;
    /**
     * Tri-state: 1 when the server said true, 0 for false, -1 when the value was never received;
     * isRequestRequired treats -1 as false.
     */
    private byte requestRequired = -1;
    private byte protectedChannel = -1;
    private String description;
    /**
     * Null when the JSON had no membership object.
     */
    private MemberShip membership;
    private ArrayList<Long> managerIds = new ArrayList<>();
    private ArrayList<Long> pendingIds = new ArrayList<>();
    /**
     * Both scopes start as ALL, so a channel built with the no-argument constructor lets every
     * user write and invite.
     */
    private ShareScope writeable = ShareScope.ALL;
    private ShareScope inviteable = ShareScope.ALL;

    public Channel() { }

    /**
     * Reads fields in the same order writeToParcel writes them; adding or reordering a field in
     * one method without the other shifts every field read after it.
     */
    protected Channel(Parcel in) {
        id = in.readLong();
        chatName = in.readString();
        company = in.readLong();
        in.readList(userIds, getClass().getClassLoader());
        in.readList(managerIds, getClass().getClassLoader());
        in.readList(pendingIds, getClass().getClassLoader());
        type = in.readInt();
        membership = in.readParcelable(MemberShip.class.getClassLoader());
        long l = in.readLong();
        // A stored -1 marks a missing date, mirroring the -1 written for a null lastAction.
        lastAction = l != -1? new Date(l) : null;
        requestRequired = in.readByte();
        encryption = in.readByte();
        protectedChannel = in.readByte();

        // Guarantees a non-null name after unparceling.
        if (chatName == null) {
            chatName = "";
        }

        // Scopes travel as their getType strings and are turned back into constants here.
        writeable = ShareScope.findByKey(in.readString());
        inviteable = ShareScope.findByKey(in.readString());
    }

    /**
     * Lists are copied into new ArrayLists so adding ids to the copy leaves the source untouched,
     * while membership and the date fields are shared references. A null argument yields a channel
     * holding only the field defaults.
     */
    private Channel(Channel copy) {
        if (copy != null) {
            this.id = copy.id;
            this.chatName = copy.chatName;
            this.lastAction = copy.lastAction;
            this.type = copy.type;
            this.encryption = copy.encryption;
            this.encryptionKey = copy.encryptionKey;
            this.mutedUntil = copy.mutedUntil;

            this.userIds = new ArrayList<>(copy.userIds);
            if (copy.pendingIds != null) {
                this.pendingIds = new ArrayList<>(copy.pendingIds);
            } else {
                this.pendingIds = new ArrayList<>();
            }

            this.company = copy.company;
            this.requestRequired = copy.requestRequired;
            this.protectedChannel = copy.protectedChannel;
            this.description = copy.description;
            this.membership = copy.membership;

            this.managerIds = new ArrayList<>(copy.managerIds);
            this.writeable = copy.writeable;
            this.inviteable = copy.inviteable;
        }
    }

    /**
     * A null source leaves a placeholder channel with id and company set to -1.
     */
    public Channel(JSONObject source) {
        super(source);
        if (source != null) {
            this.type = source.optInt("unread",0);
            this.company = source.optLong("company", -1);
            try {
                // getBoolean throws when the key is missing or not a boolean, and the catch
                // records that as -1 (unknown) instead of false.
                this.requestRequired = (byte) (source.getBoolean("request_required")?1:0);
            }catch (JSONException e){
                this.requestRequired = -1;
            }
            try {
                this.protectedChannel = (byte) (source.getBoolean("protected")?1:0);
            }catch (JSONException e){
                this.protectedChannel = -1;
            }
            this.description = source.optString("description","");
            // A literal "null" text is treated the same as a missing description.
            if (description.equals("null")) {
                this.description = "";
            }

            JSONObject membership_source = source.optJSONObject("membership");
            this.membership = membership_source!= null ? new MemberShip(membership_source):null;
            JSONArray jAMembers = source.optJSONArray("members");
            // The membership's muted date is used only when the base constructor left mutedUntil
            // unset.
            if (membership != null && mutedUntil == null) {
                mutedUntil = membership.getMuted();
            }


            this.userIds = new ArrayList<>();
            if (jAMembers != null){
                for (int i = 0; i < jAMembers.length(); i++) {
                    JSONObject member = jAMembers.optJSONObject(i);
                    if (member != null) {
                        // A member object with more than one key is parsed as a full User so its
                        // manager flag can fill managerIds; a single-key object is read as a bare
                        // id and kept only when that id is positive, so {"id":0} and {} are
                        // skipped.
                        if(member.length() > 1){
                            User entry = new User(member);
                            this.userIds.add(entry.getId());
                            if (entry.isManager()) {
                                managerIds.add(entry.getId());
                            }
                        }else {
                            long memberId = member.optLong("id",-1);
                            if (memberId > 0) {
                                this.userIds.add(memberId);
                            }
                        }
                    }
                }

                // closedDate is stamped with the current time only when a members array was
                // present.
                this.closedDate = new Date();
            }

            JSONArray pendingArr = source.optJSONArray("pending");
            this.pendingIds = new ArrayList<>();

            if (pendingArr != null) {
                for (int i = 0; i < pendingArr.length(); i++) {
                    JSONObject pending = pendingArr.optJSONObject(i);
                    long pendingID = pending.optLong("id");
                    this.pendingIds.add(pendingID);
                }
            }
            // Scopes are parsed from the same key strings that writeToParcel emits via getType.
            writeable = ShareScope.findByKey(source.optString("writeable"));
            inviteable = ShareScope.findByKey(source.optString("inviteable"));
        } else {
            id = -1;
            company = -1;
        }
    }

    @Override
    public boolean hasChanged(BaseChat other){
        boolean has = super.hasChanged(other);
        if (other != null){
            if (other instanceof Channel && !has){
                Channel channel = (Channel) other;
                if (description == null? channel.description == null : description.equals(channel.description)) {
                    if (channel.managerIds != null && channel.managerIds.size() > 0) {
                        if (managerIds != null && managerIds.size() == channel.managerIds.size()) {
                            // The size check plus removeAll in both directions compares the lists
                            // by their values: [1,2] against [2,1] leaves both empty and reports
                            // no change, while [1,1] against [1,2] leaves [2] in ids and reports a
                            // change.
                            ArrayList<Long> temp = new ArrayList<>(managerIds),
                                    ids = new ArrayList<>(channel.managerIds);

                            temp.removeAll(ids);
                            ids.removeAll(managerIds);
                            if (temp.size() > 0 || ids.size() > 0) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                    if (channel.pendingIds != null && channel.pendingIds.size() > 0) {
                        if (pendingIds != null && pendingIds.size() == channel.pendingIds.size()) {
                            ArrayList<Long> temp = new ArrayList<>(pendingIds),
                                    ids = new ArrayList<>(channel.pendingIds);
                            temp.removeAll(ids);
                            ids.removeAll(pendingIds);
                            if (temp.size() > 0 || ids.size() > 0) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            }else{
                return has;
            }
        }
        return false;
    }

    public void setCompany(long company) {
        this.company = company;
    }

    public void setName(@NonNull String name) {
        this.chatName = name;
    }

    public void setRequestRequired(boolean requestRequired) {
        this.requestRequired = (byte) (requestRequired?1:0);
    }

    @Override
    public void mergeFrom(BaseChat other){
        // Merges only when other's runtime class is Channel or a supertype of it, so a subclass of
        // Channel fails the check, and only when the ids match. Each field below is taken from
        // other only when this one is unset: company -1, an empty description, null membership,
        // empty id lists or -1 flags; writeable and inviteable are never merged.
        if (other.getClass().isAssignableFrom(Channel.class) && id == other.getId()) {
            super.mergeFrom(other);
            Channel channel = (Channel) other;
            if (company == -1) {
                company = channel.company;
            }
            if (description == null || description.isEmpty()) {
                description = channel.description;
            }
            if (membership == null) {
                membership = channel.membership;
            }
            if (managerIds == null || managerIds.isEmpty()) {
                // The other channel's list object itself is assigned, so after the merge both
                // channels hold the same list and changes through one show in the other.
                managerIds = channel.managerIds;
            }
            if (pendingIds == null || pendingIds.isEmpty()) {
                pendingIds = channel.pendingIds;
            }
            if (requestRequired == -1) {
                requestRequired = channel.requestRequired;
            }
            if (protectedChannel == -1) {
                protectedChannel = channel.protectedChannel;
            }
        }
    }

    public void setProtectedChannel(boolean protectedChannel) {
        this.protectedChannel = (byte) (protectedChannel?1:0);
    }

    public boolean canWrite(long userId){
        // ALL and UNKNOWN grant everyone, MANAGER grants only ids in managerIds, and any other
        // scope denies. For example, with MANAGER and managerIds [7], user 7 may write and user 8
        // may not.
        return writeable == ShareScope.ALL || (writeable == ShareScope.MANAGER && managerIds.contains(userId)) || writeable == ShareScope.UNKNOWN;
    }

    public boolean canInvite(long userId){
        // Same rule as canWrite, applied to inviteable.
        return inviteable == ShareScope.ALL || (inviteable == ShareScope.MANAGER && managerIds.contains(userId)) || inviteable == ShareScope.UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasMultipleUsers(){
        // Always true, so callers handle every channel as a multi-user chat.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts Channel and its subclasses; two channels are equal when both id and company
        // match, whatever their names or members.
        if (obj == null || !Channel.class.isAssignableFrom(obj.getClass())){
            return false;
        }
        Channel other = (Channel) obj;
        if (this.id == other.id && this.company == other.company){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int prime = 67, result = 3;
        // Casting to int keeps only the low 32 bits of each long. For id 5 and company 2 the
        // result is 67 * (67 * 3 + 5) + 2 = 13804, and equal channels always get equal codes since
        // only id and company feed in.
        result = prime * result + (int) id;
        result = prime * result + (int) company;
        return result;
    }

    @Override
    public RecipientType getChatInfo() {
        return RecipientType.Channel;
    }

    @Override
    public BaseChat copy() {
        return new Channel(this);
    }

    public long getCompany() {
        return company;
    }

    public boolean isRequestRequired() {
        // Both 0 and the unknown value -1 read as false.
        return requestRequired == 1;
    }

    /**
     * The channel's description, which tells a user what joining a channel that requires a request
     * takes.
     */
    public String getRequirement() {
        return description;
    }

    public boolean isProtectedChannel() {
        return protectedChannel == 1;
    }

    public MemberShip getMembership() {
        return membership;
    }

    public ArrayList<Long> getManagerIds() {
        return managerIds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly; the date is written as epoch
        // milliseconds, with -1 for null.
        dest.writeLong(id);
        dest.writeString(chatName);
        dest.writeLong(company);
        dest.writeList(userIds);
        dest.writeList(managerIds);
        dest.writeList(pendingIds);
        dest.writeInt(type);
        dest.writeParcelable(membership, 0);
        dest.writeLong(lastAction != null ? lastAction.getTime(): -1);
        dest.writeByte(requestRequired);
        dest.writeByte(encryption);
        dest.writeByte(protectedChannel);
        dest.writeString(writeable.getType());
        dest.writeString(inviteable.getType());
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
