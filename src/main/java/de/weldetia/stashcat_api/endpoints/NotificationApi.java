/*
 * Wraps the notification and invitation endpoints. getNotifications turns the reply's
 * notifications array into Notification objects, while accepting or declining an invite and
 * deleting a notification each report only the server's success flag through the shared
 * ResultCallback. Every call posts its payload through the ConnectionManager to a path under
 * baseUrl, the invite calls under /invite and the others under /notifications, with failures going
 * to onErrorOccurs.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.invite.ActionRequiredListRequest;
import de.weldetia.stashcat_api.request.invite.InviteIdRequest;
import de.weldetia.stashcat_api.request.invite.NotificationIdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Diese Klasse stellt alle API Endpunkte von {@link #baseUrl}+/notifications/* zur Verfügung.
 */
public class NotificationApi {

    private final ConnectionManager client;
    private final String baseUrl;

    /**
     * Throws IllegalStateException for a null or empty base URL before any endpoint can be called.
     */
    protected NotificationApi(ConnectionManager client, String baseUrl) {
        this.client = client;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    public interface NotificationListCallback {
        void onNotifications(ArrayList<Notification> result);
    }

    public void getNotifications(ActionRequiredListRequest payload,
                                 NotificationListCallback callback,
                                 SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/notifications/get", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    ArrayList<Notification> result = new ArrayList<>();
                    JSONArray notifications = response.optJSONArray("notifications");

                    // The callback runs only when the reply contains a "notifications" array;
                    // without it, neither the callback nor the error listener is called. Entries
                    // that are not objects are skipped, so an array of three with one non-object
                    // gives two notifications.
                    if (notifications != null) {
                        JSONObject job;
                        for (int i = 0; i < notifications.length(); i++) {
                            job = notifications.optJSONObject(i);
                            if (job != null) {
                                result.add(new Notification(job));
                            }
                        }
                        callback.onNotifications(result);
                    }
                }, onErrorOccurs));
    }

    /**
     * Shared by acceptInvite, deleteNotification and declineInvite; the flag is false when the
     * reply lacks "success".
     */
    public interface ResultCallback {
        void onResult(boolean wasSuccessful);
    }

    public void acceptInvite(InviteIdRequest payload, ResultCallback callback,
                             SignedRequestTask.ResultListener onErrorOccurs) {
        // Accept and decline send the same InviteIdRequest type and differ only in the /invite
        // path.
        client.execute(baseUrl + "/invite/accept", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onResult(response.optBoolean("success")), onErrorOccurs));
    }

    public void deleteNotification(NotificationIdRequest payload,
                                   ResultCallback callback,
                                   SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/notifications/delete", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onResult(response.optBoolean("success")), onErrorOccurs));
    }

    public void declineInvite(InviteIdRequest payload, ResultCallback callback,
                              SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/invite/decline", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onResult(response.optBoolean("success")), onErrorOccurs));
    }
}
