package de.weldetia.stashcat;

import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test helper: another seed user acting on the stand-in server through its HTTP API (the other side
 * of a chat), with a device and session of its own. Answers are not signature-checked here.
 */
public final class Peer {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private final String apiHost;
    private final String deviceId = UUID.randomUUID().toString().replace("-", "");
    private String clientKey = "";
    /** The user info of the login (/auth/thirdparty "userinfo"). */
    public final JSONObject userInfo;

    /** Logs in with the user's login key (stubs/server/seed.json). */
    public Peer(String apiHost, String loginKey) throws IOException {
        this.apiHost = apiHost;
        JSONObject payload = call("/auth/thirdparty", "auth", loginKey, "app_name", "peer", "encrypted", "false",
                "callable", "false");
        try {
            clientKey = payload.getString("client_key");
            userInfo = payload.getJSONObject("userinfo");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Form POST with client_key and device_id; returns the payload, fails the test on a FAILED/ERROR status. */
    public JSONObject call(String path, String... keyValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("client_key", clientKey).add("device_id", deviceId);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url("https://" + apiHost + path).post(form.build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            JSONObject status = json.getJSONObject("status");
            if (!"OK".equals(status.getString("value"))) {
                throw new AssertionError(path + " failed: " + status);
            }
            return json.optJSONObject("payload") != null ? json.getJSONObject("payload") : new JSONObject();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
