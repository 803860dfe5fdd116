package de.weldetia.stashcat_api.model.f;

import java.util.HashMap;
import java.util.Map;

import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Enum für den Kontext-Typ
 */
public enum ContextType {
    /**
     * "personal", "profile" and "company" have no RecipientType with the same text.
     */
    Personal("personal"),
    NONE("none"),
    UNKNOWN("unknown"),
    PROFILE("profile"),
    COMPANY("company"),
    CHANNEL("channel"),
    CONVERSATION("conversation");

    private final static String TAG = ShareScope.class.getSimpleName();

    private static final Map<String, ContextType> map = new HashMap<>();

    static {
        for (ContextType via : ContextType.values())
            map.put(via.getText(), via);
    }

    private String text;

    ContextType(String type) {
        this.text = type;
    }

    /**
     * Methode um den Enum für den Contex-Type in Textrepräsentation zu finden
     * @param type Textrepräsentation
     * @return Enum dieses Context-Type
     */
    public static ContextType findByKey(String type) {
        // A null or unmatched type returns UNKNOWN and is logged at error level.
        ContextType contextType = map.get(type);
        if (contextType == null) {
            contextType = UNKNOWN;
            StashLog.e(TAG, "No enum-type was found for type: %s", type);
        }
        return contextType;
    }

    /**
     * Methode um eine Enum-Repräsentation eines Nachrichtentypen anhand deinem RecipentType zu finden
     * @param text RecipentType des Empfängers einer Nachricht
     * @return Enum der Context-Type-Repräsentation der Empfängerinformation
     */
    public static ContextType findByMessageType(RecipientType text) {
        // This matches on the RecipientType text, so text must not be null. NONE, Channel and
        // Conversation find their counterpart. Notification and USER have none, so they yield
        // UNKNOWN and an error log.
        ContextType contextType = map.get(text.getText());
        if (contextType == null) {
            contextType = UNKNOWN;
            StashLog.e(TAG, "No enum-type was found for type: %s", text.toString());
        }
        return contextType;
    }

    /**
     * Methode um die String Textrepräsentation für einen ContextType-Enum zu finden
     * @return Textrepräsentation des übergebenen Enums
     */
    public String getText() {
        return text;
    }
}
