package de.weldetia.stashcat_api.model.a;

/** Fehlercodes bezüglich des Apis. */
public enum ApiErrorCode {
    /** Beliebiger, nicht spezifizierter Fehler. */
    ERROR(0),
    /** Ein allgemeiner Verbindungsfehler. */
    CONNECTION_ERROR(1),
    /** Ein allgemeiner DateieFehler. */
    IO_ERROR(2),
    /** Ein JSON Objekt konnte nicht geparsed werden. */
    JSON_ERROR(3),
    /** Zeitüberschreitung. */
    TIMEOUT(4),

    MULTIPART_ERROR(5),

    /** Die Aktion wurde abgebrochen. */
    ACTION_CANCELED(255),
    /** Ein genereller Fehler, der nicht weitere spezifiziert ist. */
    INTERNAL_ERROR(25562),
    INVALID_SIGNATURE_ERROR(25563),
    LOGIN_NEEDED_ERROR(25564),
    UNKNOWN_ERROR(25565),
    ;

    /**
     * Numeric code exchanged with the API. fromInteger relies on these values being distinct,
     * since the first matching constant wins.
     */
    int errorCode;

    ApiErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Interpretiere die übergebene Errornummer und versuche sie in ein typisiertes Konstrukt umzuwandeln. Sollte dies nicht klappen wird ein "Unbekannter" Fehler zurückgegeben.
     *
     * @param number Fehlernummer.
     * @return Typisierte Fehlernummer.
     */
    static public ApiErrorCode fromInteger(int number) {
        // This is a linear search over all constants, in declaration order.
        for (ApiErrorCode errorCode : ApiErrorCode.values()) {
            if (errorCode.getValue() == number) return errorCode;
        }

        // Any number without a matching constant, including negative ones, maps to UNKNOWN_ERROR
        // and never to null.
        return UNKNOWN_ERROR;
    }

    public int getValue() {
        return this.errorCode;
    }
}
