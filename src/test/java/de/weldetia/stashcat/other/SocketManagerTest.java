package de.weldetia.stashcat.other;

import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.globals.App;

/**
 * After login SocketManager connects (registering with "userid") and the server's live events
 * reach the managers and screens through SocketManager.eventBus.
 */
public class SocketManagerTest extends AppHarness {

    private static final String BERND_KEY = "LOGIN-BERND-2b81d4";

    /**
     * ChatManager reloads a list on object_change only when its last load is 30 s old (its throttle):
     * the lists were loaded a minute ago.
     */
    public static void listsLoadedAMinuteAgo() {
        Date minuteAgo = new Date(System.currentTimeMillis() - 60000);
        App.getSettings().getTimeStorage().setLastConversationUpdate(minuteAgo);
        App.getSettings().getTimeStorage().setChannelsUpdateTime(minuteAgo);
    }

    /** object_change (a new conversation) and new_invite (an invitation) show up without a reload. */
    @Test
    public void changesOfOtherUsersArriveLive() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        listsLoadedAMinuteAgo();
        Peer bernd = peer(BERND_KEY);
        bernd.call("/message/createConversation", "members", "[1]");
        long channel = bernd.call("/channels/create", "company", "1", "channel_name", "Corner")
                .getJSONObject("channel").getLong("id");
        bernd.call("/channels/createInvite", "channel_id", String.valueOf(channel), "users", "[1]");

        waitUntil("conversation listed", () -> visibleTexts(main).contains("Bernd, Anna"));
        waitUntil("invitation listed", () -> visibleTexts(main).contains("You are invited to the channel Corner."));
    }

    /**
     * In the open chat: what the user writes on another device appears (message_sync), not as a
     * notification; another member's typing shows (user-started-typing).
     */
    @Test
    public void openChatShowsOwnMessagesAndTyping() throws Exception {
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

        Peer bernd = peer(BERND_KEY).connect(server.pushHost());
        bernd.emit("started-typing", bernd.deviceId(), bernd.clientKey(), "channel", "30");
        String typing = chat.getString(R.string.is_typing, "Bernd Brandt");
        waitUntil("typing shown", () -> visibleTexts(chat).contains(typing));
    }
}
