/*
 * Represents a user group parsed from server JSON, keeping member ids rather than member objects,
 * plus a count and a tri-state manage flag. mergeFrom fills fields this instance lacks from
 * another copy. isDifferent, reached through hasChanged, decides whether a fresh copy differs from
 * a stored one. equals and hashCode rest on the id alone, while compareTo uses the name when both
 * ids are non-negative.
 */
package de.weldetia.stashcat_api.model.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.base.BaseEntity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends BaseEntity<Group> implements Comparable {

    private long id;

    private String name = "";

    private String description = "";

    /**
     * -1 marks an unknown count, which both the JSON constructor and mergeFrom test for.
     */
    private int count = -1;

    // 1 = true, 0 = false, -1 = unknown
    private byte mayManage = -1;

    @NonNull
    private ArrayList<Long> memberIds = new ArrayList<>();

    @Nullable
    private Date date;


    public Group(@NonNull final JSONObject jsonObject) {
        super(jsonObject);
        // optInt reads the id as an int before it is widened to long, and a missing id becomes -1.
        id = jsonObject.optInt("id", -1);
        name = jsonObject.optString("name", "");
        description = jsonObject.optString("description", "");
        count = jsonObject.optInt("count", -1);
        try {
            // getBoolean throws when the key is missing or not a boolean, so either case lands on
            // -1 rather than false.
            mayManage = (byte) (jsonObject.getBoolean("may_manage") ? 1 : 0);
        } catch (JSONException j) {
            mayManage = -1;
        }
        final JSONArray array = jsonObject.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each member is parsed as a full User only to take its id, and ids are kept in
                // array order.
                final User user = new User(array.optJSONObject(i));
                memberIds.add(user.getId());
            }
        }
        // Falls back to the member list size when no count was sent: no "count" key and three
        // members gives 3. An explicit count is kept even if it disagrees with the list.
        if (count == -1 && memberIds.size() > 0) {
            count = memberIds.size();
        }
    }

    public Group() { }

    public Group(long id, String name, @NonNull ArrayList<Long> userIds) {
        this.id = id;
        this.name = name;
        this.memberIds = userIds;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Copies a field from other only where this one is empty or -1, so values already present are
     * never overwritten. The member list is taken by reference, so later changes to either group's
     * list show in both.
     */
    public void mergeFrom(Group other) {
        if (this.name == null || this.name.isEmpty()) {
            this.name = other.name;
        }
        if (this.description == null || this.description.isEmpty()) {
            this.description = other.description;
        }
        if (this.mayManage == -1) {
            this.mayManage = other.mayManage;
        }
        if (this.memberIds.isEmpty()) {
            this.memberIds = other.memberIds;
        }
        if (this.count == -1) {
            this.count = other.count;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemberIds(@NonNull ArrayList<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    @Override
    public boolean hasChanged(Group o) {
        return isDifferent(o);
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Member lists are compared with ArrayList.equals, so the same ids in a different order count
     * as a change.
     */
    public boolean isDifferent(Group other) {
        if (this.mayManage != other.mayManage
                || !this.name.equals(other.name)
                || !this.description.equals(other.description)
                || !this.memberIds.equals(other.memberIds)
                || this.count != other.count) {
            return true;
        }
        if (other.memberIds.size() > 0) {
            if (this.memberIds.size() != other.memberIds.size()) {
                return true;
            }
            final ArrayList<Long> arrayCopy = new ArrayList<>(this.memberIds);
            arrayCopy.retainAll(other.memberIds);
            return arrayCopy.size() != other.memberIds.size();
        }
        return false;
    }

    public int compareWith(@NonNull final Group o) {
        // Any negative id, such as the -1 default, switches to plain id order, so ids -1 and 5
        // give -1. Otherwise groups sort by name, ignoring case.
        if (this.id < 0 || o.getId() < 0) {
            return this.id < o.id ? -1 : this.id > o.id ? 1 : 0;
        }
        return this.name.compareToIgnoreCase(o.getName());
    }

    @Override
    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // A non-Group argument makes the cast throw ClassCastException.
        return compareWith(( Group ) o);
    }

    @NonNull
    public ArrayList<Long> getMemberIds() {
        return memberIds;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (Group.class.isAssignableFrom(o.getClass())) {
            final Group other = ( Group ) o;
            return this.id == other.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return  ((int) id + 305);
    }
}
