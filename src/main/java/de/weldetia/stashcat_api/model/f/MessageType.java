package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

import de.heinkingmedia.stashcat.stashlog.StashLog;

public enum MessageType {
    INVITE("invite"),
    MESSAGE("message"),
    CHANNEL("channel"),
    SYSTEM("system"),
    MARKER_OPEN("marker_open"),
    MARKER_HISTORY("marker_history"),
    MARKER_CLEAR("marker_clear"),
    KEY_REQUEST("key_request"),
    /**
     * Its text is "", so findByKey("") returns UNKNOWN without logging a warning.
     */
    UNKNOWN("");

    private final static String TAG = MessageType.class.getSimpleName();
    private static final Map<String, MessageType> map = new HashMap<>();

    static {
        for (MessageType via : MessageType.values())
            map.put(via.getType(), via);
    }

    private String type;

    MessageType(String type) {
        this.type = type;
    }

    /**
     * Methode um in MessageType für den übergebenen String zu finden
     * @param type String der den MessageType identifiziert
     * @return Enum für den übergebenen MessageType
     */
    public static MessageType findByKey(String type) {
        // A null or unmatched type returns UNKNOWN and logs a warning.
        MessageType fileType = map.get(type);
        if (fileType == null) {
            fileType = UNKNOWN;
            StashLog.w(TAG, "No enum-type was found for type: %s", type);
        }
        return fileType;
    }

    /**
     * Methode um den Text für einen Enum des MessageType zu erhalten
     * @return String der für diesen MessageType Enum steht
     */
    public String getType() {
        return type;
    }
}
