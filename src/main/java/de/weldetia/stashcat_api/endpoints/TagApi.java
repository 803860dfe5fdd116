/*
 * Adds or removes a tag on a message through the /tags endpoints and returns the server's updated
 * copy of that message. Both methods parse the reply's message object into a Message, and
 * transport errors go to the given error listener.
 */
package de.weldetia.stashcat_api.endpoints;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.request.message.MessageTagRequest;

import org.json.JSONObject;

public class TagApi {
  public interface TagAddedCallback {
    /**
     * Declared nullable, though the code here only calls it with a parsed message.
     */
    void onResult(@Nullable Message message);
  }
  
  public interface TagRemovedCallback {
    void onResult(@Nullable Message message);
  }
  
  private final ConnectionManager client;
  private final String baseUrl;
  
  protected TagApi(ConnectionManager client, String baseUrl) {
    this.client = client;
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalStateException("API: URL wurde nicht gesetzt.");
    }
    this.baseUrl = baseUrl;
  }
  
  public void addTagToMessage(MessageTagRequest requestData, TagAddedCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      JSONObject jMessage = json.optJSONObject("message");
      // When the reply holds no message object, the callback is not called at all, so the caller
      // gets neither a result nor an error.
      if (jMessage != null) {
        callback.onResult(new Message(jMessage));
      }
    }, errorListener);
    client.execute(baseUrl + "/tags/addToMessage", requestData, pair);
  }
  
  public void removeTagFromMessage(MessageTagRequest requestData, TagRemovedCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      JSONObject jMessage = json.optJSONObject("message");
      if (jMessage != null) {
        callback.onResult(new Message(jMessage));
      }
    }, errorListener);
    client.execute(baseUrl + "/tags/removeFromMessage", requestData, pair);
  }
}
