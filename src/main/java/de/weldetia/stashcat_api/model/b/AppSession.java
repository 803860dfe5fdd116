/*
 * Holds one app session of a user, parsed from a JSON object. Missing keys fall back to defaults,
 * so the string fields end up empty rather than null. Three timestamps arrive as seconds and
 * become Date objects, with -1 marking an absent key. Only part of the state has getters, and
 * isActive returns the same flag as isConnected.
 */
package de.weldetia.stashcat_api.model.b;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

public class AppSession {

    private long id = 0;
    private String appName = "";
    private boolean connected = false;
    private String deviceId = "";
    private boolean encryption = false;
    private String ipAddress = "";
    private boolean callable;
    private long userId;
    @Nullable
    private Date lastLogin;
    @Nullable
    private Date lastRequest;
    @Nullable
    private Date lease;

    private String socket = "";
    private String socketId = "";
    private String serviceDeviceId = "";
    private String service = "";

    public AppSession(@NonNull JSONObject jsonObject) {
        id = jsonObject.optLong("id", 0);
        appName = jsonObject.optString("app_name", "");
        // "connected" is read as a number, and only exactly 1 counts as connected, so 0, 2 or a
        // missing key all give false.
        connected = jsonObject.optInt("connected", 0) == 1;
        deviceId = jsonObject.optString("device_id");

        encryption = jsonObject.optBoolean("encryption", false);
        ipAddress = jsonObject.optString("ip_address", "");
        userId = jsonObject.optLong("user_id", 0);

        callable = jsonObject.optBoolean("callable", false);

        long tmp = jsonObject.optLong("last_login", -1);
        // -1 marks a missing key and maps to null; any other value is seconds, so 60 becomes a
        // Date 60000 ms after the epoch.
        lastLogin = tmp != -1 ? new Date(tmp * 1000) : null;

        tmp = jsonObject.optLong("last_request", -1);
        lastRequest = tmp != -1 ? new Date(tmp * 1000) : null;

        tmp = jsonObject.optLong("lease", -1);
        lease = tmp != -1 ? new Date(tmp * 1000) : null;

        socket = jsonObject.optString("socket", "");
        socketId = jsonObject.optString("socket_id", "");
        serviceDeviceId = jsonObject.optString("service_device_id", "");
        service = jsonObject.optString("service", "");
    }

    public long getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Nullable
    public Date getLastLogin() {
        return lastLogin;
    }

    @Nullable
    public Date getLastRequest() {
        return lastRequest;
    }

    public boolean isActive() {
        return connected;
    }
}
