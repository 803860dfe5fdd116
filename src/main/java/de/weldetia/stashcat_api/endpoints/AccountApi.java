/*
 * Wraps the account endpoints of the server. Each method appends a fixed path to the base URL,
 * pairs a parsing lambda with the caller's result listener in a CallbackPair, and hands both to
 * the shared ConnectionManager. The manager may attach the pair to an identical request that is
 * still pending. The lambda turns the JSON reply into a plain value or a model object for the
 * method's own listener interface. The profile image upload is the exception: it starts its own
 * SignedRequestTask2 with separate error and progress listeners.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.b.AppSession;
import de.weldetia.stashcat_api.model.b.UserSettings;
import de.weldetia.stashcat_api.network.SignedRequestTask2;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.request.user.BooleanStatusRequest;
import de.weldetia.stashcat_api.request.user.EmailRequest;
import de.weldetia.stashcat_api.request.user.PasswordChangeRequest;
import de.weldetia.stashcat_api.request.user.ProfileImageRequest;
import de.weldetia.stashcat_api.request.user.RemoveDeviceRequest;
import de.weldetia.stashcat_api.request.user.UserStatusRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold the shared connection manager and the base URL; ApiClient creates one and hands
 * it out through getAccountApi().
 */
public class AccountApi {

    private final ConnectionManager connectionManager;
    private final String baseUrl;
    
    public interface OnEmailChangedListener {
        void onResult(String newEmail);
    }

    public interface OnPasswordChangedListener {
        void onResult(boolean changed);
    }

    public interface OnToggleListener {
        void onResult(boolean toggled);
    }

    public interface OnProfileImageStoredListener {
        void onResult(boolean stored);
    }

    public interface OnProfileImageResetListener {
        void onResult(boolean reset);
    }

    public interface OnStatusChangedListener {
        void onResult(boolean changed);
    }

    public interface OnDeactivateListener {
        void onResult(boolean deactivated);
    }

    public interface OnDevicesListener {
        void onResult(ArrayList<AppSession> devices);
    }

    public interface OnSettingsListener {
        void onResult(UserSettings settings);
    }

    /**
     * Rejects a null or empty base URL with IllegalStateException before storing it, so every
     * endpoint URL built below has a host prefix; the connection manager is stored without a
     * check.
     */
    protected AccountApi(ConnectionManager connectionManager, String baseUrl) {
        this.connectionManager = connectionManager;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    public void changeEmail(EmailRequest data, final OnEmailChangedListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/change_email", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // optString yields an empty string when the reply has no "success" key, so in
                    // that case the listener receives "" rather than null.
                    String email = c.optString("success");
                    listener.onResult(email);
                },
                        resultListener));
    }

    public void changePassword(PasswordChangeRequest data, final OnPasswordChangedListener listener,
                               SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/change_password", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // optBoolean returns false when "success" is missing or is not a boolean-like
                    // value, so a malformed reply reads the same as a refused change; the toggle,
                    // status, reset and deactivate calls below parse their result the same way.
                    boolean success = c.optBoolean("success");
                    listener.onResult(success);
                },
                        resultListener));
    }

    public void toggleNotifications(BooleanStatusRequest data, final OnToggleListener listener,
                                    SignedRequestTask.ResultListener resultListener) {
        // The three toggle methods share BooleanStatusRequest and OnToggleListener and differ only
        // in the path; the listener gets the reply's "success" flag.
        connectionManager.execute(baseUrl + "/account/toggle_notifications", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean active = c.optBoolean("success");
                    listener.onResult(active);
                }, resultListener));
    }

    public void toggleOnlineStatus(BooleanStatusRequest data, final OnToggleListener listener,
                                   SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/toggle_online_status", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean active = c.optBoolean("success");
                    listener.onResult(active);
                }, resultListener));
    }

    public void toggleReadStatus(BooleanStatusRequest data, final OnToggleListener listener,
                                 SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/toggle_read_status", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean active = c.optBoolean("success");
                    listener.onResult(active);
                }, resultListener));
    }

    public void storeProfileImage(ProfileImageRequest data, final OnProfileImageStoredListener listener,
                                  SignedRequestTask2.ErrorListener errorListener,
                                  SignedRequestTask2.ProgressListener progressListener) {
        // This call bypasses ConnectionManager: each call creates a fresh SignedRequestTask2, so
        // identical uploads are not merged and ConnectionManager.cancelAll does not reach them;
        // errors go to errorListener and progress to progressListener.
        new SignedRequestTask2(baseUrl + "/account/store_profile_image_from_mobile", c -> {
            boolean stored = c.optBoolean("success");
            listener.onResult(stored);
        }, errorListener, progressListener).execute(data);
    }

    public void resetProfileImage(BaseRequest data, final OnProfileImageResetListener listener,
                                  SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/reset_profile_image", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean reset = c.optBoolean("success");
                    listener.onResult(reset);
                }, resultListener));
    }

    public void changeStatus(UserStatusRequest data, final OnStatusChangedListener listener,
                             SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/change_status", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean changed = c.optBoolean("success");
                    listener.onResult(changed);
                }, resultListener));
    }

    public void deactivateDevice(RemoveDeviceRequest data, final OnDeactivateListener listener,
                                 SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/deactivate_device", data,
                new SignedRequestTask.CallbackPair(c -> {
                    boolean deactivated = c.optBoolean("success");
                    listener.onResult(deactivated);
                }, resultListener));
    }

    public void listActiveDevices(BaseRequest data, final OnDevicesListener listener,
                                  SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/list_active_devices", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // A missing or non-array "devices" value leaves the list empty instead of
                    // failing; an array entry that is not an object reaches AppSession as null,
                    // because optJSONObject returns null for it.
                    JSONArray jsonDevices = c.optJSONArray("devices");
                    ArrayList<AppSession> devices = new ArrayList<>();
                    if (jsonDevices != null)
                        for (int i = 0; i < jsonDevices.length(); i++)
                            devices.add(new AppSession(jsonDevices.optJSONObject(i)));
                    listener.onResult(devices);
                }, resultListener));
    }

    public void getSettings(BaseRequest data, final OnSettingsListener listener,
                            SignedRequestTask.ResultListener resultListener) {
        connectionManager.execute(baseUrl + "/account/settings", data,
                new SignedRequestTask.CallbackPair(c -> {
                    // optJSONObject returns null when "settings" is absent, and that null is
                    // passed unchanged into the UserSettings constructor.
                    JSONObject jsonSettings = c.optJSONObject("settings");

                    listener.onResult(new UserSettings(jsonSettings));
                }, resultListener));
    }
}
