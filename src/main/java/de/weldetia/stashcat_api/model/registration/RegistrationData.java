/*
 * Takes the push token, device id and session key from ApiSettings when the object is created, and
 * turns them into a JSON object for registration.
 */
package de.weldetia.stashcat_api.model.registration;

import de.weldetia.stashcat_api.ApiSettings;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationData {
    /**
     * Read once per instance, so later changes in ApiSettings need a new RegistrationData.
     */
    private final String hiddenId = ApiSettings.getPushTokenValue();
    private final String deviceId = ApiSettings.getDeviceId();
    private final String clientKey = ApiSettings.getSessionKey();

    public RegistrationData() {
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("hidden_id", hiddenId);
            obj.put("device_id", deviceId);
            obj.put("client_key", clientKey);
        } catch (JSONException e) {
            StashLog.error("RegistData", "toJson()", e);
        }

        return obj;
    }
}
