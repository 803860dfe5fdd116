package de.weldetia.stashcat_api.model.a;

import de.weldetia.stashcat_api.model.d.ContentInfo;

import org.json.JSONObject;

/** Modelliert einen unbekannten Fehler des APIs */
public class UnknownApiError extends ContentInfo {

    /**
     * Erstelle einen ApiFehler
     */
    public UnknownApiError(String responsePathType, JSONObject error) {
        // The raw error JSON is kept as text, and the code is always UNKNOWN_ERROR (25565).
        super("Unkown error", "An unknown error occured", responsePathType, error.toString(), ApiErrorCode.UNKNOWN_ERROR.getValue());
    }

}
