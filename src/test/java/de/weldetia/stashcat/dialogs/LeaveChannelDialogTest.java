/*
 * Leaves a channel through its row's popup menu and confirmation dialog. The test then checks that
 * the row disappears from the channel list while other channels remain, and that the server no
 * longer lists the user as a member.
 */
package de.weldetia.stashcat.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.fragments2.ChannelsFragmentTest;

/**
 * Leaving a channel from its row's menu (LeaveChannelDialog → /channels/leave). Deleting one
 * from its info screen: chat2/ChatMemberListFragmentTest.
 */
public class LeaveChannelDialogTest extends AppHarness {

    @Test
    public void leaveChannelFromTheList() throws Exception {
        Peer anna = peer(ANNA_KEY);
        MainActivity main = logIn(ANNA_KEY);
        // Page 0 of the main pager is the channel list.
        RecyclerView list = ChannelsFragmentTest.page(main, 0);

        clickRow(list, rowWith(list, "Board room"));
        choosePopupItem("Leave");
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // "Leave"
        // The list is updated asynchronously after the leave request, so the row's removal is
        // polled.
        waitUntil("row gone", () -> !visibleTexts(list).contains("Board room"));
        // Only the left channel is removed; the other rows stay.
        assertTrue(visibleTexts(list).contains("General"));
        // The server's channel info for id 31 must report is_member false for the user.
        assertFalse(anna.call("/channels/info", "channel_id", "31").getJSONObject("channels")
                .getJSONObject("membership").getBoolean("is_member"));
    }
}
