package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;

/**
 * The chats tab: the server's conversations on a swipe, the search filtering them by their
 * members' names and archiving one from its menu.
 */
public class ConversationListFragmentTest extends AppHarness {

    /** The user opens the chats tab and pulls the list down. */
    private RecyclerView swipeChats(MainActivity main) {
        main.getTabLayout().getTabAt(1).select();
        ((ConversationListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_main + ":1")).onRefresh();
        return ChannelsFragmentTest.page(main, 1);
    }

    private static long conversation(Peer peer, String members, String text) throws Exception {
        String id = peer.call("/message/createConversation", "members", members)
                .getJSONObject("conversation").getString("id");
        peer.call("/message/send", "conversation_id", id, "text", text);
        return Long.parseLong(id);
    }

    @Test
    public void swipeListsConversationsWithLastMessage() throws Exception {
        conversation(peer("LOGIN-CLARA-95e0f1"), "[1]", "See you at ten");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeChats(main);

        int row = rowWith(list, "Clara, Anna");
        waitUntil("last message", () -> visibleTexts(ChannelsFragmentTest.row(list, row))
                .containsAll(List.of("Clara Cordes: See you at ten", "1")));
    }

    @Test
    public void searchFiltersConversationsByMemberName() throws Exception {
        conversation(peer("LOGIN-BERND-2b81d4"), "[1]", "Ping");
        conversation(peer("LOGIN-CLARA-95e0f1"), "[1,4]", "Pong");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeChats(main);
        waitUntil("both listed", () -> visibleTexts(list).containsAll(List.of("Bernd Brandt: Ping", "Clara Cordes: Pong")));

        // the chats' messages load in the background and each load shows the whole list again
        // (onMessagesLoaded): the user types once the screen is still
        settle(2000);
        ChannelsFragmentTest.search(main, "DORN"); // Dirk's last name: only the chat he is in
        waitUntil("filtered", () -> !visibleTexts(list).contains("Bernd Brandt: Ping"));
        assertTrue(visibleTexts(list).contains("Clara Cordes: Pong"));
    }

    @Test
    public void archiveRemovesConversation() throws Exception {
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        long id = conversation(bernd, "[1,4]", "To be archived");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeChats(main);

        clickRow(list, rowWith(list, "Bernd Brandt: To be archived"));
        choosePopupItem("Archive");
        waitUntil("row gone", () -> !visibleTexts(list).contains("Bernd Brandt: To be archived"));
        Peer anna = peer(ANNA_KEY);
        List<String> archived = List.of(anna.call("/message/conversations", "archive", "1").toString());
        assertTrue(archived.get(0).contains("\"id\":" + id));
        assertFalse(anna.call("/message/conversations").toString().contains("\"id\":" + id));
    }
}
