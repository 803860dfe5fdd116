package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Enum, der angibt, um welche Art von Systemnachricht es sich handelt
 */
public enum SystemMessageKind {
    UNKNOWN("unknown"),
    /**
     * The key "##LOCATION" is matched exactly, including its case and prefix.
     */
    LOCATION_CUSTOM("##LOCATION"),
    DELETED("deleted"),
    JOINED("joined"),
    LEFT("left"),
    ENCRYPTED("encrypted"),
    KEY_RESETTED("key_resetted"),
    NEW_SECRET_GENERATED("new_secret_generated"),
    MESSAGE("message");

    private final static String TAG = ShareScope.class.getSimpleName();

    private static final Map<String, SystemMessageKind> map = new HashMap<>();

    static {
        for (SystemMessageKind via : SystemMessageKind.values())
            map.put(via.getKindString(), via);
    }

    private String kind;

    SystemMessageKind(String kind) {
        this.kind = kind;
    }

    /**
     * Methode um die Art der Systemnachricht zu finden
     * @param kind Die Art der Systemnachricht
     * @return Enum für diese
     */
    public static SystemMessageKind findByKey(String kind) {
        // A null or unmatched kind returns UNKNOWN and is logged at error level. The text
        // "unknown" maps to UNKNOWN without a log entry.
        SystemMessageKind kindType = map.get(kind);
        if (kindType == null) {
            kindType = UNKNOWN;
            StashLog.e(TAG, "No enum-type was found for kind: %s", kind);
        }
        return kindType;
    }

    /**
     * Methode um den Nachrichten-Kind-String für einen Systemnachrichten Message Kind zu erhalten
     * @return Netzwerknachrichten Art für diesen Systemmessage Kind
     */
    public String getKindString() {
        return kind;
    }
}
