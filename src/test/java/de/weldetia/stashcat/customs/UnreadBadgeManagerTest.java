/*
 * Checks that unread counts reach the badges on the main tabs and on an open chat's action bar. A
 * second peer sends messages through the server API, and the test polls the visible badge views
 * until they show the expected count. The socket must be connected before messages are sent so
 * that they arrive live. The badge helper treats a hidden container as null, so "no badge" and a
 * count can be asserted the same way.
 */
package de.weldetia.stashcat.customs;

import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.other.SocketManagerTest;

/**
 * UnreadBadgeManager passes ChatManager's unread chat counts to the tab badges (MainPagerFragment →
 * MainActivity.updateBadge) and to the badge on the chat screen's home button.
 */
public class UnreadBadgeManagerTest extends AppHarness {

    /** The badge's text, or null while it is hidden. */
    private static String badge(View parent) {
        // The badge text may keep an old value while the container is hidden, so visibility
        // decides first.
        View container = parent.findViewById(R.id.badgeContainer);
        return container.getVisibility() == View.VISIBLE
                ? ((TextView) parent.findViewById(R.id.badge)).getText().toString() : null;
    }

    private static long conversationWithAnna(Peer peer) throws Exception {
        // The new conversation's id is returned, to be used as "conversation_id" when sending
        // messages.
        return peer.call("/message/createConversation", "members", "[1]").getJSONObject("conversation").getLong("id");
    }

    /** Tabs count unread chats (not messages): two messages in one conversation make "1". */
    @Test
    public void tabBadgesCountUnreadChats() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        // Messages are only delivered live once the socket is connected, so sending starts after
        // this wait.
        waitUntil("socket", SocketManager::isConnected);
        // Called before any message is sent, so that the following messages are handled under the
        // state it sets.
        SocketManagerTest.listsLoadedAMinuteAgo();
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        String conversation = String.valueOf(conversationWithAnna(bernd));
        // Two messages go to the same conversation and one goes to channel 30, so the chat tab
        // must show 1, not 2.
        bernd.call("/message/send", "conversation_id", conversation, "text", "one");
        bernd.call("/message/send", "conversation_id", conversation, "text", "two");
        bernd.call("/message/send", "channel_id", "30", "text", "three");

        // Tab 0 carries the channel badge and tab 1 the chat badge, and each is polled until the
        // socket events have been processed.
        waitUntil("channel badge 1", () -> "1".equals(badge(main.getTabLayout().getTabAt(0).getCustomView())));
        waitUntil("chat badge 1", () -> "1".equals(badge(main.getTabLayout().getTabAt(1).getCustomView())));
    }

    /** In a chat the home badge counts the other unread chats of its kind, not the open one. */
    @Test
    public void chatBadgeCountsOtherUnreadChats() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        SocketManagerTest.listsLoadedAMinuteAgo();
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        String withBernd = String.valueOf(conversationWithAnna(bernd));
        bernd.call("/message/send", "conversation_id", withBernd, "text", "Call me");
        // Opening the chat through its notification starts the chat screen, and runStartedServices
        // lets the services started on the way run.
        tap(waitFor("notification", () -> posted()));
        runStartedServices();
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        View bar = chat.getSupportActionBar().getCustomView();

        // A message in the chat that is already open must not raise the home badge.
        bernd.call("/message/send", "conversation_id", withBernd, "text", "Now");
        waitUntil("message shown", () -> visibleTexts(chat).contains("Now"));
        waitUntil("no badge for the open chat", () -> badge(bar) == null);

        Peer clara = peer("LOGIN-CLARA-95e0f1");
        // A message from a third peer in a different conversation counts as another unread chat of
        // the same kind.
        clara.call("/message/send", "conversation_id", String.valueOf(conversationWithAnna(clara)), "text", "Hi");
        waitUntil("badge 1 for Clara's chat", () -> "1".equals(badge(bar)));
    }
}
