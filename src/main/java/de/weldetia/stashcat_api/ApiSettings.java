package de.weldetia.stashcat_api;

import android.support.annotation.NonNull;

import c.ag;
import c.e_2;
import c.x;

import de.weldetia.stashcat_api.endpoints.ApiClient;

public class ApiSettings {

    private static x primaryClient;
    private static x pushClient;
    private static String apiHost = "api.messenger.example";
    private static String pushHost = "push.messenger.example";
    private static String pushToken = "";
    private static String sessionKey = "";
    private static String deviceId = "";
    private static String appVersion = "";

    @NonNull
    public static x getPrimaryClient()
    {
        if (primaryClient == null) {
            primaryClient = new x();
        }
        return primaryClient;
    }
    public static void setPrimaryClient(@NonNull x primaryClient)
    {
        a.a.b.b_2.a((e_2.a_2) primaryClient);
        a.a.b.b_2.a((ag.a_2) primaryClient);
        ApiSettings.primaryClient = primaryClient;
    }

    @NonNull
    public static x getPushClient() {
        if (pushClient == null) {
            pushClient = new x();
        }
        return pushClient;
    }
    public static void setPushClient(@NonNull x pushClient) {
        ApiSettings.pushClient = pushClient;
    }

    public static void setApiHost(String apiHost) {
        ApiSettings.apiHost = apiHost;
        ApiClient.getInstance(apiHost, pushHost);
    }

    public static String getApiHost() {
        return apiHost;
    }

    public static String getPushHost() {
        return pushHost;
    }

    public static void setPushHost(String pushHost) {
        ApiSettings.pushHost = pushHost;
        ApiClient.getInstance(apiHost, pushHost);
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String sessionKey) {
        ApiSettings.sessionKey = sessionKey;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        ApiSettings.deviceId = deviceId;
    }

    public static String getPushTokenValue() {
        return pushToken;
    }

    public static void setPushToken(String pushToken) {
        ApiSettings.pushToken = pushToken;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static boolean hasSessionKey()
    {
        return !sessionKey.isEmpty();
    }

    public static void configure(String apiHost, String pushHost, String pushToken, String sessionKey, String deviceId, String appVersion)
    {
        ApiSettings.apiHost = apiHost;
        ApiSettings.pushHost = pushHost;
        ApiSettings.pushToken = pushToken;
        ApiSettings.sessionKey = sessionKey;
        ApiSettings.deviceId = deviceId;
        ApiSettings.appVersion = appVersion;
        ApiClient.getInstance(apiHost, pushHost);
    }
}
