/*
 * Maps content type strings to constants through a table filled once when the enum loads; NONE
 * holds the empty string.
 */
package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

public enum ContentType {

    NONE(""),
    LOCATION("location"),
    AUDIO("audio"),
    VIDEO("video"),
    TEXT("text");

    private static final Map<String, ContentType> map = new HashMap<>();

    static {
        for (ContentType via : ContentType.values())
            map.put(via.getText(), via);
    }

    private String text;

    ContentType(String text) {
        this.text = text;
    }

    /**
     * Returns null for any text not listed, since there is no default.
     */
    public static ContentType findByKey(String key) {
        return map.get(key);
    }

    public String getText() {
        return text;
    }
}
