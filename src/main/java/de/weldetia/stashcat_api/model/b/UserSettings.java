/*
 * Reads a user's settings flags and e-mail from a JSON object. Missing keys give false or an empty
 * string, and getters expose three of the flags.
 */
package de.weldetia.stashcat_api.model.b;

import org.json.JSONObject;

public class UserSettings {
    private String email;
    private boolean newsletter;
    private boolean notifications;
    private boolean readStatus;
    private boolean onlineStatus;

    public UserSettings(JSONObject jsonObject) {
        email = jsonObject.optString("email");
        // These are read as JSON booleans, so a numeric 1 sent for a flag yields false.
        newsletter = jsonObject.optBoolean("newsletter");
        notifications = jsonObject.optBoolean("notifications");
        readStatus = jsonObject.optBoolean("read_status");
        onlineStatus = jsonObject.optBoolean("online_status");
    }

    public boolean isNotifications() {
        return notifications;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public boolean isReadStatus() {
        return readStatus;
    }
}
