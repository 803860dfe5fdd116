package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.chat2.ChatMemberListFragment;
import de.weldetia.stashcat_api.model.base.BaseChat;

/**
 * The channel tab, its search filter and what a channel row opens (the chat).
 */
public class ChannelsFragmentTest extends AppHarness {

    /** The list of the main pager's page (0 channels, 1 chats, 2 contacts, 4 notifications). */
    public static RecyclerView page(MainActivity main, int position) {
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + position);
        return page.getView().findViewById(R.id.recyclerView);
    }

    public static android.view.View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user opens the search of the shown page and types the query. */
    public static void search(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolBar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** The server's channels, with the unread count and the last message; a channel without messages shows none. */
    @Test
    public void channelsShowUnreadCountAndLastMessage() throws Exception {
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        bernd.call("/channels/join", "channel_id", "31", "password", "board-secret");
        bernd.call("/message/send", "channel_id", "31", "text", "Agenda is up");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = page(main, 0);

        waitUntil("last message and unread count", () -> visibleTexts(row(list, rowWith(list, "Board room")))
                .containsAll(List.of("Bernd Brandt: Agenda is up", "1")));
        assertEquals(2, visibleTexts(row(list, rowWith(list, "Hidden"))).size()); // name and date only
    }

    /** The search item filters the channels by name, ignoring case; clearing it shows all again. */
    @Test
    public void searchFiltersChannelsByName() {
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = page(main, 0);
        rowWith(list, "General");

        search(main, "bOA");
        waitUntil("only Board room", () -> !visibleTexts(list).contains("General"));
        assertTrue(visibleTexts(list).contains("Board room"));
        search(main, "");
        rowWith(list, "General");
    }

    /** The row's avatar opens the chat; its menu's "Info" opens the member list of that channel. */
    @Test
    public void rowOpensChatAndInfo() {
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = page(main, 0);

        clickInRow(list, rowWith(list, "General"), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        BaseChat shown = waitForFragment(chat, ChatFragment.class).getArguments().getParcelable("chat");
        assertEquals(30, shown.getId());
        back();

        clickRow(list, rowWith(list, "General"));
        choosePopupItem("Info");
        TopBarActivity info = follow(TopBarActivity.class);
        ChatMemberListFragment members = waitForFragment(info, ChatMemberListFragment.class);
        assertEquals(30, members.getArguments().getLong("chatID"));
        assertEquals("channel", members.getArguments().getString("type"));
        assertFalse(info.isFinishing());
    }
}
