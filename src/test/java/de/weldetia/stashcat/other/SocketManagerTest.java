package de.weldetia.stashcat.other;

import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;

/**
 * H1: after login SocketManager connects (registering with "userid") and the server's live events
 * reach the managers and screens through SocketManager.eventBus.
 */
public class SocketManagerTest extends AppHarness {

    private static final String BERND_KEY = "LOGIN-BERND-2b81d4";

    /** object_change (a new conversation) and new_invite (an invitation) show up without a reload. */
    @Test
    public void changesOfOtherUsersArriveLive() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        Peer bernd = peer(BERND_KEY);
        bernd.call("/message/createConversation", "members", "[1]");
        long channel = bernd.call("/channels/create", "company", "1", "channel_name", "Corner")
                .getJSONObject("channel").getLong("id");
        bernd.call("/channels/createInvite", "channel_id", String.valueOf(channel), "users", "[1]");

        main.getTabLayout().getTabAt(1).select();
        waitUntil("conversation listed", () -> visibleTexts(main).contains("Bernd, Anna"));
        main.getTabLayout().getTabAt(4).select();
        waitUntil("invitation listed", () -> visibleTexts(main).contains("You are invited to the channel Corner."));
    }

    /** message_sync: what the user writes on another device appears in the open chat, not as a notification. */
    @Test
    public void ownMessageFromAnotherDeviceAppears() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "text", "Who is in?");
        tap(waitFor("notification", () -> posted()));
        runStartedServices();
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        de.weldetia.stashcat.notification.MessageNotificationTest.manager().cancelAll();

        peer(ANNA_KEY).call("/message/send", "channel_id", "30", "text", "Me, from my laptop");
        waitUntil("own message shown", () -> visibleTexts(chat).contains("Me, from my laptop"));
        assertNull(posted());
    }
}
