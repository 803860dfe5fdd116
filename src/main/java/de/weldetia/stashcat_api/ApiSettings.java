/*
 * Holds the process-wide static configuration for the API layer: two OkHttp clients (primary and
 * push), host names, session and device identifiers, push token, app version and a PEM public key.
 * Each client is created lazily on its first get. Replacing the primary client also makes it
 * socket.io's default HTTP and WebSocket factory. Changing the API or push host, singly or through
 * configure, passes the current host pair to ApiClient.getInstance.
 */
package de.weldetia.stashcat_api;

import android.support.annotation.NonNull;

import io.socket.client.IO;
import okhttp3.OkHttpClient;

import de.weldetia.stashcat_api.endpoints.ApiClient;

public class ApiSettings {

    private static OkHttpClient primaryClient;
    private static OkHttpClient pushClient;
    private static String apiHost = "api.messenger.example";
    private static String pushHost = "push.messenger.example";
    /**
     * These string fields default to empty rather than null; hasSessionKey calls isEmpty on
     * sessionKey, so storing null there makes it throw.
     */
    private static String pushToken = "";
    private static String sessionKey = "";
    private static String deviceId = "";
    private static String appVersion = "";
    /**
     * PEM of the RSA public key every signed response is verified with. The embedded key is the
     * default; a stand-in server that signs with its own key pair is named here.
     */
    private static String serverKey = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAswXvXvuoUR7EgoVTFjqf\nuFKXGqSEVuyQhQueWC8DQubhFzKOlWr+dcVcb6ik8Tpcu33sJVHztvkRY7glck/z\nVe0udEAEfoX7Hbspu7UW1LAYcrvBwx4iLiqY9FK1bFrOsVqHNspHBF9uzVD8XKmj\nlk8dJQPgWJUjKsvaTuZJ7GVa09Az8/RBl44rp8BV6n5uFclO4FTTm/Gfqc/zeoO/\nJTBcQfwtEWGkj5DQ2C4qK6+Nfa5eaAsJ3W/czmr66jvEfd9r2axxd/amLGIUdJ4L\nU/0ZjB0DydyEOlNuiupj/eLsbw/5nn8iR/AI+p7LnJce0BpV62nLCSoaXcbWs69k\nGwIDAQAB\n-----END PUBLIC KEY-----";

    @NonNull
    public static OkHttpClient getPrimaryClient()
    {
        // A plain default client is built only if none was set; it is not handed to socket.io
        // until setPrimaryClient is called.
        if (primaryClient == null) {
            primaryClient = new OkHttpClient();
        }
        return primaryClient;
    }
    public static void setPrimaryClient(@NonNull OkHttpClient primaryClient)
    {
        // Socket.io connections created after these two calls use the new client for polling and
        // WebSocket transport, so both HTTP paths share its pinning and settings.
        IO.setDefaultOkHttpCallFactory(primaryClient);
        IO.setDefaultOkHttpWebSocketFactory(primaryClient);
        ApiSettings.primaryClient = primaryClient;
    }

    @NonNull
    public static OkHttpClient getPushClient() {
        if (pushClient == null) {
            pushClient = new OkHttpClient();
        }
        return pushClient;
    }
    public static void setPushClient(@NonNull OkHttpClient pushClient) {
        ApiSettings.pushClient = pushClient;
    }

    public static void setApiHost(String apiHost) {
        ApiSettings.apiHost = apiHost;
        // The current push host is passed along with the new API host, and the returned instance
        // is discarded.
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
        // The same call as in setApiHost, now with the stored API host and the new push host.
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

    public static String getServerKey() {
        return serverKey;
    }

    public static void setServerKey(String serverKey) {
        ApiSettings.serverKey = serverKey;
    }

    /** Host that serves the trusted domains' certificates (AuthApi.fetchTrustedDomains). */
    private static String trustedDomainsHost = "api.messenger-service.example";

    public static String getTrustedDomainsHost() {
        return trustedDomainsHost;
    }

    public static void setTrustedDomainsHost(String trustedDomainsHost) {
        ApiSettings.trustedDomainsHost = trustedDomainsHost;
    }

    /** Host of the billing service (PaymentApi); a stand-in billing host is named here. */
    private static String billingHost = "billing.example";

    public static String getBillingHost() {
        return billingHost;
    }

    public static void setBillingHost(String billingHost) {
        ApiSettings.billingHost = billingHost;
    }

    /**
     * An empty string counts as no session, for example right after the defaults or after
     * configure with "".
     */
    public static boolean hasSessionKey()
    {
        return !sessionKey.isEmpty();
    }

    /**
     * Sets all six values before calling ApiClient.getInstance once; the clients, server key and
     * other hosts are left as they are.
     */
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
