/*
 * Models a one-to-one or group conversation on top of BaseChat. It parses the creation time,
 * online flag and member ids from JSON, and builds a display name from the member users. It can
 * also be written to and read from an Android Parcel in one fixed order, and copied through a
 * private copy constructor. Equality and the hash depend only on the id. The member id list is
 * kept sorted after parsing, copying and parceling.
 */
package de.weldetia.stashcat_api.model.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation extends BaseChat implements Parcelable {

    @Nullable
    private Date created;

    public Conversation() {
        super();
    }

    /**
     * Starts false and is set from JSON or from a parcel; an empty member list forces it back to
     * false.
     */
    protected boolean online = false;

    /**
     * Konstruktor für eine neue Konversation. Dabei werden alle Attribute aus dem eingegebenen JSONObject geparsed.
     *
     * @param json Alle Eigenschaften der Konversation.
     */
    public Conversation(JSONObject json) {
        // The base class parses the shared fields first; this constructor then reads the
        // conversation-specific keys.
        super(json);
        if (json != null) {

            // Seconds are scaled to milliseconds; a missing value gives null.
            long created = json.optLong("created", -1);
            this.created = created != -1 ? new Date(created * 1000L) : null;

            type = json.optInt("unread_messages", 0);
            online = json.optBoolean("online");

            // chatName must be non-null here. The literal text "null" becomes an empty name.
            if (chatName.equals("null")) {
                chatName = "";
            }

            // A member object with more than one key is parsed as a full User. An object with a
            // single key is read as a bare id, and only positive ids are kept, so {"id":7} adds 7
            // and {"id":0} adds nothing.
            JSONArray arr = json.optJSONArray("members");

            userIds = new ArrayList<>();

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject userObj = arr.optJSONObject(i);
                    if (userObj != null) {
                        if (userObj.length() > 1) {
                            User memb = new User(userObj);
                            userIds.add(memb.getId());
                        } else {
                            long id = userObj.optLong("id", -1);
                            if (id > 0) {
                                userIds.add(id);
                            }
                        }
                    }
                }
                // Set to the current time whenever a members array is present, even an empty one.
                closedDate = new Date();
            }

            // With no member ids the conversation is marked offline and -1 is added, so userIds
            // holds at least one entry after parsing.
            if (userIds.isEmpty()) {
                setOnline(false);
                userIds.add(-1L);
            }

            // Ascending order, so a -1 entry comes first.
            Collections.sort(userIds);
        }


    }

    /**
     * Used by copy(). userIds goes into a new list, so changes to the copy's list do not affect
     * the original; the Date fields share the same objects. A null argument leaves every field at
     * its initial value.
     */
    private Conversation(Conversation con) {
        if (con != null) {
            this.id = con.id;
            this.created = con.getCreated();
            this.lastAction = con.lastAction;
            this.type = con.type;
            this.online = con.online;
            this.encryption = con.encryption;
            this.encryptionKey = con.encryptionKey;
            this.mutedUntil = con.mutedUntil;
            this.userIds = new ArrayList<>(con.userIds);
            Collections.sort(userIds);
            this.chatName = con.chatName;
        }
    }

    /**
     * Must read in exactly the order that writeToParcel writes. Dates here are in milliseconds,
     * with -1 meaning null. chatName and the encryption fields are not part of the parcel.
     */
    protected Conversation(Parcel in) {
        this.id = in.readLong();
        // Adds into the existing userIds list instead of creating a new one, so the list must
        // already exist.
        in.readList(userIds, getClass().getClassLoader());
        this.type = in.readInt();
        long created = in.readLong();
        this.created = created != -1 ? new Date(created) : null;
        created = in.readLong();
        this.lastAction = created != -1 ? new Date(created) : null;
        created = in.readLong();
        this.mutedUntil = created != -1 ? new Date(created) : null;
        this.online = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeList(userIds);
        dest.writeInt(type);
        dest.writeLong(created != null ? created.getTime() : -1);
        dest.writeLong(lastAction != null ? lastAction.getTime() : -1);
        dest.writeLong(mutedUntil != null ? mutedUntil.getTime() : -1);
        // Parcel has no boolean writer used here, so the flag is stored as 1 or 0.
        dest.writeByte((byte) (online ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild Conversations and arrays of them from a Parcel.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * Sorts the caller's list in place. With several users it joins their first names with ", "
     * and stops after index 5, so at most six names are used; users A, B and C give "A, B, C". A
     * single user gives first and last name separated by a space, and an empty list gives "".
     */
    private String buildName(ArrayList<User> users) {
        StringBuilder builder = new StringBuilder("");
        if (users.size() > 1) {
            Collections.sort(users);
            for (int i = 0; i < users.size(); i++) {
                User u = users.get(i);
                if (u != null) {
                    builder.append(u.getFirstName());
                    if (i < users.size() - 1) {
                        builder.append(", ");
                    }
                }
                if (i == 5) {
                    break;
                }

            }
        } else if (users.size() == 1) {
            builder.append(users.get(0).getFirstName());
            builder.append(" ");
            builder.append(users.get(0).getLastName());
        }


        return builder.toString();
    }

    /**
     * Rebuilds chatName from the new users after the base class stores them.
     */
    @Override
    public void setUsers(ArrayList<User> users) {
        super.setUsers(users);
        updateName(users);
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void mergeFrom(BaseChat newChat) {
        super.mergeFrom(newChat);
    }

    public void updateName(ArrayList<User> users) {
        chatName = buildName(users);
    }

    /**
     * Matches on id alone, which keeps it consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null && Conversation.class.isAssignableFrom(obj.getClass())) {
            Conversation con = (Conversation) obj;
            ret = this.id == con.id;
        }
        return ret;
    }

    public void setCreated(@Nullable Date created) {
        this.created = created;
    }

    /**
     * For id 10 this gives 151; equal ids always give equal hashes.
     */
    @Override
    public int hashCode() {
        return (int) id + 141;
    }

    @Override
    public RecipientType getChatInfo() {
        return RecipientType.Conversation;
    }

    @Override
    public BaseChat copy() {
        return new Conversation(this);
    }

    @Nullable
    public Date getCreated() {
        return created;
    }
}
