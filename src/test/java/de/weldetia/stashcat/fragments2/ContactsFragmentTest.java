/*
 * Drives the contacts tab (page index 2) as the ANNA_KEY user. Opening the Office group swaps the
 * same RecyclerView's rows from groups to that group's members, and back swaps them back without
 * closing MainActivity. A member's profile opens in a TopBarActivity, and its send button opens a
 * ChatFragment in another one. The chat that opens is checked against the only conversation the
 * other peer sees on the server.
 */
package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.fragments.ContactFragment;
import de.weldetia.stashcat_api.model.base.BaseChat;

/**
 * The contacts tab: groups, a group's users and back to the groups; a user's profile and a
 * message to him (ContactFragment → ChatCreator → /message/createConversation).
 */
public class ContactsFragmentTest extends AppHarness {

    /**
     * Shared start of both tests: it selects tab 2, takes pager page 2 and taps the Office row.
     * The final rowWith result is dropped; the call only checks that a member row is listed before
     * the list is handed back.
     */
    private RecyclerView officeMembers(MainActivity main) {
        main.getTabLayout().getTabAt(2).select();
        RecyclerView list = ChannelsFragmentTest.page(main, 2);
        clickInRow(list, rowWith(list, "Office"), R.id.touchArea);
        rowWith(list, "Clara Cordes");
        return list;
    }

    @Test
    public void groupShowsItsUsersAndBackShowsGroups() {
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = officeMembers(main);
        assertTrue(visibleTexts(list).containsAll(List.of("Anna Admin", "Bernd Brandt")));
        // "Board" is a group row, so its absence shows that the members have replaced the groups
        // rather than being added to them.
        assertFalse(visibleTexts(list).contains("Board"));

        // Back is handled inside the page: the group rows return in the same list and the activity
        // is not finishing.
        back();
        rowWith(list, "Board");
        assertFalse(main.isFinishing());
    }

    @Test
    public void contactProfileSendsMessage() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = officeMembers(main);
        clickInRow(list, rowWith(list, "Bernd Brandt"), R.id.touchArea);
        TopBarActivity profile = follow(TopBarActivity.class);
        waitForFragment(profile, ContactFragment.class);
        assertTrue(visibleTexts(profile).containsAll(List.of("Bernd Brandt", "In the office")));

        click(profile, R.id.bn_send_message);
        TopBarActivity chat = follow(TopBarActivity.class);
        // The ChatFragment gets the opened chat as the "chat" parcelable argument, which holds the
        // id to compare with the server.
        BaseChat opened = waitForFragment(chat, ChatFragment.class).getArguments().getParcelable("chat");
        // Seen from the messaged user's side, exactly one conversation must exist, so pressing
        // send created a single conversation whose id is the one the app opened.
        JSONArray conversations = peer("LOGIN-BERND-2b81d4").call("/message/conversations").getJSONArray("conversations");
        assertEquals(1, conversations.length());
        assertEquals(conversations.getJSONObject(0).getLong("id"), opened.getId());
    }
}
