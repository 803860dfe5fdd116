/*
 * Runs a message search over a time range against /search/messages and turns the reply into
 * Message objects for the caller, while errors go to the supplied listener.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.request.timerange.TimeRangeRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchApi {
  public interface MessageListCallback {
    void onResult(ArrayList<Message> messages);
  }
  
  private final ConnectionManager client;
  private final String baseUrl;
  
  protected SearchApi(ConnectionManager client, String baseUrl) {
    this.client = client;
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalStateException("API: URL wurde nicht gesetzt.");
    }
    this.baseUrl = baseUrl;
  }
  
  
  public void searchMessages(TimeRangeRequest requestData, MessageListCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      final ArrayList<Message> messages = new ArrayList<>();
      // Messages sit under results.messages. If either level is missing, the array stays null and
      // the callback still gets an empty list instead of no call.
      JSONArray messagesArray = json.optJSONObject("results") == null ? null : json.optJSONObject("results").optJSONArray("messages");
      if (messagesArray != null) {
        for (int i = 0; i < messagesArray.length(); i++) {
          // Each message is built with the request's label, so all results of one search carry the
          // same label.
          messages.add(new Message(messagesArray.optJSONObject(i), requestData.getLabel()));
        }
      }
      callback.onResult(messages);
    }, errorListener);
    
    client.execute(baseUrl + "/search/messages", requestData, pair);
  }
  
  
}
