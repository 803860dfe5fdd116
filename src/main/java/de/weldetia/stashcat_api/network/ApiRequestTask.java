/*
 * Sends one form-encoded POST to a fixed URL and turns the reply into either a JSON object or a
 * ContentInfo error. doInBackground builds the form from the first BaseRequest's parameters and
 * enqueues the call with OkHttp. Because enqueue returns at once, onPostExecute runs before the
 * reply arrives. OkHttp then calls onFailure or onResponse, which unwrap the "payload" object or
 * build an error. Both hand their result to dispatchResponse, which runs the matching callback on
 * AsyncTask's shared thread pool.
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
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.d.ApiStatus;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequestTask extends AsyncTask<BaseRequest, Void, Void> implements Callback
{

    private final String tag;
    private final ApiJsonCallback jsonCallback;
    private final ApiResultCallback resultCallback;
    private final String requestUrl;
    /**
     * Set by onFailure or onResponse; it stays null after a successful reply, which
     * dispatchResponse then ignores because json is non-null.
     */
    private ContentInfo error = null;

    public ApiRequestTask(final String aRequestUrl, final ApiJsonCallback callback,
                          final ApiResultCallback aResultCallback)
    {
        tag = getClass().getSimpleName();
        requestUrl = aRequestUrl;
        jsonCallback = callback;
        resultCallback = aResultCallback;
    }

    /**
     * Skipped when there is no result callback or no error object, so a caller may pass null for
     * aResultCallback.
     */
    private void notifyResult(ContentInfo result)
    {
        if (resultCallback != null && result != null) {resultCallback.onResult(result);}
    }

    private void notifyJson(JSONObject json)
    {
        StashLog.d(tag, "Server beendet");
        jsonCallback.onJson(json);
    }

    /**
     * Exactly one callback fires: the JSON one when json is non-null, otherwise the result one.
     * Both run on a pool thread, not the main thread, so callers touching views have to post back
     * to it themselves.
     */
    private void dispatchResponse(@Nullable JSONObject json, ContentInfo result)
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (json != null) {
                StashLog.d(tag, "Server beendet");
                notifyJson(json);
            } else {
                notifyResult(result);
            }
        });
    }


    /**
     * Only request[0] is read; no request or a null one sends an empty form. Entries with null
     * values are left out of the form and logged instead of failing the build.
     */
    protected Void executeRequest(BaseRequest... request)
    {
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

        final Request request_ = new Request.Builder().url(requestUrl).post(formBody).build();

        // The reply is delivered later to this object's onFailure or onResponse on an OkHttp
        // thread, so the null returned here says nothing about the outcome.
        client.newCall(request_).enqueue(this);
        return null;
    }

    protected void finish(Void aVoid)
    {
        super.onPostExecute(aVoid);
    }

    @Override protected Void doInBackground(final BaseRequest... params)
    {
        return executeRequest(params);
    }

    /**
     * Network and I/O failures, and a body that cannot be read in onResponse, end here as
     * UNKNOWN_ERROR carrying the real request URL.
     */
    @Override public void onFailure(@NonNull final Call call_, @NonNull final IOException e)
    {
        error = new ContentInfo(ApiErrorCode.UNKNOWN_ERROR, "Unbekanter-Fehler",
                                "Beim Verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten" +
                                        ".", call_.request().url().toString());
        StashLog.a(tag, "IOException error: \ntarget: %s\n", e, call_.request().url().toString());

        dispatchResponse(null, error);
    }

    @Override protected void onPostExecute(final Void aVoid) { finish(aVoid); }

    /**
     * Trace: a 2xx reply whose status state is "FAILED" or "ERROR" turns the status code and
     * message into the error. Any other state passes the "payload" object to the JSON callback, or
     * the whole object when there is no payload.
     */
    @Override public void onResponse(@NonNull final Call call_, @NonNull final Response response) throws IOException
    {

        JSONObject json = null;
        final int responseCode = response.code();
        final ResponseBody body = response.body();

        // Only a successful (2xx) response with a body is parsed. Otherwise the response code
        // alone becomes the error.
        if (response.isSuccessful() && body != null) {
            try {
                final String responseString = body.string();
                StashLog.d(tag, "GD response string: %s", responseString);
                json = new JSONObject(responseString);
                // A missing or non-object "status" throws JSONException and is reported as
                // JSON_ERROR.
                final ApiStatus status = new ApiStatus(json.getJSONObject("status"));
                if (status.getState().equals("FAILED") || status.getState().equals("ERROR")) {
                    error = new ContentInfo(status.getCode(), status.getMessage(), "");
                    // Clearing json makes dispatchResponse send the error instead.
                    json = null;
                } else {
                    if (json.has("payload")) {
                        json = json.getJSONObject("payload");
                    }
                }
            } catch (final JSONException e) {
                error = new ContentInfo(ApiErrorCode.JSON_ERROR, "JSON-Fehler",
                                        "Beim Verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten" +
                                                ".", response.request().url().toString());
                StashLog.a(tag, "Json parse error: \nTarget url: %s\n", e, response.request().url().toString());
                json = null;
            } catch (final IOException e) {
                // onFailure already dispatches, so returning here avoids a second dispatch; the
                // finally block still closes the response.
                onFailure(call_, e);
                return;
            } finally {
                response.close();
            }
        } else {
            // A 404 reply, for example, yields ContentInfo(404); the body is not read.
            error = new ContentInfo(responseCode);
            response.close();
        }

        dispatchResponse(json, error);
    }

    public interface ApiJsonCallback
    {
        /**
         * Callback function to notify about the result of a request
         *
         * @param json Contains the response from the server in JSON format
         */
        void onJson(JSONObject json);
    }

    public interface ApiResultCallback
    {
        /**
         * Callback function to notify about the result of a request
         *
         * @param result Contains further information about the request result
         */
        void onResult(ContentInfo result);
    }
}
