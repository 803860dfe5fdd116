/*
 * Maps invite status strings to constants through a lookup table built from each constant's type
 * text when the enum loads.
 */
package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

public enum InviteStatus {
    DECLINED("declined"),
    ACCEPTED("accepted"),
    OPEN("open");

    private static final Map<String, InviteStatus> map = new HashMap<>();

    static {
        for (InviteStatus via : InviteStatus.values())
            map.put(via.getType(), via);
    }

    private String type;

    InviteStatus(String type) {
        this.type = type;
    }

    /**
     * Lookup is case-sensitive and returns null for strings other than the three listed.
     */
    public static InviteStatus findByKey(String type) {
        return map.get(type);
    }

    public String getType() {
        return type;
    }

}
