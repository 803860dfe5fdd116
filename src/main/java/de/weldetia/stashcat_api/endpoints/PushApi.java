/*
 * Sends push-notification settings requests to the server's /push endpoints and turns each JSON
 * reply into one typed value for the caller. Every method wraps its result callback and the given
 * error listener in a SignedRequestTask.CallbackPair. It then hands that pair, with the request
 * and the full URL, to the shared ConnectionManager; the base URL is checked once in the
 * constructor.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.media.ContentRequest;
import de.weldetia.stashcat_api.request.media.PushRequest;

public class PushApi {
  public interface RevokeCallback {
    void onResult(boolean success);
  }
  
  public interface NotificationIdCallback {
    void onResult(long notificationId);
  }
  
  private final ConnectionManager client;
  private final String baseUrl;
  
  protected PushApi(ConnectionManager client, String baseUrl) {
    this.client = client;
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalStateException("API: URL wurde nicht gesetzt.");
    }
    this.baseUrl = baseUrl;
  }
  
  
  public void disableNotifications(ContentRequest requestData, NotificationIdCallback callback, SignedRequestTask.ResultListener errorListener) {
    // The reply's success field is read as a long and passed on as the notification id. A missing
    // or non-numeric field yields -1.
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> callback.onResult(json.optLong("success", -1L)), errorListener);
    client.execute(baseUrl + "/push/disable_notifications", requestData, pair);
  }
  
  public void revokePush(PushRequest requestData, RevokeCallback callback, SignedRequestTask.ResultListener errorListener) {
    // optBoolean without a default yields false when success is absent or not a boolean.
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> callback.onResult(json.optBoolean("success")), errorListener);
    client.execute(baseUrl + "/push/revoke", requestData, pair);
  }
  
  public void enableNotifications(ContentRequest requestData, NotificationIdCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> callback.onResult(json.optLong("success", -1L)), errorListener);
    client.execute(baseUrl + "/push/enable_notifications", requestData, pair);
  }
}
