/*
 * Visibility levels keyed by lowercase text. findByKey resolves a text through a map that is
 * filled when the enum class loads.
 */
package de.weldetia.stashcat_api.model.visibility;

import java.util.HashMap;
import java.util.Map;

public enum Visibility {
    PRIVATE("private"),
    PUBLIC("public"),
    ALL("all");

    private String text;
    Visibility(String text) {
        this.text = text;
    }

    private static final Map<String, Visibility> map;
    static {
        map = new HashMap<>();
        for (Visibility v : Visibility.values()) {
            map.put(v.getText(), v);
        }
    }

    /**
     * Exact match only: "public" gives PUBLIC, while "PUBLIC" or an unknown key gives null.
     */
    public static Visibility findByKey(String key) {
        return map.get(key);
    }

    public String getText() {
        return text;
    }
}
