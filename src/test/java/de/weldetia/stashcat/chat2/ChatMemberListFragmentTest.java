/*
 * Drives the chat info page of a channel or conversation after logging in as Anna, and checks each
 * change on the server through a peer. openInfo reaches the page as a user would: log in, pick a
 * tab, tap the chat's row, then tap the chat title. memberAction performs one step of the member
 * menu, a row click, a popup choice and the dialog's negative button, then waits for the toast
 * that reports it. channel and member read the server's current state, so assertions do not rest
 * on what the screen shows.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments2.ChannelsFragment;
import de.weldetia.stashcat.fragments2.ConversationListFragment;

/**
 * Chat info (ChatMemberListFragment), reached from the chat's title: members, manager rights,
 * removing a member, channel password, renaming, deleting.
 */
public class ChatMemberListFragmentTest extends AppHarness {

    /** Logs in as Anna, opens the chat from the tab's list and its info from the title. */
    TopBarActivity openInfo(int tab, Class<? extends android.support.v4.app.Fragment> page, String name) {
        // tab is the index into the main TabLayout; the tests use 0 with ChannelsFragment and 1
        // with ConversationListFragment.
        MainActivity main = logIn(ANNA_KEY);
        main.getTabLayout().getTabAt(tab).select();
        RecyclerView list = waitForFragment(main, page).getView().findViewById(R.id.recyclerView);
        // Clicks the touchArea child inside the row found by the chat's visible name.
        clickInRow(list, rowWith(list, name), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        click(chat, R.id.ll_click_area);
        waitForFragment(chat, ChatMemberListFragment.class);
        return chat;
    }

    /**
     * Only the list's currently attached child views are searched, so the member's row has to be
     * laid out on screen to be found.
     */
    void memberAction(TopBarActivity info, String member, String item, String toast) {
        RecyclerView members = info.findViewById(R.id.recycler_view);
        // the row is clicked right where it is found: the list may re-sort after the last change
        android.view.View row = waitFor("row of " + member, () -> {
            for (int i = 0; i < members.getChildCount(); i++) {
                if (visibleTexts(members.getChildAt(i)).contains(member)) {
                    return members.getChildAt(i);
                }
            }
            return null;
        });
        // assertTrue fails if rl_item has no click listener to run.
        assertTrue(row.findViewById(R.id.rl_item).performClick());
        choosePopupItem(item);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(toast, () -> ShadowToast.showedToast(toast)); // a later toast may already cover it
    }

    /**
     * The channels object from /channels/info for the given id, asked as the peer passed in under
     * company 1.
     */
    static JSONObject channel(Peer anna, long id) throws Exception {
        return anna.call("/channels/info", "channel_id", String.valueOf(id), "company", "1").getJSONObject("channels");
    }

    /**
     * Linear search by id through the members array; returns null when the user is not a member,
     * which the removal test asserts.
     */
    static JSONObject member(JSONObject channel, long userId) throws Exception {
        org.json.JSONArray members = channel.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getLong("id") == userId) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void membersAreListedMadeManagerAndRemoved() throws Exception {
        Peer anna = peer(ANNA_KEY);
        TopBarActivity info = openInfo(0, ChannelsFragment.class, "General");
        waitUntil("members", () -> visibleTexts(info).containsAll(List.of("Anna Admin", "Bernd Brandt", "Clara Cordes")));

        memberAction(info, "Bernd Brandt", "Make manager", "The member is now a manager.");
        // Checked right after the toast without waiting, so the manager flag must already be on
        // the server when the success toast shows.
        assertTrue(member(channel(anna, 30), 2).getBoolean("manager"));
        memberAction(info, "Bernd Brandt", "Remove manager rights", "The manager rights were removed.");
        assertFalse(member(channel(anna, 30), 2).getBoolean("manager"));

        memberAction(info, "Clara Cordes", "Remove from channel", "The member was removed.");
        waitUntil("Clara gone", () -> !visibleTexts(info).contains("Clara Cordes"));
        assertEquals(null, member(channel(anna, 30), 3));
    }

    @Test
    public void channelPasswordMustBeTypedTwiceAlikeAndRenameShowsTheNewName() throws Exception {
        Peer anna = peer(ANNA_KEY);
        TopBarActivity info = openInfo(0, ChannelsFragment.class, "Hidden");
        click(info, R.id.ll_channel_password);
        Dialog dialog = shownDialog();
        ((TextView) dialog.findViewById(R.id.et_new_password)).setText("pw-one");
        ((TextView) dialog.findViewById(R.id.et_retry_password)).setText("pw-two");
        // The mismatch toast is asserted directly after the click, with no wait, so the two fields
        // are compared within the click itself.
        assertTrue(dialog.findViewById(R.id.bn_save).performClick());
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.et_retry_password)).setText("pw-one");
        // The same dialog stays usable after the refusal: fixing the second field and saving again
        // sets the password.
        assertTrue(dialog.findViewById(R.id.bn_save).performClick());
        waitUntil("password set", () -> "The password was set.".equals(ShadowToast.getTextOfLatestToast()));
        // protected is read for channel 32, the id this test expects for Hidden, as the rename
        // check below does too.
        assertTrue(channel(anna, 32).getBoolean("protected"));

        click(info, R.id.iv_rename_channel);
        Dialog rename = shownDialog();
        ((TextView) rename.findViewById(R.id.et_channel_name)).setText("Hidden corner");
        assertTrue(rename.findViewById(R.id.bn_save).performClick());
        // The new name must appear on the info page as well as on the server.
        waitUntil("new name", () -> visibleTexts(info).contains("Hidden corner"));
        assertEquals("Hidden corner", channel(anna, 32).getString("name"));
    }

    @Test
    public void conversationIsRenamed() throws Exception {
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        // Creates a conversation from the other side with member id 1 and reads its id back; the
        // message gives it content to list.
        long id = bernd.call("/message/createConversation", "members", "[1]").getJSONObject("conversation").getLong("id");
        bernd.call("/message/send", "conversation_id", String.valueOf(id), "text", "shall we name it?");
        TopBarActivity info = openInfo(1, ConversationListFragment.class, "Bernd, Anna");
        click(info, R.id.iv_rename_channel);
        Dialog rename = shownDialog();
        ((TextView) rename.findViewById(R.id.et_channel_name)).setText("Lunch plans");
        // the list was loaded a minute ago: the server's change notice is not throttled away (30 s)
        de.weldetia.stashcat.globals.App.getSettings().getTimeStorage()
                .setLastConversationUpdate(new java.util.Date(System.currentTimeMillis() - 60000));
        assertTrue(rename.findViewById(R.id.bn_save).performClick());
        waitUntil("new name", () -> visibleTexts(info).contains("Lunch plans"));
        // Checked through the other member's copy, so the rename reached the server and not just
        // this device.
        assertTrue(bernd.call("/message/conversation", "conversation_id", String.valueOf(id)).toString()
                .contains("\"name\":\"Lunch plans\""));
    }

    @Test
    public void deletedChannelIsGoneAndTheMainScreenComesBack() throws Exception {
        Peer anna = peer(ANNA_KEY);
        anna.call("/channels/create", "company", "1", "channel_name", "Short lived", "password", "",
                "encrypted", "false", "description", "");
        TopBarActivity info = openInfo(0, ChannelsFragment.class, "Short lived");
        click(info, R.id.ll_delete_channel);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil("deleted", () -> "The channel was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete the main screen must be started again.
        follow(MainActivity.class);
        // The subscription list is checked by a plain text search for the channel name.
        assertFalse(anna.call("/channels/subscripted", "company", "1").toString().contains("Short lived"));
    }
}
