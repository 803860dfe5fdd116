package de.weldetia.stashcat_api.model.f;

/**
 * Enum für den Status eines Ergebnisses
 */
public enum ResultStatus {

    OK("ok"),
    ERROR("error"),
    LOCKED("locked"),
    DELETED("deleted"),
    CREATED("created"),
    UNKNOWN("unknown");

    private String text;

    ResultStatus(String text) {
        this.text = text;
    }

    /**
     * Methode um den zugehörigen ResultStatus für den übergebenen String zu erhalten
     * @param text String Repräsentation des ResultStatus
     * @return Enum für den übergebenen String, sonst UNKNOWN
     */
    public static ResultStatus findByKey(String text) {
        // A linear scan is used instead of a map. A null or unmatched text returns UNKNOWN,
        // because equals(null) is false.
        for (ResultStatus e : values()) {
            if (e.getText().equals(text)) return e;
        }
        return UNKNOWN;
    }

    /**
     * Methode um den Text für den ResultStatus zu erhalten
     * @return String für diesen ResultStatus des Enum
     */
    public String getText() {
        return text;
    }
}
