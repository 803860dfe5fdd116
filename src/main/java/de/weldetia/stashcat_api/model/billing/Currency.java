/*
 * Lists billing currencies and finds a constant by its text code, using a map that is filled once
 * when the enum class loads.
 */
package de.weldetia.stashcat_api.model.billing;

import java.util.HashMap;
import java.util.Map;

public enum Currency {
    EUR("EUR");

    private String text;

    private static final Map<String, Currency> map;
    static {
        map = new HashMap<>();
        for (Currency c : Currency.values()) {
            map.put(c.text, c);
        }
    }

    Currency(String text) {
        this.text = text;
    }

    /**
     * Returns null for any key the map lacks, including null.
     */
    public static Currency findByKey(String key) {
        return map.get(key);
    }

    public String getText() {
        return text;
    }
}
