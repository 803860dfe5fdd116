/*
 * Lists billing time units whose text equals the constant name, and finds a constant by text
 * through a map filled when the enum loads.
 */
package de.weldetia.stashcat_api.model.billing;

import java.util.HashMap;
import java.util.Map;

public enum TimeUnit2 {
    WEEK("WEEK"),
    MONTH("MONTH"),
    YEAR("YEAR");

    private String text;

    private static final Map<String, TimeUnit2> unitMap;
    static {
        unitMap = new HashMap<>();
        for (TimeUnit2 t : TimeUnit2.values()) {
            unitMap.put(t.getText(), t);
        }
    }

    TimeUnit2(String text) {
        this.text = text;
    }

    /**
     * Case-sensitive: "MONTH" gives MONTH, while "month" or an unknown key gives null.
     */
    public static TimeUnit2 findByKey(String key) {
        return unitMap.get(key);
    }

    public String getText() {
        return text;
    }
}
