/*
 * Builds an inbox notification from JSON: a type, then content parsed either as a user (for key
 * requests) or as an inbox message, plus creation and seen times. The seen time decides isSeen,
 * and notifications sort with seen ones first, then by time. hasChanged compares fields for
 * updates, while equals and hashCode use only the id and type.
 */
package de.weldetia.stashcat_api.model.inbox;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.f.MessageType;
import de.weldetia.stashcat_api.model.user.User;

import java.util.Date;

import org.json.JSONObject;

/**
 * Uses a raw Comparable, so compareTo takes Object and checks the type at runtime.
 */
public class Notification extends BaseEntity<Notification> implements Comparable {
    private MessageType type;
    @Nullable
    private InboxMessage content;
    @Nullable
    private User user;
    private Date time;
    private Date seen;

    public Notification() {
        super();
    }

    /**
     * Konstruktor für eine neue Benachrichtigung. Dabei werden alle Attribute aus dem eingegebenen JSONObject geparsed.
     *
     * @param json Alle Eigenschaften der Benachrichtigung.
     */
    public Notification(JSONObject json) {
        // The base constructor runs first; the id is then set again below from the same JSON.
        super(json);
        if (json != null) {

            id = json.optLong("id", -1);

            // An absent type is looked up as the empty string.
            type = MessageType.findByKey(json.optString("type", ""));

            JSONObject nobj = json.optJSONObject("content");
            // For key requests the content object is read as a User and content stays null; every
            // other type leaves user null.
            if (type == MessageType.KEY_REQUEST) {
                user = new User(nobj);
            } else {
                // A content value that is no object (false, null or missing) means there is no
                // message, so content stays null.
                content = nobj == null ? null : new InboxMessage(nobj);
            }

            // Seconds are scaled to milliseconds; a missing value gives null.
            long ts = json.optLong("time", -1);
            time = ts != -1 ? new Date(ts * 1000L) : null;

            // A missing seen value leaves seen null, so isSeen returns false.
            ts = json.optLong("seen", -1);
            seen = ts != -1 ? new Date(ts * 1000L) : null;

        }
    }

    /**
     * msg must be non-null. Returns true when the type, content, user, time or seen differ; Dates
     * count as equal when compareTo gives 0. Content is compared through InboxMessage.equals, so a
     * change only to its text or status does not count.
     */
    @Override
    public boolean hasChanged(Notification msg) {
        return type != msg.type ||
                (content != null ? !content.equals(msg.content) : msg.content != null) ||
                (user != null ? !user.equals(msg.user) : msg.user != null) ||
                (time != null ? msg.time == null || !(time.compareTo(msg.time) == 0) : msg.time != null) ||
                (seen != null ? msg.seen == null || !(seen.compareTo(msg.seen) == 0) : msg.seen != null);
    }

    public MessageType getType() {
        return type;
    }

    @Nullable
    public InboxMessage getContent() {
        return content;
    }

    /**
     * With the same seen state, the earlier time sorts first and a null time comes before any
     * date. Otherwise a seen notification returns -1, so it sorts ahead of an unseen one. o must
     * be non-null.
     */
    @Override
    public int compareTo(Object o) {
        // Stays 1 when o is not a Notification.
        int result = 1;
        if (Notification.class.isAssignableFrom(o.getClass())) {
            Notification n = (Notification) o;
            if(isSeen() == n.isSeen()) {
                Date date1 = getTime();
                Date date2 = n.getTime();
                if (date1 == null && date2 == null) {
                    result = 0;
                } else if (date1 == null) {
                    result = -1;
                } else {
                    result = date2 != null ? date1.compareTo(date2) : 1;
                }
            } else {
                result = (isSeen()) ? -1 : 1;
            }
        }
        return result;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Matches only on id and type, the same fields hashCode uses.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj != null && Notification.class.isAssignableFrom(obj.getClass())) {
            Notification n = (Notification) obj;
            ret = id == n.id && type == n.type;
        }
        return ret;
    }

    public boolean isSeen() {
        return seen != null;
    }

    /**
     * Needs a non-null type. For id 5 the result is 79*242 = 19118 plus the length of the type's
     * text, so notifications that are equal also get equal hashes.
     */
    @Override
    public int hashCode() {
        return 79 * (237 + (int) id ) + type.getType().length();
    }
}
