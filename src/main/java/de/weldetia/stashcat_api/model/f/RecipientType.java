/*
 * Maps recipient type strings to constants through a table built from each constant's text when
 * the enum loads.
 */
package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

public enum RecipientType {
    NONE("none"),
    Channel("channel"),
    Conversation("conversation"),
    Notification("notification"),
    USER("user");

    private static final Map<String, RecipientType> map = new HashMap<>();

    static {
        for (RecipientType via : RecipientType.values())
            map.put(via.getText(), via);
    }

    private String text;

    RecipientType(String text) {
        this.text = text;
    }

    /**
     * Returns null for unlisted text.
     */
    public static RecipientType findByKey(String key) {
        return map.get(key);
    }

    /**
     * ContextType.findByMessageType looks up this text, so "notification" and "user" end up as its
     * UNKNOWN.
     */
    public String getText() {
        return text;
    }
}
