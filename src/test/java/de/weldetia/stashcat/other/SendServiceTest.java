package de.weldetia.stashcat.other;

import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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
 * refuses is kept as FAILED and shown as the user's own, nothing stays pending and the service stops.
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

        for (String text : new String[]{"Too late", "Still there?"}) { // two failed rows in one chat
            type(chat, R.id.message_input, text);
            click(chat, R.id.send);
            waitUntil("send service started", () -> !runStartedServices().isEmpty());
            waitUntil("marked failed", () -> stateOf(text) == DeliveryStatus.FAILED);
            waitUntil("service stopped", () -> !SendService.isRunning);
            settle(300);
        }
        assertTrue(new MessageDatabase(RuntimeEnvironment.getApplication()).getUnsentMessages().isEmpty());
        List<String> shown = visibleTexts(chat);
        assertTrue(shown.toString(), shown.containsAll(List.of("Too late", "Still there?")) && !shown.contains("Unknown user"));
    }
}
