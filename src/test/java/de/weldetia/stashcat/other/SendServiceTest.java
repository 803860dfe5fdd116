package de.weldetia.stashcat.other;

import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * SendService's refused branch (sending itself: chat2's ChatFragment test): a message the server
 * refuses is kept as FAILED, nothing stays pending and the service stops.
 */
public class SendServiceTest extends AppHarness {

    private static DeliveryStatus stateOf(String text) {
        for (Message m : new MessageDatabase(RuntimeEnvironment.getApplication()).getMessagesPage(30, RecipientType.Channel, 100, 0)) {
            if (text.equals(m.getText())) {
                return m.getReadState();
            }
        }
        return null;
    }

    /** The user left the channel on another device; the open chat still lets her send. */
    @Test
    public void refusedMessageIsMarkedFailed() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "Last call");
        tap(waitFor("notification", () -> posted()));
        runStartedServices();
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        peer(ANNA_KEY).call("/channels/leave", "channel_id", "30");

        type(chat, R.id.message_input, "Too late");
        click(chat, R.id.send);
        waitUntil("send service started", () -> !runStartedServices().isEmpty());
        waitUntil("marked failed", () -> stateOf("Too late") == DeliveryStatus.FAILED);
        waitUntil("service stopped", () -> !SendService.isRunning);
        assertTrue(new MessageDatabase(RuntimeEnvironment.getApplication()).getUnsentMessages().isEmpty());
    }
}
