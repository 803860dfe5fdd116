/*
 * Drives the chat screen through the UI helpers inherited from AppHarness and checks each outcome
 * both in the views and on the server through Peer calls. shown reads the messages straight out of
 * the ChatFragment adapter in the activity's container, and texts turns them into their texts, so
 * most assertions compare texts rather than views. Each test first puts data on the server through
 * a peer, then opens the channel, then waits for the screen to catch up before asserting.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * The chat screen as the user reaches it: channels tab → tap a channel's picture → TopBarActivity
 * with ChatFragment (open, read, page older, send, typing, files tab).
 */
public class ChatFragmentTest extends AppHarness {

    /**
     * Login key that peer() uses to act as the second member of the channel; other test classes
     * spell out the same value literally.
     */
    static final String BERND_KEY = "LOGIN-BERND-2b81d4";

    /**
     * Walks the adapter only up to getItemCount rather than taking getItems whole, so the result
     * holds just the items the adapter reports. The cast fails with ClassCastException if another
     * fragment, such as the member list, sits in the container.
     */
    static List<Message> shown(TopBarActivity chat) {
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.container);
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            out.add(fragment.adapter.getItems().get(i));
        }
        return out;
    }

    /**
     * Texts in adapter order; tests call indexOf on this list to pick a row's Message out of
     * shown, which works because both lists come from the same adapter in the same order.
     */
    static List<String> texts(TopBarActivity chat) {
        List<String> out = new ArrayList<>();
        for (Message m : shown(chat)) {
            out.add(m.getText());
        }
        return out;
    }

    @Test
    public void openedChannelShowsItsTitleMembersAndMessagesOfThisChatOnly() throws Exception {
        // Sent before the chat opens, so the message has to be part of what the screen loads on
        // opening.
        peer(BERND_KEY).call("/message/send", "channel_id", "30", "text", "hello from bernd");
        TopBarActivity chat = openChannel("General");
        waitUntil("title, member count and message",
                () -> visibleTexts(chat).containsAll(List.of("General", "3 members", "hello from bernd")));

        // Anna on another device writes in two chats; only this chat's message joins the list.
        Peer annaElsewhere = peer(ANNA_KEY);
        // The channel-31 message is the negative case: assertFalse is checked only after the later
        // channel-30 message has shown up, which gives the earlier one time to arrive if it were
        // wrongly let in.
        annaElsewhere.call("/message/send", "channel_id", "31", "text", "board only");
        annaElsewhere.call("/message/send", "channel_id", "30", "text", "general too");
        waitUntil("pushed message", () -> texts(chat).contains("general too"));
        assertFalse(texts(chat).contains("board only"));
    }

    /** The chat's header is its whole title: back arrow at the left, avatar, name; the member list shows its own title. */
    @Test
    public void headerShowsTheChatOnceAndTheMemberListItsOwnTitle() throws Exception {
        TopBarActivity chat = openChannel("General");
        // find takes the first Toolbar under the decor view; both the chat header and, after the
        // click below, the member list's title are read from this same Toolbar.
        android.support.v7.widget.Toolbar toolbar = find(chat.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        waitUntil("header", () -> visibleTexts(toolbar).contains("3 members"));
        android.view.View header = chat.getSupportActionBar().getCustomView();
        // A width of 0 means the Toolbar shows no title text of its own, so the chat's name
        // appears once, in the custom header only.
        assertEquals(0, titleWidth(toolbar));
        assertEquals(List.of("General", "3 members"), visibleTexts(header));
        // Both left edges at 0 mean the header and its back arrow start flush at the left, with
        // nothing in front of them.
        assertTrue(header.getLeft() == 0 && header.findViewById(R.id.home_up).getLeft() == 0);
        assertTrue(header.findViewById(R.id.iv_avatar).getLeft() < header.findViewById(R.id.ll_click_area).getLeft());

        click(chat, R.id.ll_click_area);
        waitForFragment(chat, ChatMemberListFragment.class);
        // Gives the member list time to lay out its title before titleWidth reads the child's
        // width.
        settle(100);
        assertTrue(titleWidth(toolbar) > 0);
        assertEquals("Information", visibleTexts(toolbar).get(0));
    }

    /** Width of the Toolbar's own title view as laid out (0 when it has none). */
    static int titleWidth(android.support.v7.widget.Toolbar toolbar) {
        // Only direct children are checked, and the one whose text equals the Toolbar's title
        // counts; for a Toolbar without a title text view this returns 0.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            android.view.View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.TextView && child.isShown()
                    && ((android.widget.TextView) child).getText().equals(toolbar.getTitle())) {
                return child.getWidth();
            }
        }
        return 0;
    }

    @Test
    public void typedTextIsSentAndItsRowTurnsFromSendingToSent() throws Exception {
        TopBarActivity chat = openChannel("General");
        type(chat, R.id.message_input, "hi bernd");
        click(chat, R.id.send);
        waitUntil("pending row", () -> texts(chat).contains("hi bernd"));
        // Right after the click the row exists but its state is still SENDING; it leaves that
        // state only after runStartedServices below.
        assertEquals(DeliveryStatus.SENDING, shown(chat).get(texts(chat).indexOf("hi bernd")).getReadState());

        runStartedServices();
        // Waits for any state other than SENDING and then checks for exactly TRANSMITTED, so a
        // failed send shows up as a wrong value rather than a timeout.
        waitUntil("sent row", () -> shown(chat).get(texts(chat).indexOf("hi bernd")).getReadState() != DeliveryStatus.SENDING);
        assertEquals(DeliveryStatus.TRANSMITTED, shown(chat).get(texts(chat).indexOf("hi bernd")).getReadState());
        // Exactly one row with this text: the server's copy must take the pending row's place
        // instead of being added beside it.
        assertEquals(1, Collections.frequency(texts(chat), "hi bernd"));
        // Reads channel 30 as the other member to show the message really reached the server, not
        // just the local list.
        assertTrue(peer(BERND_KEY).call("/message/content", "channel_id", "30").toString().contains("\"hi bernd\""));
    }

    @Test
    public void scrollingToTheOldestLoadsOlderMessages() throws Exception {
        Peer annaElsewhere = peer(ANNA_KEY);
        annaElsewhere.call("/channels/create", "company", "1", "channel_name", "Paging", "password", "",
                "encrypted", "false", "description", "");
        // Pulls the new channel's id out of the raw JSON text with a regex that expects "id" right
        // before "name":"Paging"; if nothing matches, replaceAll returns the whole JSON string
        // unchanged.
        String id = annaElsewhere.call("/channels/subscripted", "company", "1").toString()
                .replaceAll(".*\"id\":(\\d+),\"name\":\"Paging\".*", "$1");
        // 62 messages, enough that the first load holds page 62 but not page 1, as the assertFalse
        // below confirms.
        for (int i = 1; i <= 62; i++) {
            annaElsewhere.call("/message/send", "channel_id", id, "text", "page " + i);
        }
        TopBarActivity chat = openChannel("Paging");
        waitUntil("newest page", () -> texts(chat).contains("page 62"));
        assertFalse(texts(chat).contains("page 1"));

        RecyclerView messages = chat.findViewById(R.id.messages);
        // The last adapter position is the oldest message here, the end from which the drag below
        // asks for more.
        messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
        settle(100);
        long t = SystemClock.uptimeMillis();
        // A hand-made down, move by 200 px, up sequence sharing downTime t, so the list receives a
        // user drag and not only the programmatic scroll above.
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        waitUntil("oldest page", () -> texts(chat).contains("page 1"));
    }

    @Test
    public void typingIsSentToTheOthersAndTheirTypingIsShown() throws Exception {
        // Bernd's peer connects to the push host and listens for user-started-typing before the
        // chat opens, so the event caused by typing below is not missed.
        Peer bernd = peer(BERND_KEY).connect(server.pushHost(), "user-started-typing");
        TopBarActivity chat = openChannel("General");
        type(chat, R.id.message_input, "h");
        waitUntil("Bernd told that Anna types", () -> !bernd.received("user-started-typing").isEmpty());
        // Arrays.toString of the first event's arguments, so the assertion fixes both their order
        // and their values.
        assertEquals("[channel, 1, 30]", java.util.Arrays.toString(bernd.received("user-started-typing").get(0)));

        // The reverse direction: the other peer announces typing in channel 30 with its own device
        // id and client key, and the screen must show the typing bar with its name.
        bernd.emit("started-typing", bernd.deviceId(), bernd.clientKey(), "channel", "30");
        waitUntil("typing bar", () -> chat.findViewById(R.id.fl_is_typing).isShown()
                && visibleTexts(chat).contains("Bernd Brandt is typing…"));
    }

    /** The chat menu's "Files" shows the chat's files (ChatFilesFragment); its "Messages" leads back. */
    @Test
    public void filesItemShowsTheChatsFilesAndMessagesLeadsBack() throws Exception {
        // Uploaded into channel 30 before the chat opens, so the files page has exactly this one
        // file to list.
        peer(BERND_KEY).upload("channel", 30, "minutes.txt", "m".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        TopBarActivity chat = openChannel("General");
        android.support.v7.widget.Toolbar toolbar = find(chat.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        // Triggers the menu item by the id MenuAction gives instead of a tap; assertTrue fails if
        // no item with that id is found or it is not handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(BaseChatFragment.MenuAction.Files.getValue(), 0));
        ChatFilesFragment files = waitForFragment(chat, ChatFilesFragment.class);
        RecyclerView list = find(files.getView(), RecyclerView.class);
        // The adapter may still be null while the fragment loads, so it is checked first; then
        // exactly one entry, named as uploaded.
        waitUntil("the chat's file listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && "minutes.txt".equals(((de.weldetia.stashcat.adapters.chats.FileListAdapter) list.getAdapter()).getItemAt(0).getFile().getName()));

        // The Messages item must bring the ChatFragment back into the same activity.
        assertTrue(toolbar.getMenu().performIdentifierAction(BaseChatFragment.MenuAction.Messages.getValue(), 0));
        waitForFragment(chat, ChatFragment.class);
    }
}
