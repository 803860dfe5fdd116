/*
 * Builds a message event from JSON with a nested message, an optional receiver user and a
 * recipient type, each of which may be null.
 */
package de.weldetia.stashcat_api.model.registration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.User;

import org.json.JSONObject;

public class MessageEvent {
    private Message message;
    private RecipientType type;
    @Nullable
    private User receiver;

    public MessageEvent(@NonNull JSONObject json) {
        JSONObject obj = json.optJSONObject("message");
        message = obj != null ? new Message(obj) : null;
        // Reads the key spelled "reciever"; if it is missing or not an object, the receiver is
        // null.
        obj = json.optJSONObject("reciever");
        receiver = obj != null ? new User(obj) : null;
        type = RecipientType.findByKey(json.optString("type"));
    }

    public Message getMessage() {
        return message;
    }

    public RecipientType getType() {
        return type;
    }
}
