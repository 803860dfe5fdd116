package de.weldetia.stashcat_api.endpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.StandInServer;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.d.files.FolderTypeParams;
import de.weldetia.stashcat_api.model.auth.UserInfo;
import de.weldetia.stashcat_api.model.b.AppSession;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.registration.RegistrationData;
import de.weldetia.stashcat_api.request.app.AuthRequest;
import de.weldetia.stashcat_api.request.app.EncryptedAppRequest;
import de.weldetia.stashcat_api.request.app.LoginRequest;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.request.channel.CompanyTimestampRequest;
import de.weldetia.stashcat_api.request.channel.CreateChannelRequest;
import de.weldetia.stashcat_api.request.conversation.MessageListRequest;
import de.weldetia.stashcat_api.request.conversation.SendMessageRequest;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The library's jobs through its endpoint classes as ApiClient joins them, against the stand-in
 * messaging server (stubs/server): log-in, channels, messages, chunked upload and download, push.
 * The library needs no app around it, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientStandInTest {

    /**
     * Sent as the device id through ApiSettings.configure; connected() looks for it in the
     * server's session list to tell when this test's socket has registered.
     */
    private static final String DEVICE = "0123456789abcdef0123456789abcdef";
    /**
     * Passed to both channel creation and the subscribed-channel listing, so the new channel is
     * looked for in the company it was made in.
     */
    private static final long COMPANY = 1;
    /**
     * Shared by every test of the class: one process per class, not per test.
     */
    private static StandInServer server;
    private ApiClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // ApiSettings is set through static methods, so the key and hosts are applied again before
        // each test, ahead of fetching the client for the same hosts.
        ApiSettings.setServerKey(server.serverKeyPem());
        ApiSettings.configure(server.apiHost(), server.pushHost(), "", "", DEVICE, "stand-in test");
        client = ApiClient.getInstance(server.apiHost(), server.pushHost());
    }

    @Test
    public void logsInWithKeyAndWithEmailAndPassword() throws Exception {
        UserInfo bernd = loginWithKey("LOGIN-BERND-2b81d4");
        assertEquals(2, bernd.getId());
        // A checkAuth call answered true shows the session key just stored is accepted by the
        // server.
        assertTrue(await(f -> client.getPushApi().checkAuth(new EncryptedAppRequest(false), f::complete, fail(f)::accept)));

        UserInfo clara = login("clara@standin.localhost", "clara-secret");
        assertEquals("Clara", clara.getFirstName());
        assertTrue(await(f -> client.getPushApi().checkAuth(new EncryptedAppRequest(false), f::complete, fail(f)::accept)));
    }

    @Test
    public void createsChannelAndListsIt() throws Exception {
        login("anna@standin.localhost", "anna-secret");
        Channel created = await(f -> client.getChatApi().createChannel(
                new CreateChannelRequest(COMPANY, "Projects", "", "", false), f::complete, fail(f)::accept));

        // The listener also receives users; only the channel list completes the future.
        List<Channel> channels = await(f -> client.getChatApi().getSubscribedChannels(
                new CompanyTimestampRequest(COMPANY), (list, users) -> f.complete(list), fail(f)::accept));
        List<String> names = new ArrayList<>();
        for (Channel c : channels) {
            names.add(c.getId() + " " + c.getName());
        }
        // Channels are compared as "id name" strings, so a miss prints every listed channel in the
        // message.
        assertTrue(names.toString(), names.contains(created.getId() + " Projects"));
    }

    @Test
    public void sendsMessageAndReadsItBack() throws Exception {
        login("bernd@standin.localhost", "bernd-secret");
        Message message = new Message();
        // The send and the list request both use channel 30, so the last listed message should be
        // the one just sent.
        message.setTarget(RecipientType.Channel, 30);
        // The accented letter, the euro sign and the slash check that non-ASCII and URL-special
        // text survives the round trip unchanged.
        message.setText("Lunch at noon? \u00e9\u20ac /");
        message.setMessageType(ContentType.TEXT);
        message.setSentDate(new Date());
        Message sent = await(f -> client.getGroupApi().sendMessage(new SendMessageRequest(message), f::complete, fail(f)::accept));

        List<Message> messages = await(f -> client.getGroupApi().getMessageContent(
                new MessageListRequest(RecipientType.Channel, 30), (list, users) -> f.complete(list), fail(f)::accept));
        // Relies on the list ending with the newest message.
        Message last = messages.get(messages.size() - 1);
        assertEquals(sent.getId(), last.getId());
        assertEquals("Lunch at noon? \u00e9\u20ac /", last.getText());
    }

    @Test
    public void uploadsInChunksListsFolderAndDownloads() throws Exception {
        UserInfo clara = login("clara@standin.localhost", "clara-secret");
        byte[] data = new byte[1024 * 1024 + 4096]; // two chunks
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
        File uploaded = upload(clara.getId(), "report.bin", data);

        // Lists folder 0 of Clara's personal files, the same folder value upload() passes.
        List<File> folder = await(f -> client.getFileApi().getFolder(
                new FolderTypeParams(0, ContextType.Personal, clara.getId(), false), f::complete, fail(f)::accept));
        List<String> names = new ArrayList<>();
        for (File file : folder) {
            names.add(file.getName());
        }
        assertTrue(names.toString(), names.contains("report.bin"));

        // Downloads from the URL the upload answered with, using the library's own OkHttp client.
        Request get = new Request.Builder().url(uploaded.getDownloadUrl()).build();
        try (Response response = ApiSettings.getPushClient().newCall(get).execute()) {
            assertEquals(200, response.code());
            // Comparing every byte shows both chunks were joined in order.
            assertArrayEquals(data, response.body().bytes());
        }
    }

    @Test
    public void pushesFileChangeToSocketListener() throws Exception {
        UserInfo anna = login("anna@standin.localhost", "anna-secret");
        // The socket id from the login becomes the push token before the socket connects.
        ApiSettings.setPushToken(anna.getSocketId());
        SocketConnection socket = client.getPushRegistrationApi();
        CompletableFuture<File> changed = new CompletableFuture<>();
        // Only the changed file is kept; the user id, status and time are ignored.
        socket.setFileChangeListener((userId, file, status, time) -> changed.complete(file));
        socket.setUserSession(new RegistrationData());
        socket.connect();
        try {
            // the server lists the device as connected once the socket registered
            long until = System.currentTimeMillis() + 20000;
            // Waiting until the device shows as connected means a listener is in place before the
            // upload causes the change notice.
            while (!connected()) {
                assertTrue("the socket did not register", System.currentTimeMillis() < until);
                Thread.sleep(100);
            }
            upload(anna.getId(), "notes.txt", "pushed".getBytes("UTF-8"));
            // Adapts an existing future: thenAccept forwards the pushed file into await's future,
            // so the main looper keeps being pumped while waiting.
            File pushed = await(f -> changed.thenAccept(f::complete));
            assertEquals("notes.txt", pushed.getName());
        } finally {
            // Disconnecting in finally keeps the socket from outliving the test when an assertion
            // fails.
            socket.disconnect();
        }
    }

    // region helpers

    private boolean connected() throws Exception {
        List<AppSession> devices = await(f -> client.getAccountApi().listActiveDevices(new BaseRequest(), f::complete, fail(f)::accept));
        for (AppSession s : devices) {
            if (DEVICE.equals(s.getDeviceId()) && s.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener gets the user and the session key; the one-element array carries the user out
     * of the lambda while the key completes the future.
     */
    private UserInfo login(String email, String password) throws Exception {
        UserInfo[] user = new UserInfo[1];
        String key = await(f -> client.getPushApi().login(new LoginRequest(email, password, false), (u, k) -> {
            user[0] = u;
            f.complete(k);
        }, fail(f)::accept));
        // An empty key would leave every later call of the test without a session.
        assertFalse(key.isEmpty());
        // Later calls in the same test send this key.
        ApiSettings.setSessionKey(key);
        return user[0];
    }

    private UserInfo loginWithKey(String loginKey) throws Exception {
        UserInfo[] user = new UserInfo[1];
        String key = await(f -> client.getPushApi().loginThirdParty(new AuthRequest(loginKey, 1, false, false), (u, k) -> {
            user[0] = u;
            f.complete(k);
        }, fail(f)::accept));
        assertFalse(key.isEmpty());
        ApiSettings.setSessionKey(key);
        return user[0];
    }

    private File upload(long userId, String name, byte[] data) throws Exception {
        // Streams the bytes into the user's personal folder 0, declaring data.length as the size.
        return await(f -> client.getFileApi().uploadFile(
                new FileUploadParams(ContextType.Personal, userId, new ByteArrayInputStream(data), name, 0, data.length),
                f::complete, fail(f)::accept, null, false));
    }

    /**
     * Lets a lambda that starts a call throw checked exceptions.
     */
    private interface Call<T> {
        void start(CompletableFuture<T> result) throws Exception;
    }

    /** Starts a call and waits for its callback, running the main looper meanwhile (AsyncTask results). */
    private static <T> T await(Call<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.start(result);
        // Twenty seconds in all; the assertion fails the test once this deadline passes without an
        // answer.
        long until = System.currentTimeMillis() + 20000;
        while (!result.isDone()) {
            // Running the main looper's pending tasks is what delivers results posted there;
            // without it the future would never complete.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer from the stand-in server", System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Errors, such as the AssertionError built by fail, are rethrown unchanged so the test
            // reports the server's error text.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /**
     * The message joins the error's code, title and subtitle, for example "error 5 title:
     * subtitle".
     */
    private static Consumer<ContentInfo> fail(CompletableFuture<?> result) {
        return error -> result.completeExceptionally(
                new AssertionError("error " + error.getCode() + " " + error.getTitle() + ": " + error.getSubtitle()));
    }

    // endregion
}
