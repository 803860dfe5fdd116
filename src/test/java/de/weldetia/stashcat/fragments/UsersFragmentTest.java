/*
 * Starts a one-to-one conversation: it selects the chats tab, opens the user picker from the
 * floating button, picks another user and applies. The chat that opens must have the id of the
 * first conversation the server returns, and that conversation must have two members. The picker
 * must list neither the logged-in user nor an unknown-user entry.
 */
package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat_api.model.base.BaseChat;

/**
 * A new conversation from the chats tab's button: UsersFragment → ChatCreator →
 * /message/createConversation → the chat opens.
 */
public class UsersFragmentTest extends AppHarness {

    @Test
    public void chosenUserGetsConversation() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        // Selects the tab at index 1, the chats tab, so the floating button opens the user picker.
        main.getTabLayout().getTabAt(1).select();
        click(main, R.id.fab);
        TopBarActivity users = follow(TopBarActivity.class);
        waitForFragment(users, UsersFragment.class);
        RecyclerView list = users.findViewById(R.id.recycler_view);

        int clara = rowWith(list, "Clara Cordes");
        List<String> shown = visibleTexts(list);
        // The logged-in user and entries without a name must be left out of the list.
        assertFalse(shown.toString(), shown.contains("Anna Admin") || shown.contains("Unknown user"));
        clickRow(list, clara);
        clickMenu(users, R.id.action_apply);

        TopBarActivity chat = follow(TopBarActivity.class);
        BaseChat opened = waitForFragment(chat, ChatFragment.class).getArguments().getParcelable("chat");
        // Index 0 is taken as the new conversation, which holds only when the user had none
        // before.
        JSONObject onServer = peer(ANNA_KEY).call("/message/conversations").getJSONArray("conversations").getJSONObject(0);
        assertEquals(onServer.getLong("id"), opened.getId());
        assertEquals(2, onServer.getJSONArray("members").length());
    }
}
