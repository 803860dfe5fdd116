/*
 * As the logged-in user, opens the join list from the channels tab's button and joins a channel
 * that another user created beforehand through the API. Membership is then checked with the
 * server's subscribed-channels call. In the password case, a wrong password first brings the
 * join-failed dialog, which is dismissed, and then the same list is used again with the right one.
 * The one-element screen array lets the helper return the list and also hand back the activity it
 * followed into.
 */
package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;

/**
 * Finding and joining a channel from the channels tab's button (ChannelListFragment:
 * /channels/visible and /channels/recommendations, then /channels/join), with a password for a
 * protected one.
 */
public class ChannelListFragmentTest extends AppHarness {

    /**
     * Returns the list and stores the followed activity in screen[0], so the caller must pass an
     * array of length one.
     */
    private RecyclerView openChannelList(MainActivity main, TopBarActivity[] screen) {
        CreateChannelFragmentTest.chooseFromFab(main, "Join channel");
        screen[0] = follow(TopBarActivity.class);
        waitForFragment(screen[0], ChannelListFragment.class);
        RecyclerView list = screen[0].findViewById(R.id.recycler);
        // Waiting for a channel that is always present makes sure the list has loaded before it is
        // scrolled.
        waitUntil("all channels", () -> visibleTexts(list).contains("General"));
        // Brings the rows near the end into view before they are searched.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // the user scrolls down
        return list;
    }

    private static boolean isMember(String channel) throws Exception {
        // Searches the raw JSON text with quotes on both sides of the name, so a channel whose
        // name only contains this one does not count.
        return peer(ANNA_KEY).call("/channels/subscripted").toString().contains("\"name\":\"" + channel + "\"");
    }

    @Test
    public void joinAfterConfirming() throws Exception {
        peer("LOGIN-CLARA-95e0f1").call("/channels/create", "company", "1", "channel_name", "Open house");
        MainActivity main = logIn(ANNA_KEY);
        TopBarActivity[] screen = new TopBarActivity[1];
        RecyclerView list = openChannelList(main, screen);

        clickRow(list, rowWith(list, "Open house"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // "Yes"
        waitForFragment(screen[0], ChatFragment.class);
        assertTrue(isMember("Open house"));
    }

    @Test
    public void protectedChannelNeedsItsPassword() throws Exception {
        peer("LOGIN-CLARA-95e0f1").call("/channels/create", "company", "1", "channel_name", "Vault", "password", "v-secret");
        MainActivity main = logIn(ANNA_KEY);
        TopBarActivity[] screen = new TopBarActivity[1];
        RecyclerView list = openChannelList(main, screen);

        clickRow(list, rowWith(list, "Vault"));
        ((EditText) ((AlertDialog) shownDialog()).findViewById(android.R.id.custom).getTouchables().get(0)).setText("guess");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("join failed", () -> shownDialog() != null && visibleTexts(shownDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.error_channel_join_failed)));
        // Closes the error dialog so the row can be tapped again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        clickRow(list, rowWith(list, "Vault"));
        ((EditText) ((AlertDialog) shownDialog()).findViewById(android.R.id.custom).getTouchables().get(0)).setText("v-secret");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForFragment(screen[0], ChatFragment.class);
        assertTrue(isMember("Vault"));
    }
}
