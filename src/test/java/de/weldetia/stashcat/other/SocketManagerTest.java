package de.weldetia.stashcat.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.StandInServer;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.request.app.AuthRequest;
import de.weldetia.stashcat_api.request.conversation.SendMessageRequest;

/**
 * Live events: when the app comes to the foreground the socket connects, and a message the
 * server pushes (message_sync) reaches MessageDataManager through SocketManager's bus.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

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

    @Test
    public void pushedMessageReachesMessageDataManager() throws Exception {
        ApiSettings.setServerKey(server.serverKeyPem());
        App.getSettings().getLoginSettings().setAdvancedApiUrl(server.apiHost());
        App.getSettings().getLoginSettings().setAdvancedPushUrl(server.pushHost());
        CompletableFuture<Boolean> loggedIn = new CompletableFuture<>();
        ApiProvider.getApiClient().getPushApi().loginThirdParty(new AuthRequest("LOGIN-BERND-2b81d4", 1, false, false),
                (userInfo, clientKey) -> {
                    App.getSettings().saveLogin(userInfo.getEmail(), userInfo.getId(), clientKey,
                            userInfo.getFirstName(), userInfo.getLastName(), userInfo.getImage(), userInfo.getSocketId());
                    loggedIn.complete(true);
                }, error -> loggedIn.complete(false));
        assertTrue(await(loggedIn));

        CompletableFuture<Message> pushed = new CompletableFuture<>();
        MessageDataManager.getEventBus().register(new Object() {
            @Subscribe
            public void onUpdated(MessageDataManager.MessageUpdatedEvent event) {
                pushed.complete(event.getMessage());
            }
        });

        // the first activity start brings the app to the foreground
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        long end = System.currentTimeMillis() + 20000;
        while (!SocketManager.isConnected() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(SocketManager.isConnected());
        Thread.sleep(500);

        Message message = new Message();
        message.setTarget(RecipientType.Channel, 30);
        message.setText("over the socket");
        message.setSentDate(new Date());
        message.setMessageType(ContentType.TEXT);
        ApiProvider.getApiClient().getGroupApi().sendMessage(new SendMessageRequest(message), sent -> { }, error -> { });

        assertEquals("over the socket", await(pushed).getText());
        activity.stop();
    }
}
