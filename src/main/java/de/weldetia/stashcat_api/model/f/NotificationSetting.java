/*
 * Maps notification setting strings to constants through a static table and says whether each
 * setting counts as switched on.
 */
package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

public enum NotificationSetting {
    DEFAULT_OFF("default_off"),
    DEFAULT_ON("default_on"),
    REQUIRED("required"),
    OFF("off");

    private static final Map<String, NotificationSetting> map = new HashMap<>();

    static {
        for (NotificationSetting via : NotificationSetting.values())
            map.put(via.getTypeId(), via);
    }

    private String typeId;

    NotificationSetting(String text) {
        this.typeId = text;
    }

    /**
     * Unknown or differently cased text yields null, not a default.
     */
    public static NotificationSetting findByKey(String key) {
        return map.get(key);
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * DEFAULT_ON and REQUIRED give true, while DEFAULT_OFF and OFF give false.
     */
    public boolean isEnabled() {
        switch (this) {
            case DEFAULT_ON:
            case REQUIRED:
                return true;
            default:
                return false;
        }
    }
}
