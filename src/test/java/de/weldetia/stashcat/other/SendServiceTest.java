package de.weldetia.stashcat.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.managers.MessageComposer;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.StandInServer;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.app.AuthRequest;

/**
 * Sending a message as the app joins it: MessageComposer stores it as SENDING, DataHolder starts
 * SendService, which sends it to the stand-in server and posts the result; a refused message
 * ends as FAILED and the service stops.
 */
@RunWith(RobolectricTestRunner.class)
public class SendServiceTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return future.get(1, TimeUnit.MILLISECONDS);
    }

    private static void logIn() throws Exception {
        ApiSettings.setServerKey(server.serverKeyPem());
        App.getSettings().getLoginSettings().setAdvancedApiUrl(server.apiHost());
        App.getSettings().getLoginSettings().setAdvancedPushUrl(server.pushHost());
        CompletableFuture<Boolean> loggedIn = new CompletableFuture<>();
        ApiProvider.getApiClient().getPushApi().loginThirdParty(new AuthRequest("LOGIN-ANNA-7f3a9c", 1, false, false),
                (userInfo, clientKey) -> {
                    App.getSettings().saveLogin(userInfo.getEmail(), userInfo.getId(), clientKey,
                            userInfo.getFirstName(), userInfo.getLastName(), userInfo.getImage(), userInfo.getSocketId());
                    loggedIn.complete(true);
                }, error -> loggedIn.complete(false));
        assertTrue(await(loggedIn));
    }

    /**
     * Composes a message in the given chat and runs the service the composer started.
     */
    private static SendService.SendResult composeAndSend(long chatId, RecipientType type, String text) throws Exception {
        CompletableFuture<SendService.SendResult> sent = new CompletableFuture<>();
        SendService.eventBus.register(new Object() {
            @Subscribe
            public void onSent(SendService.SendResult result) {
                sent.complete(result);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        App.setCurrentActivity(activity);
        new MessageComposer(activity, chatId, type, "", null, null)
                .sendMessageInBackground(text, null, null, ContentType.TEXT);

        Intent started = null;
        long end = System.currentTimeMillis() + 20000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
            Thread.sleep(20);
        }
        assertNotNull(started);
        assertEquals(SendService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SendService.class, started).create().startCommand(0, 1);

        return await(sent);
    }

    @Test
    public void composedMessageIsSentByTheService() throws Exception {
        logIn();
        SendService.SendResult result = composeAndSend(30, RecipientType.Channel, "hello channel");
        assertTrue(result.isSuccess());
        assertEquals("hello channel", result.getMessage().getText());
        assertTrue(result.getMessage().getId() > 0);
    }

    @Test
    public void refusedMessageIsMarkedFailedAndTheServiceStops() throws Exception {
        logIn();
        SendService.SendResult result = composeAndSend(999, RecipientType.Conversation, "nobody there");
        assertFalse(result.isSuccess());
        assertEquals(DeliveryStatus.FAILED, result.getMessage().getReadState());
        assertTrue(new MessageDatabase(RuntimeEnvironment.getApplication()).getUnsentMessages().isEmpty());
        long end = System.currentTimeMillis() + 5000;
        while (SendService.isRunning && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(SendService.isRunning);
    }
}
