/*
 * Each test posts a message from another user, taps the notification and then runs queued services
 * with runStartedServices, which lets NotiService act before the chat screen is followed.
 * tapToOpen bundles that path and waits until the chat's title is visible. The second test also
 * checks that a message for the already open chat posts no notification. It then checks that a tap
 * on another chat's notification changes the open screen instead of starting a new one.
 */
package de.weldetia.stashcat.other;

import static de.weldetia.stashcat.notification.MessageNotificationTest.manager;
import static de.weldetia.stashcat.notification.MessageNotificationTest.posted;
import static de.weldetia.stashcat.notification.MessageNotificationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;

/**
 * Tapping a message notification starts NotiService, whose ChatOpenEvent opens the chat: in a new
 * screen when none is open, else the open chat screen switches to it.
 */
public class NotiServiceTest extends AppHarness {

    /**
     * Waits for the notification, taps it, runs the started service, then waits for the new
     * TopBarActivity, its ChatFragment and the given title. The returned screen is reused for
     * later checks.
     */
    private TopBarActivity tapToOpen(String title) throws Exception {
        tap(waitFor("notification", () -> posted()));
        // Without running the started services, nothing opens the chat after the tap.
        runStartedServices();
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        waitUntil("chat " + title, () -> visibleTexts(chat).contains(title));
        return chat;
    }

    @Test
    public void tapOpensTheChat() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "See the agenda");

        TopBarActivity chat = tapToOpen("General");
        waitUntil("the message", () -> visibleTexts(chat).contains("See the agenda"));
    }

    /** The open chat is not notified; a tap on another chat's notification switches the open screen. */
    @Test
    public void openChatSwitchesToTheTappedChat() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        // Moves the last list loads a minute back so that the conversation created later passes
        // ChatManager's 30 s reload throttle.
        SocketManagerTest.listsLoadedAMinuteAgo();
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        bernd.call("/message/send", "channel_id", "30", "text", "Are you there?");
        TopBarActivity chat = tapToOpen("General");
        // Clears the first notification so that posted() returns null later unless something new
        // is posted.
        manager().cancelAll();

        bernd.call("/message/send", "channel_id", "30", "text", "Seen it?");
        waitUntil("the message", () -> visibleTexts(chat).contains("Seen it?"));
        // Gives a late notification 500 ms to appear before asserting that none was posted for the
        // open chat.
        settle(500);
        assertNull("notified for the open chat", posted());

        // The peer opens a new conversation, a chat other than the open channel, so its message is
        // notified.
        long conversation = bernd.call("/message/createConversation", "members", "[1]")
                .getJSONObject("conversation").getLong("id");
        bernd.call("/message/send", "conversation_id", String.valueOf(conversation), "text", "Just us");
        Notification n = waitFor("notification of the other chat", () -> posted());
        assertEquals("Just us", text(n, Notification.EXTRA_TEXT));
        tap(n);
        runStartedServices();
        waitUntil("conversation shown", () -> visibleTexts(chat).contains("Just us"));
        // No further TopBarActivity was started, so the switch happened inside the existing
        // screen.
        assertNull("no new screen", nextStarted(TopBarActivity.class));
    }
}
