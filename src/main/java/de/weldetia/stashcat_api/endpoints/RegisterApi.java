/*
 * Asks the server to resend the account validation email through the /register endpoint, reports
 * the reply's success flag to the caller and leaves transport errors to the given error listener.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.email.EmailRequest;

public class RegisterApi {
  public interface ResendCallback {
    void onResult(boolean success);
  }
  
  private final ConnectionManager client;
  private final String baseUrl;
  
  protected RegisterApi(ConnectionManager client, String baseUrl) {
    this.client = client;
    // A null or empty base URL is rejected at construction, so no request is ever built on an
    // empty base.
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalStateException("API: URL wurde nicht gesetzt.");
    }
    this.baseUrl = baseUrl;
  }
  
  public void resendValidationEmail(EmailRequest requestData, ResendCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> callback.onResult(json.optBoolean("success", false)), errorListener);
    client.execute(baseUrl + "/register/resend_validation_email", requestData, pair);
  }
}
