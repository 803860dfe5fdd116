package de.weldetia.stashcat;

import org.json.JSONObject;

import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test helper: another seed user acting on the stand-in server through its HTTP API (the other side
 * of a chat), with a device and session of its own. Answers are not signature-checked here.
 */
public final class Peer {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final List<Socket> SOCKETS = new CopyOnWriteArrayList<>();
    private Socket socket;
    private final Map<String, List<Object[]>> received = new ConcurrentHashMap<>();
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
        return post(path, form.build());
    }

    /**
     * Uploads a small file in one chunk (/file/upload, as the app's upload does) into the root folder of a
     * storage context ("personal", "channel" or "conversation" and its id); returns the file's JSON.
     */
    public JSONObject upload(String type, long typeId, String name, byte[] data) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_key", clientKey).addFormDataPart("device_id", deviceId)
                .addFormDataPart("type", type).addFormDataPart("type_id", String.valueOf(typeId))
                .addFormDataPart("folder", "0").addFormDataPart("name", name)
                .addFormDataPart("size", String.valueOf(data.length)).addFormDataPart("encrypted", "0")
                .addFormDataPart("chunk", "0").addFormDataPart("chunks", "1")
                .addFormDataPart("upload_id", UUID.randomUUID().toString().replace("-", ""))
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .build();
        return post("/file/upload", form).getJSONObject("file");
    }

    private JSONObject post(String path, RequestBody body) throws IOException {
        Request request = new Request.Builder().url("https://" + apiHost + path).post(body).build();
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

    /**
     * Opens the peer's own socket.io connection to the push host and registers it as the app does
     * ("userid" with hidden_id, device_id, client_key); the arguments of the given events are
     * recorded (see received).
     */
    public Peer connect(String pushHost, String... events) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket("https://" + pushHost, options);
        for (String event : events) {
            List<Object[]> list = new CopyOnWriteArrayList<>();
            received.put(event, list);
            socket.on(event, list::add);
        }
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        SOCKETS.add(socket);
        socket.connect();
        if (!connected.await(10, TimeUnit.SECONDS)) {
            throw new IOException("the peer's socket did not connect");
        }
        socket.emit("userid", new JSONObject().put("hidden_id", userInfo.getString("socket_id"))
                .put("device_id", deviceId).put("client_key", clientKey));
        return this;
    }

    /** Stores the key pair as the app does on another device: the private key PEM encrypted under the passphrase's hash. */
    public void storeKeyPair(java.security.KeyPair pair, String passphrase) throws Exception {
        String[] encrypted = CryptoUtils.encryptStringParts(CryptoUtils.exportKeyToPem(pair.getPrivate(),
                CryptoUtils.KeyType.privateKey), CryptoUtils.sha512Hex(passphrase));
        call("/security/store_key_pair", "private_key", new JSONObject().put("private", encrypted[0])
                .put("salt", encrypted[1]).toString(), "public_key",
                CryptoUtils.exportKeyToPem(pair.getPublic(), CryptoUtils.KeyType.publicKey));
    }

    /** Emits an event on the peer's socket (e.g. "started-typing", device id, client key, "channel", "30"). */
    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    /** The arguments of each recorded event the peer's socket received so far. */
    public List<Object[]> received(String event) {
        return new ArrayList<>(received.get(event));
    }

    public String deviceId() {
        return deviceId;
    }

    public String clientKey() {
        return clientKey;
    }

    /** Closes every peer socket (the harness calls it after each test). */
    public static void closeSockets() {
        for (Socket s : SOCKETS) {
            s.close();
        }
        SOCKETS.clear();
    }
}
