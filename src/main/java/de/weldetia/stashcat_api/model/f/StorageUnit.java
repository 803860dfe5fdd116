/*
 * Maps lowercase storage unit strings to the four unit constants through a table filled when the
 * enum loads.
 */
package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

public enum StorageUnit {
    KB("kb"),
    MB("mb"),
    GB("gb"),
    TB("tb");

    private static final Map<String, StorageUnit> map = new HashMap<>();

    static {
        for (StorageUnit via : StorageUnit.values())
            map.put(via.getText(), via);
    }

    private String text;

    StorageUnit(String text) {
        this.text = text;
    }

    /**
     * Keys are lowercase, so "KB" returns null while "kb" returns KB.
     */
    public static StorageUnit findByKey(String unit) {
        return map.get(unit);
    }

    public String getText() {
        return text;
    }
}
