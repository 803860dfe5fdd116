/*
 * Builds an inbox message from a JSON object, including its channel, conversation, sender and
 * recipient as nested models. Timestamps are given in seconds and are turned into Dates. Missing
 * or JSON-null values become -1, null or an empty string. Equality uses the id and the related
 * objects, not the text, time or status.
 */
package de.weldetia.stashcat_api.model.inbox;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.f.InviteStatus;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;

import java.util.Date;

import org.json.JSONObject;

public class InboxMessage {

    private long id;
    private Channel channel;
    private Conversation conversation;
    private User user;

    @Nullable
    private User sender;
    @Nullable
    private User recipient;

    @Nullable
    private Date sentAt;
    private String text;
    @Nullable
    private InviteStatus status;

    /**
     * The id stays 0 here; the optional fields stay null and the text is empty.
     */
    public InboxMessage() {
        this.channel = null;
        this.conversation = null;
        this.user = null;
        this.text = "";
    }

    public InboxMessage(@NonNull JSONObject json) {
        this.channel = null;
        this.conversation = null;
        this.user = null;
        this.text = "";

        // Stays -1 when the key is absent.
        id = json.optLong("id", -1);
        // A key that is present but holds no object passes null to the Channel constructor,
        // because optJSONObject returns null for it.
        if (json.has("channel")) {
            channel = new Channel(json.optJSONObject("channel"));
        }

        if (json.has("conversation")) {
            conversation = new Conversation(json.optJSONObject("conversation"));
        }


        JSONObject senderObject = json.optJSONObject("sender");
        sender = senderObject != null ? new User(senderObject) : null;

        // Reads the key spelled "reciepient"; a payload that only has "recipient" leaves recipient
        // null.
        JSONObject reciepientObject = json.optJSONObject("reciepient");
        recipient = reciepientObject != null ? new User(reciepientObject) : null;

        // Seconds are scaled to milliseconds for Date, so 1500000000 becomes 1500000000000 ms. A
        // missing value, or a literal -1, gives null.
        long time = json.optLong("time", -1);
        sentAt = time != -1 ? new Date(time * 1000L) : null;

        // A JSON null comes back from optString as the text "null". The check below clears it, and
        // also clears any real text that reads "null" in any letter case.
        text = json.optString("text", "");
        if (text.equalsIgnoreCase("null")) {
            text = "";
        }
        // Null when the key is absent; otherwise the result is whatever InviteStatus.findByKey
        // returns for that string.
        status = json.has("status") ? InviteStatus.findByKey(json.optString("status")) : null;

    }

    public long getId() {
        return id;
    }

    public void setStatus(@Nullable InviteStatus status) {
        this.status = status;
    }

    public Channel getChannel() {
        return channel;
    }

    @Nullable
    public User getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    @Nullable
    public InviteStatus getStatus() {
        return status;
    }

    /**
     * Two messages are equal when their ids match and channel, conversation, user, sender and
     * recipient each match or are both null. Text, sentAt and status are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        // isAssignableFrom lets an instance of a subclass compare equal to this class.
        if (obj != null && InboxMessage.class.isAssignableFrom(obj.getClass())) {
            InboxMessage msg = (InboxMessage) obj;
            equals = id == msg.id;

            equals &= channel != null ? channel.equals(msg.channel) : msg.channel == null;
            equals &= conversation != null ? conversation.equals(msg.conversation) : msg.conversation == null;
            equals &= user != null ? user.equals(msg.user) : msg.user == null;
            equals &= sender != null ? sender.equals(msg.sender) : msg.sender == null;
            equals &= recipient != null ? recipient.equals(msg.recipient) : msg.recipient == null;
        }
        return equals;
    }
}
