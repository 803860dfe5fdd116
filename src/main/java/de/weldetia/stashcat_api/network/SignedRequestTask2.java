/*
 * Uploads a profile image as a multipart form POST on a background thread, checks that the JSON
 * reply carries a valid server signature, and hands either the reply's payload or an error
 * description to listener callbacks on the UI thread. doInBackground delegates to performRequest,
 * which records each failure in the shared error field and returns null. onPostExecute passes that
 * result to deliverResult, which picks the success or error callback by whether the result is
 * null. Progress updates go to the optional progress listener.
 */
package de.weldetia.stashcat_api.network;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.d.ApiStatus;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.request.user.ProfileImageRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedRequestTask2 extends AsyncTask<ProfileImageRequest, Integer, JSONObject> {

    public interface SuccessListener {
        void onSuccess(JSONObject JSONObject);
    }

    public interface ProgressListener {
        void onProgress(Integer progress);
    }

    public interface ErrorListener {
        void onError(ContentInfo error);
    }

    private final String url;
    private final SuccessListener successListener;
    private final ProgressListener progressListener;
    private final ErrorListener errorListener;
    private final OkHttpClient httpClient;

    /**
     * Set by performRequest on each failure path and read by deliverResult when the result is
     * null; it stays null when a payload is returned.
     */
    private ContentInfo error = null;
    /**
     * HTTP status of the last call, used to build the error when the reply is not successful.
     */
    private int statusCode;
    private String requestBoundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

    private final String tag = getClass().getSimpleName();


    public SignedRequestTask2(final String url, SuccessListener successListener, ErrorListener errorListener, ProgressListener progressListener){
        this.url = url;
        this.successListener = successListener;
        this.progressListener = progressListener;
        this.errorListener = errorListener;
        // The client comes from ApiSettings, so this task uses whatever configuration that shared
        // client carries.
        httpClient = ApiSettings.getPrimaryClient();

    }


    @Override
    protected JSONObject doInBackground(ProfileImageRequest... params) {
        return performRequest(params);
    }

    /**
     * Runs on the UI thread.
     * Invoked when doInBackgound is done
     * Delivers results/error to the event listeners
     * @param response
     */
    @Override
    protected void onPostExecute(JSONObject response){
        deliverResult(response);
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        reportProgress(progress);
    }

    protected JSONObject performRequest(ProfileImageRequest ... params){
        JSONObject res = null;

        try {

            // Only the first request is sent; any further entries are ignored.
            final ProfileImageRequest request = params[0];

            // The form has three parts: the client key, the device id, and the image bytes sent as
            // a file part named ProfileImage.jpg.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("client_key", request.getClientKey())
                    .addFormDataPart("device_id", request.getDeviceId())
                    .addFormDataPart("profile_image", "ProfileImage.jpg",
                            RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),
                            request.getImageData()))
                    .build();

            //build request
            Request request2 = new Request.Builder()
                    .url(this.url)
                    .post(requestBody)
                    .build();

            // execute() blocks until the reply arrives, which is acceptable because this runs in
            // doInBackground; network failures surface as the IOException caught below.
            Response response = this.httpClient.newCall(request2).execute();

            this.statusCode = response.code();
            // Non-2xx replies skip the signature and status checks entirely and produce an error
            // built only from the status code.
            if(response.isSuccessful()){
                String responseString = response.body().string();
                JSONObject tmp = new JSONObject(responseString);

                //check if signature is available
                if (tmp.has("signature")) {
                    responseString = responseString.replaceAll("\\\\u", "\\\\\\\\u");
                    JSONObject resObj = new JSONObject(responseString);
                    String signature = resObj.getString("signature");
                    // The signed text is the reply object without its own signature field, so the
                    // field must be removed before serializing.
                    resObj.remove("signature");
                    responseString = resObj.toString();
                    responseString = responseString.replaceAll("\\\\\\\\u", "\\\\u");

                    // The server public key is parsed from the PEM text held in ApiSettings on
                    // every call.
                    if (!CryptoUtils.verifySignature(responseString, signature, (PublicKey) CryptoUtils.importKeyFromPem(ApiSettings.getServerKey(), CryptoUtils.KeyType.publicKey))) {
                        StashLog.error(tag, "failed to verify the signature");
                        error = new ContentInfo(ApiErrorCode.INVALID_SIGNATURE_ERROR, "Ung\u00fcltige Signatur", "Die Signatur der Anfrage ist ung\u00fcltig, bitte versuch es sp\u00e4ter erneut.", "");
                        return res;
                    } else {
                        StashLog.debug(tag, "signature succesfully verifyed");
                    }
                } else {
                    // A reply without a signature is rejected with the same error as one whose
                    // signature fails.
                    StashLog.error(tag, "response has no signature");
                    error = new ContentInfo(ApiErrorCode.INVALID_SIGNATURE_ERROR, "Ung\u00fcltige Signatur", "Die Signatur der Anfrage ist ung\u00fcltig, bitte versuch es sp\u00e4ter erneut.", "");
                    return res;
                }

                // Status and payload are read from tmp, the first parse, where unicode escapes are
                // already decoded.
                ApiStatus apiStatus = new ApiStatus(tmp.getJSONObject("status"));

                // A FAILED or ERROR state yields an error carrying the API code, message and the
                // payload text; any other state returns the payload.
                if (apiStatus.getState().equals("FAILED") || apiStatus.getState().equals("ERROR")) {
                    error = new ContentInfo(apiStatus.getCode(), apiStatus.getMessage(),
                            tmp.getJSONObject("payload").toString(), "");
                } else {
                    res = tmp.getJSONObject("payload");
                }
                response.close();
            } else {
                this.error = new ContentInfo(this.statusCode);
            }
        } catch (JSONException e) {
            // Also covers a reply missing its status or payload object, since getJSONObject throws
            // JSONException for missing keys.
            this.error = new ContentInfo(ApiErrorCode.JSON_ERROR, "JSON-Fehler", "Beim verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten.", "");
        } catch (IOException e) {
            e.printStackTrace();
            this.error = new ContentInfo(ApiErrorCode.IO_ERROR, "IO-Fehler", "Beim verarbeiten der Daten ist ein unerwarteter Fehler aufgetreten.", "");
        }

        return res;
    }

    protected void deliverResult(JSONObject response){

        super.onPostExecute(response);
        // A null result always means performRequest set the error field, so exactly one listener
        // is called.
        if (response != null){
            successListener.onSuccess(response);
        }
        else{
            errorListener.onError(this.error);
        }
    }

    protected void reportProgress(Integer... progress){
        if (progressListener != null){
            // Only the first progress value is forwarded, and updates are dropped when no progress
            // listener was given.
            progressListener.onProgress(progress[0]);
        }
    }


}
