/*
 * Sends one form-encoded POST for a ConnectionManager session and accepts the reply only if its
 * signature checks out against the server public key from ApiSettings. Callers register
 * CallbackPair listeners before execute. doInBackground then checks the login state, builds the
 * form from the first BaseRequest and enqueues it with OkHttp. onResponse checks the signature
 * first, then the status, and unwraps "payload"; outcomes go through dispatchResponse to the
 * listeners on AsyncTask's thread pool. onPostExecute removes the task from the session, and
 * cancelRequest can stop it at any time.
 */
package de.weldetia.stashcat_api.network;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.endpoints.ConnectionManager;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.d.ApiStatus;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignedRequestTask extends AsyncTask<BaseRequest, Void, Void> implements Callback
{
    // Loaded once per key text (ApiSettings.getServerKey) and shared by all tasks
    private static PublicKey serverPublicKey;
    /**
     * PEM text the cached key was parsed from; it is compared with the current ApiSettings key to
     * decide whether to parse again.
     */
    private static String serverKeyPem;
    private final String tag;
    private final String baseUrl;
    /**
     * Every pair hears each outcome of this one request; a pair added after a dispatch has already
     * run misses that dispatch.
     */
    private final ArrayList<CallbackPair> listeners;
    /**
     * Gets the task removed in finish, and is told of session errors (app_auth_not_ok) through
     * notifyCancelListener.
     */
    private final ConnectionManager session;
    /**
     * Last error built for this request; it stays null on success and on a session error, which is
     * why those cases notify no ResultListener.
     */
    private ContentInfo result = null;
    /**
     * volatile because executeRequest sets it on the background thread while cancelRequest may
     * read it from another thread.
     */
    private volatile Call call;

    public SignedRequestTask(final String aUrl, final ConnectionManager aSession)
    {
        // The key is parsed again only when the key text in ApiSettings changed, so later tasks
        // reuse it.
        if (serverPublicKey == null || serverKeyPem == null ||
                !serverKeyPem.equals(ApiSettings.getServerKey())) {
            serverKeyPem = ApiSettings.getServerKey();
            serverPublicKey = (PublicKey) CryptoUtils.importKeyFromPem(serverKeyPem,
                                                                       CryptoUtils.KeyType.publicKey);
        }

        tag = getClass().getSimpleName();

        baseUrl = aUrl;

        listeners = new ArrayList<>();

        session = aSession;
    }

    /**
     * Keeps each key and swaps its value for a fixed placeholder so values stay out of logs. For
     * example "a=1&b=2" becomes "a=" plus the placeholder, then "&", then "b=" plus the
     * placeholder; "&" goes only between parts, never after the last.
     */
    private String maskParams(String aParams)
    {
        final StringBuilder maskedParams = new StringBuilder();
        final String[] params = aParams.split("&");

        int num = 0;
        for (String param : params) {
            ++num;
            String[] paramKV = param.split("=");
            String partString = paramKV[0] + "=\uD83D\uDD95\uD83C\uDFFB";
            if (num < params.length) {partString += "&";}
            maskedParams.append(partString);
        }

        return maskedParams.toString();
    }

    /**
     * Pairs without a result listener are skipped, and a null result notifies nobody.
     */
    private void notifyListeners(ContentInfo result)
    {
        if (result != null) {
            for (CallbackPair pair : listeners) {
                if (pair.getResultListener() != null) {pair.getResultListener().onResult(result);}
            }
        }
    }

    /**
     * Pairs without a JSON listener are skipped.
     */
    private void notifyJson(JSONObject json)
    {
        for (CallbackPair pair : listeners) {
            if (pair.getJsonListener() != null) {pair.getJsonListener().onJson(json);}
        }
    }

    private void dispatchResponse(@Nullable JSONObject json, ContentInfo result)
    {
        // Callbacks run on the shared thread pool. The error is reported only when json is null.
        // A cancelled task reports nothing more: its listeners already heard ACTION_CANCELED.
        if (isCancelled()) return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (json != null) {
                StashLog.d(tag, "Server beendet");
                notifyJson(json);
            } else {
                notifyListeners(result);
            }
        });
    }

    /**
     * URL text placed into this class's log lines and most of its error ContentInfo objects in
     * place of the real parameters.
     */
    public String getRequestUrl() { return baseUrl + "?" + maskParams(""); }

    /**
     * A request marked enabled needs a session key; without one, LOGIN_NEEDED is dispatched and
     * nothing is sent. A disabled request such as EmailRequest, or a missing request, skips this
     * check. Only request[0] is read, and null parameter values are dropped from the form with a
     * log entry.
     */
    protected Void executeRequest(BaseRequest... request)
    {
        if (request.length > 0 && request[0] != null && request[0].isEnabled() &&
                !ApiSettings.hasSessionKey()) {
            result = new ContentInfo(ApiErrorCode.LOGIN_NEEDED_ERROR, "Not logged in",
                                     "You need to be signed in for this action", getRequestUrl());
            dispatchResponse(null, result);
        } else {
            StashLog.d(tag, "Connect to Server");
            // Get supplied parameters
            Map<String, String> params;
            if (request.length > 0 && request[0] != null) {
                params = request[0].buildParams();
            } else {
                params = new HashMap<>();
            }

            final OkHttpClient client = ApiSettings.getPrimaryClient();

            final FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                } else {
                    StashLog.a(tag, "Map-Value was null on Key \"%s\"", entry.getKey());
                }
            }
            final FormBody formBody = formBuilder.build();

            final Request request_ = new Request.Builder().url(baseUrl).post(formBody).build();

            // Stored before enqueue so cancelRequest can cancel the call while it is in flight.
            call = client.newCall(request_);
            call.enqueue(this);
        }
        return null;
    }

    public void addListener(CallbackPair listeners)
    {
        this.listeners.add(listeners);
    }

    /**
     * Runs right after the call is enqueued, not after the reply, because enqueue returns at once;
     * the task leaves the session at that point.
     */
    protected void finish(Void aVoid)
    {
        super.onPostExecute(aVoid);
        session.removeTask(this);
    }

    public void cancelRequest()
    {
        // cancel(false) does not interrupt running work, so an HTTP call already sent is cancelled
        // too. Listeners hear ACTION_CANCELED at once on the calling thread, not through the
        // thread pool.
        cancel(false);
        if (call != null) call.cancel();
        notifyListeners(new ContentInfo(ApiErrorCode.ACTION_CANCELED, "Canceled",
                                        "The action got canceled", getRequestUrl()));
    }

    @Override protected Void doInBackground(final BaseRequest... params)
    {
        return executeRequest(params);
    }

    /**
     * Reached on network errors, on a cancelled call, and from onResponse when the body cannot be
     * read; for a cancelled task, dispatchResponse drops the report.
     */
    @Override public void onFailure(@NonNull final Call call_, @NonNull final IOException e)
    {
        result = new ContentInfo(ApiErrorCode.UNKNOWN_ERROR, "Unbekanter-Fehler",
                                 "Beim Verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten" +
                                         ".", getRequestUrl());
        StashLog.a(tag, "IOException occured: \nConn-Param: %s\n", e, getRequestUrl());

        dispatchResponse(null, result);
    }

    @Override protected void onPostExecute(final Void aVoid) { finish(aVoid); }

    /**
     * Order matters: the signature is checked before the status is read, so an unsigned error
     * reply is reported as INVALID_SIGNATURE_ERROR rather than as its status message.
     */
    @Override public void onResponse(@NonNull final Call call_, @NonNull final Response response) throws IOException
    {

        JSONObject json = null;
        final int responseCode = response.code();
        final ResponseBody body = response.body();

        if (response.isSuccessful() && body != null) {
            try {
                final String responseString = body.string();
                StashLog.d(tag, "GD response string: %s", responseString);
                json = new JSONObject(responseString);
                boolean verified = false;
                // A reply without "signature" leaves verified false and is rejected like a bad
                // signature.
                if (json.has("signature")) {
                    JSONObject responseWithoutSignature =
                            new JSONObject(responseString.replaceAll("\\\\u", "\\\\\\\\u"));
                    final String signature = responseWithoutSignature.getString("signature");
                    responseWithoutSignature.remove("signature");

                    verified = CryptoUtils.verifySignature(
                            responseWithoutSignature.toString().replaceAll("\\\\\\\\u", "\\\\u"),
                            signature, serverPublicKey);
                }
                if (verified) {
                    StashLog.d(tag, "signature successfully verified");
                } else {
                    StashLog.a(tag, "failed to verify the signature");
                    result = new ContentInfo(ApiErrorCode.INVALID_SIGNATURE_ERROR, "Ung\u00c3\u00bcltige Signatur",
                                             "Die Signatur der Anfrage ist ung\u00c3\u00bcltig, bitte versuch es sp\u00c3\u00a4ter erneut.",getRequestUrl());
                    dispatchResponse(null, result);
                    // The finally block still closes the response after this return.
                    return;
                }
                final ApiStatus status = new ApiStatus(json.getJSONObject("status"));
                if (status.getState().equals("FAILED") || status.getState().equals("ERROR")) {
                    // A session error goes to the session's cancel listener; result is still null
                    // here, so dispatchResponse reaches no listener.
                    if (status.getCode().equals("app_auth_not_ok")) {
                        StashLog.a(tag, "doInBackground: Session error");
                        session.notifyCancelListener();
                        json = null;
                    } else {
                        // The status code and message become the error reported to the result
                        // listeners.
                        result = new ContentInfo(status.getCode(), status.getMessage(), getRequestUrl());
                        json = null;
                    }

                } else {

                    // Responses without a "payload" object are passed on whole
                    if (json.has("payload")) {
                        json = json.getJSONObject("payload");
                    }
                }
            } catch (final JSONException parseException) {
                // Malformed JSON and a missing or non-object "status" land here as JSON_ERROR.
                result = new ContentInfo(ApiErrorCode.JSON_ERROR, "JSON-Fehler",
                                         "Beim Verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten" +
                                                 ".", getRequestUrl());
                StashLog.a(tag, "Json parse error: \nConn-Param: %s\n", parseException,
                           getRequestUrl());
                json = null;
            } catch (final IOException e) {
                // onFailure dispatches the error itself, so returning avoids a second dispatch;
                // finally still closes the response.
                onFailure(call_, e);
                return;
            } finally {
                response.close();
            }
        } else {
            // A non-2xx reply, e.g. 500, yields ContentInfo(500) without reading the body or
            // checking a signature.
            result = new ContentInfo(responseCode);
            response.close();
        }

        dispatchResponse(json, result);
    }

    /**
     * Pairs one JSON listener with one result listener; either may be null, and a null one is
     * skipped when notifying.
     */
    public static class CallbackPair
    {
        private JsonListener jsonListener;
        private ResultListener resultListener;

        public CallbackPair(final JsonListener aJsonListener, final ResultListener aResultListener)
        {
            jsonListener = aJsonListener;
            resultListener = aResultListener;
        }

        JsonListener getJsonListener()
        {
            return jsonListener;
        }

        ResultListener getResultListener()
        {
            return resultListener;
        }
    }

    public interface JsonListener
    {
        /**
         * Callback function to notify about the result of a request
         *
         * @param json Contains the response from the server in JSON format
         */
        void onJson(JSONObject json);
    }

    public interface ResultListener
    {
        /**
         * Callback function to notify about the result of a request
         *
         * @param result Contains further information about the request result
         */
        void onResult(ContentInfo result);
    }

}
