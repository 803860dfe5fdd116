package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Enum für die Bereiche, in denen Inhalte geteilt werden können
 */
public enum ShareScope {
    /**
     * bereich in dem Inhalt allen gehört
     */
    ALL("all"),
    /**
     * bereich in dem nur ausgewählte Personen oberGruppen Zugriff auf den Inhalt haben
     */
    SELECTED("selected"),
    /**
     * bereich bei dem Das Recht bei den Managern des Objekts liegt
     */
    MANAGER("manager"),
    /**
     * bereich bei dem der zugriff unbekannt ist (wird verwendet, wenn kein passender Typ gefunden wurde)
     */
    UNKNOWN("unknown");

    private final static String TAG = ShareScope.class.getSimpleName();

    /**
     * Keys are the type strings, filled once in the static block, so every constant needs a
     * distinct type.
     */
    private static final Map<String, ShareScope> map = new HashMap<>();

    static {
        for (ShareScope via : ShareScope.values())
            map.put(via.getType(), via);
    }

    private String type;

    ShareScope(String type) {
        this.type = type;
    }

    /**
     * Methode um den Enum zum übergebenen Typ zu finden
     * @param type Textrepräsentation des Bereichs
     * @return Enum für den entsprechenden Bereich, sonst UNKNOWN
     */
    public static ShareScope findByKey(String type) {
        // A null or unmatched type falls back to UNKNOWN and logs a warning. The text "unknown"
        // maps to UNKNOWN without a warning.
        ShareScope fileType = map.get(type);
        if (fileType == null) {
            fileType = UNKNOWN;
            StashLog.w(TAG, "No enum-type was found for type: %s", type);
        }
        return fileType;
    }

    /**
     * Methode um den Text für den Enum zu finden
     * @return Textrepräsentation des Enum Wertes
     */
    public String getType() {
        return type;
    }
}
