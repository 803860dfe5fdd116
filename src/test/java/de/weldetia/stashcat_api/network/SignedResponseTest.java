package de.weldetia.stashcat_api.network;

import android.app.Application;
import android.os.Looper;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.auth.UserInfo;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.request.company.UserRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.util.encoders.Hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signed requests and chunked uploads through ApiClient against a local HTTPS server that signs
 * with a key pair made here; the library is pointed at its public key through
 * ApiSettings.setServerKey.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignedResponseTest {

    /**
     * Its private key signs envelopes the library must accept; its public key is installed in
     * startServer.
     */
    private static KeyPair serverKeys;
    /**
     * Envelopes signed with this pair must fail verification against serverKeys' public key.
     */
    private static KeyPair otherKeys;
    private MockWebServer server;
    private ApiClient client;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Both pairs come from this generator once in @BeforeClass and are shared by every test.
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Before
    public void startServer() throws Exception {
        // Loaded from the keystore named by the standin.keystore property, with password
        // "standin".
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, since this context serves the server side of TLS.
        context.init(kmf.getKeyManagers(), null, null);
        server = new MockWebServer();
        // The second argument, false, means no tunneling proxy.
        server.useHttps(context.getSocketFactory(), false);
        // Port 0 binds a free port on loopback; getPort reports it afterwards.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        // MIME encoding with 64-character lines and "\n" gives the same PEM shape
        // StandInServer.serverKeyPem builds.
        ApiSettings.setServerKey("-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(serverKeys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----");
        ApiSettings.setSessionKey("session-1");
        ApiSettings.setDeviceId("device-1");
        String host = "127.0.0.1:" + server.getPort();
        // The API and push hosts are the same mock server.
        client = ApiClient.getInstance(host, host);
    }

    @After
    public void stopServer() throws Exception {
        // The connection listener is set statically, so it is cleared here to keep one test's
        // listener out of the next.
        ApiClient.setConnectionListener(null);
        server.shutdown();
    }

    /** Envelope as the server sends it: Android's org.json text, signed without "signature". */
    private static String envelope(String value, String code, JSONObject payload, PrivateKey key) throws Exception {
        // The JSON's own toString is what gets signed, so the library's check must rebuild the
        // same text without the "signature" field.
        JSONObject json = new JSONObject();
        json.put("status", new JSONObject().put("value", value).put("code", code).put("message", "msg"));
        json.put("payload", payload);
        // A null key leaves the envelope unsigned, the missing-signature case.
        if (key != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(json.toString().getBytes("UTF-8"));
            // The signature goes in as hex, added only after signing so it is not part of the
            // signed text.
            json.put("signature", Hex.toHexString(signature.sign()));
        }
        return json.toString();
    }

    /**
     * Either callback counts the latch down; AtomicReference holds the result because the
     * callbacks may run on another thread.
     */
    private static final class Outcome {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<UserInfo> user = new AtomicReference<>();
        final AtomicReference<ContentInfo> error = new AtomicReference<>();

        void await() throws InterruptedException {
            // Fails the test if neither callback arrives within 10 seconds.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
        }
    }

    private Outcome requestUserInfo() {
        Outcome outcome = new Outcome();
        // User id 7 must come back as user_id=7 in the form body.
        client.getUserApi().getUserInfo(new UserRequest(7),
                user -> { outcome.user.set(user); outcome.done.countDown(); },
                error -> { outcome.error.set(error); outcome.done.countDown(); });
        return outcome;
    }

    @Test
    public void signedPayloadReachesJsonListener_andRequestCarriesForm() throws Exception {
        JSONObject user = new JSONObject().put("id", 7).put("first_name", "Ada").put("image", "https://h/a.png");
        server.enqueue(new MockResponse().setBody(envelope("OK", "", new JSONObject().put("user", user), serverKeys.getPrivate())));

        Outcome outcome = requestUserInfo();
        outcome.await();

        assertNull(outcome.error.get());
        assertEquals(7, outcome.user.get().getId());
        assertEquals("Ada", outcome.user.get().getFirstName());
        // Returns the first request the server recorded, here the only one.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/users/info", request.getPath());
        String form = request.getBody().readUtf8();
        // The body is a form; besides user_id it must carry the session and device ids set in
        // startServer as client_key and device_id.
        assertTrue(form, form.contains("user_id=7"));
        assertTrue(form, form.contains("client_key=session-1"));
        assertTrue(form, form.contains("device_id=device-1"));
    }

    @Test
    public void badOrMissingSignature_givesInvalidSignatureError() throws Exception {
        JSONObject payload = new JSONObject().put("user", new JSONObject().put("id", 7));
        server.enqueue(new MockResponse().setBody(envelope("OK", "", payload, otherKeys.getPrivate())));
        // Queued in order, the first envelope is signed with the wrong key and the second is
        // unsigned; the loop's two requests take one each.
        server.enqueue(new MockResponse().setBody(envelope("OK", "", payload, null)));

        for (int i = 0; i < 2; i++) {
            Outcome outcome = requestUserInfo();
            outcome.await();
            assertNull(outcome.user.get());
            assertEquals(ApiErrorCode.INVALID_SIGNATURE_ERROR.getValue(), outcome.error.get().getCode());
        }
    }

    @Test
    public void failedStatus_givesErrorCode_andAuthNotOkReachesCancelListener() throws Exception {
        server.enqueue(new MockResponse().setBody(envelope("FAILED", "no_permission", new JSONObject(), serverKeys.getPrivate())));
        Outcome failed = requestUserInfo();
        failed.await();
        assertNull(failed.user.get());
        // For a FAILED status the error's title carries the status code text.
        assertEquals("no_permission", failed.error.get().getTitle());

        CountDownLatch cancelled = new CountDownLatch(1);
        ApiClient.setConnectionListener(cancelled::countDown);
        server.enqueue(new MockResponse().setBody(envelope("FAILED", "app_auth_not_ok", new JSONObject(), serverKeys.getPrivate())));
        Outcome notOk = requestUserInfo();
        // With app_auth_not_ok the cancel listener is called instead of either callback, so the
        // test waits on cancelled, not on the outcome.
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        assertNull(notOk.user.get());
        // This only shows neither callback had run by the time the cancel listener fired.
        assertNull(notOk.error.get());
    }

    @Test
    public void enabledRequestWithoutSession_givesLoginNeeded_withoutSending() throws Exception {
        // An empty session key counts as logged out.
        ApiSettings.setSessionKey("");

        Outcome outcome = requestUserInfo();
        outcome.await();

        assertNotNull(outcome.error.get());
        assertEquals(ApiErrorCode.LOGIN_NEEDED_ERROR.getValue(), outcome.error.get().getCode());
        // No request reaching the server shows the error was raised before sending.
        assertEquals(0, server.getRequestCount());
    }

    /** The value of one multipart form field. */
    private static String part(String body, String name) {
        // Finds the named field's header, skips the blank line after it (four bytes, "\r\n\r\n")
        // and reads up to the next boundary; for "name=\"size\"\r\n\r\n5\r\n--b" it returns "5".
        // The field must be present in the body.
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }

    /** Uploads run as AsyncTasks whose result is delivered on the main looper. */
    private static void awaitOnMain(CountDownLatch latch) throws InterruptedException {
        // At most 1000 rounds of a looper pass plus a 10 ms wait, about ten seconds in all.
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // A count above zero means neither callback arrived in time.
        assertEquals("no callback", 0, latch.getCount());
    }

    @Test
    public void upload_sendsChunkForm_andDeliversFile_orReportsQuota() throws Exception {
        JSONObject file = new JSONObject().put("id", 42).put("name", "log.txt").put("ext", "txt");
        server.enqueue(new MockResponse().setBody(envelope("OK", "", new JSONObject().put("file", file), serverKeys.getPrivate())));
        byte[] data = "hello".getBytes("UTF-8");
        CountDownLatch uploadedLatch = new CountDownLatch(1);
        AtomicReference<File> uploaded = new AtomicReference<>();
        // Personal context, id 3, folder 9 and size 5 reappear below as type, type_id, folder and
        // size; the last argument true comes out as encrypted=1.
        client.getFileApi().uploadFile(new FileUploadParams(ContextType.Personal, 3, new ByteArrayInputStream(data), "log.txt", 9, data.length),
                f -> { uploaded.set(f); uploadedLatch.countDown(); }, error -> uploadedLatch.countDown(), null, true);
        awaitOnMain(uploadedLatch);

        assertEquals(42, uploaded.get().getId());
        RecordedRequest request = server.takeRequest();
        assertEquals("/file/upload", request.getPath());
        String body = request.getBody().readUtf8();
        assertEquals("session-1", part(body, "client_key"));
        assertEquals("device-1", part(body, "device_id"));
        assertEquals("personal", part(body, "type"));
        assertEquals("3", part(body, "type_id"));
        assertEquals("9", part(body, "folder"));
        assertEquals("5", part(body, "size"));
        assertEquals("1", part(body, "encrypted"));
        // Five bytes fit in one chunk, so this is chunk 0 of 1.
        assertEquals("0", part(body, "chunk"));
        assertEquals("1", part(body, "chunks"));
        assertEquals("hello", part(body, "file"));

        // A quota_exceeded failure whose payload holds quota 4 and size 5; these two numbers must
        // reach the quota listener.
        server.enqueue(new MockResponse().setBody(envelope("FAILED", "quota_exceeded",
                new JSONObject().put("quota", 4).put("size", 5), serverKeys.getPrivate())));
        CountDownLatch quotaLatch = new CountDownLatch(1);
        long[] quota = new long[2];
        client.getFileApi().uploadFile(new FileUploadParams(ContextType.Personal, 3, new ByteArrayInputStream(data), "log.txt", 9, data.length),
                f -> { }, error -> { }, (free, size) -> { quota[0] = free; quota[1] = size; quotaLatch.countDown(); }, false);
        awaitOnMain(quotaLatch);
        assertEquals(4, quota[0]);
        assertEquals(5, quota[1]);
    }
}
