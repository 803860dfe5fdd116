/*
 * Holds the server address, the API and push hosts, the device id and the session ids in the
 * "settings_login" file, and forwards them to ApiSettings. The constructor loads the stored
 * values, creates a device id on first run, and rebuilds the hosts from the server URL when both
 * are stored empty. It ends by passing the full set to ApiSettings.configure. Several setters also
 * pass their single value on to ApiSettings. setServerUrl rewrites both advanced hosts, so custom
 * hosts must be set after it.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat_api.ApiSettings;

import java.util.UUID;

public class LoginSettings extends SettingsStore {

    private String serverUrl = "messenger.example";
    private String advancedApiUrl = "api.messenger.example";
    private String advancedPushUrl = "push.messenger.example";
    private boolean advancedUrlSettings;
    private long certstoreVersion;
    private String pushId;
    private String socketId;
    private String connectionId;
    private String deviceId;

    LoginSettings(Context context) {
        super(context, "settings_login");
        // This stored fallback keeps the "api." prefix, unlike the field's initial value. The
        // stripping below removes the prefix only when both advanced hosts are stored empty.
        serverUrl = preferences.getString("setting_login_server_url", "api.messenger.example");

        deviceId = preferences.getString("setting_login_device_id", "");

        // An empty id means first start: a new id is generated, committed and handed to
        // ApiSettings before the other fields are read.
        if (deviceId.isEmpty()) {
            setDeviceId(generateDeviceId());
        }

        certstoreVersion = preferences.getLong("setting_login_certstore_version", 0);

        pushId = preferences.getString("setting_login_push_id", "");
        socketId = preferences.getString("setting_login_socket_id", "");
        connectionId = preferences.getString("setting_login_connection_id", "");
        advancedUrlSettings = preferences.getBoolean("setting_is_using_advanced_url_settings", false);
        advancedApiUrl = preferences.getString("setting_advanced_api_url", "api.messenger.example");
        advancedPushUrl = preferences.getString("setting_advanced_push_url", "push.messenger.example");

        // Since both host fallbacks are non-empty, this branch runs only when empty strings were
        // written for both. Example: "api.host.example" becomes "host.example", and setServerUrl
        // then writes "api.host.example" and "push.host.example" as the hosts.
        if (advancedApiUrl.isEmpty() && advancedPushUrl.isEmpty()) {
            // strip a leading api. prefix from the stored server url
            if (serverUrl.startsWith("api.")) {
                serverUrl = serverUrl.split("api.")[1];
            }
            if (serverUrl.startsWith("https://api.")) {
                serverUrl = serverUrl.split("https://api.")[1];
            }

            setServerUrl(serverUrl);
        }

        // Runs last so that ApiSettings receives every loaded field, including the ids read after
        // the device id was set.
        pushServerConfig();
    }

    /**
     * Resets the login settings
     *
     * @param resetAll full reset of all settings
     */
    public void reset(boolean resetAll) {
        // Only a full reset forgets the server, device id and advanced hosts. Both kinds clear the
        // push, socket and connection ids, which makes isLoggedIn return false.
        if (resetAll) {
            setServerUrl("messenger.example");
            setDeviceId(generateDeviceId());
            setAdvancedUrlSettings(false);
            setAdvancedApiUrl("api.messenger.example");
            setAdvancedPushUrl("push.messenger.example");
        }

        setSocketId("");
        setPushId("");
        setConnectionId("");
    }

    public void clearSocketAndConnection() {
        setSocketId("");
        setConnectionId("");
    }

    public long getTrustedCertsVersion() {
        return certstoreVersion;
    }

    public void setTrustedCertsVersion(long certstoreVersion) {
        saveLong("setting_login_certstore_version", certstoreVersion);
        this.certstoreVersion = certstoreVersion;
    }

    void setSocketAndConnection(String socketId, String connectionId) {
        setSocketId(socketId);
        setConnectionId(connectionId);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        saveString("setting_login_server_url", serverUrl);
        this.serverUrl = serverUrl;

        // Both hosts are derived from the server URL: "host.example" gives "api.host.example" and
        // "push.host.example", overwriting any advanced hosts already stored.
        setAdvancedApiUrl("api." + serverUrl);
        setAdvancedPushUrl("push." + serverUrl);

        // The two setters above already passed the hosts on one at a time; this call sends the
        // complete configuration again.
        pushServerConfig();
    }

    public String getDeviceId() {
        return deviceId;
    }

    private void setDeviceId(String deviceId) {
        saveString("setting_login_device_id", deviceId);
        this.deviceId = deviceId;

        ApiSettings.setDeviceId(deviceId);
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        saveString("setting_login_push_id", pushId);
        this.pushId = pushId;
    }

    public String getSocketId() {
        return socketId;
    }

    public void setSocketId(String socketId) {
        saveString("setting_login_socket_id", socketId);
        this.socketId = socketId;

        // ApiSettings receives the socket id as its push token.
        ApiSettings.setPushToken(socketId);
    }

    public String getConnectionId() {
        return connectionId;
    }

    private void setConnectionId(String connectionId) {
        saveString("setting_login_connection_id", connectionId);
        this.connectionId = connectionId;

        // The connection id becomes the session key, and isLoggedIn checks this same value.
        ApiSettings.setSessionKey(connectionId);
    }

    public boolean getAdvancedUrlSettings() {
        return advancedUrlSettings;
    }

    public void setAdvancedUrlSettings(boolean advancedUrlSettings) {
        editor.putBoolean("setting_is_using_advanced_url_settings", advancedUrlSettings);
        editor.apply();
        this.advancedUrlSettings = advancedUrlSettings;
    }

    public String getAdvancedApiUrl() {
        return advancedApiUrl;
    }

    public void setAdvancedApiUrl(String apiUrl) {
        editor.putString("setting_advanced_api_url", apiUrl);
        editor.apply();
        this.advancedApiUrl = apiUrl;

        ApiSettings.setApiHost(advancedApiUrl);
    }

    public String getAdvancedPushUrl() {
        return advancedPushUrl;
    }

    public void setAdvancedPushUrl(String pushUrl) {
        editor.putString("setting_advanced_push_url", pushUrl);
        editor.apply();
        this.advancedPushUrl = pushUrl;

        ApiSettings.setPushHost(advancedPushUrl);
    }

    /**
     * Language of the device, reported with the settings.
     */
    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty connection id; reset and clearSocketAndConnection both empty
        // it.
        return !connectionId.isEmpty();
    }

    private void pushServerConfig() {
        ApiSettings.configure(
                advancedApiUrl,
                advancedPushUrl,
                socketId,
                connectionId,
                deviceId,
                ReportUtils.buildSystemInfo(App.getAppContext())
        );
    }

    private String generateDeviceId() {
        // A random UUID with its hyphens removed, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
