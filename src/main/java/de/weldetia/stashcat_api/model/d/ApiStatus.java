package de.weldetia.stashcat_api.model.d;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "status" object of every response: value "OK", "FAILED" or "ERROR", an error code and a
 * message. Missing code and message are empty, never null.
 */
public class ApiStatus
{
    private final String state;
    private final String code;
    private final String message;

    public ApiStatus(JSONObject status) throws JSONException
    {
        state = status.getString("value");
        code = status.optString("code", "");
        message = status.optString("message", "");
    }

    public String getState()
    {
        return state;
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}
