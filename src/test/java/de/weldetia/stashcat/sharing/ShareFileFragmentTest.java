/*
 * This Robolectric test, built on FilesTab's file helpers, shares an uploaded cloud file into a
 * channel and checks the result on the server. It uploads a file and confirms that the share row
 * is not shown in the details. It then opens the picker the way that row would, picks General,
 * confirms, and runs the services the app started. A second session then polls channel 30 until a
 * message carries exactly that file.
 */
package de.weldetia.stashcat.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.channels.ChannelAdapter;
import de.weldetia.stashcat_api.model.cloud.File;

/**
 * Sharing a cloud file into a channel: the picker (channels / conversations tabs), the
 * confirmation, then the message with the file on the server.
 * In this build flavour the details drawer hides its "share" row (FileDetailsPanel), so the test
 * opens the picker as that row does: MainActivity.openChatById(file id).
 */
public class ShareFileFragmentTest extends FilesTab {

    @Test
    public void fileIsSentIntoTheChosenChannel() throws Exception {
        main = logIn(ANNA_KEY);
        // Five hundred zero bytes are enough for the upload, because only the returned file's id
        // is used afterwards.
        File file = upload("agenda.pdf", new byte[500], 0);
        openFiles();
        details("agenda.pdf");
        assertFalse(main.findViewById(R.id.ll_share).isShown());

        // openChatById is called with the file's id, not a chat id, to open the share picker.
        main.openChatById(file.getId());
        TopBarActivity picker = follow(TopBarActivity.class);
        ShareFileFragment share = waitForFragment(picker, ShareFileFragment.class);
        // The title and subtitle mark the picker as a share of this file, by name.
        assertEquals(main.getString(R.string.title_share_content), picker.getSupportActionBar().getTitle().toString());
        assertTrue(picker.getSupportActionBar().getSubtitle().toString().contains("agenda.pdf"));
        ChannelListFragment channels = waitForFragment(picker, ChannelListFragment.class);
        RecyclerView list = channels.getView().findViewById(R.id.recyclerView);
        waitUntil("channels listed", () -> visibleTexts(list).contains("General"));
        // General's position is taken from the adapter's items, not from the visible rows. If no
        // item matches, the position stays -1, and if several match, the last one wins.
        int general = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((ChannelAdapter) list.getAdapter()).getItems().get(i).getName().equals("General")) {
                general = i;
            }
        }
        clickRow(list, general);
        AlertDialog confirm = (AlertDialog) waitFor("confirmation", FilesTab::shownDialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runStartedServices is called only once the picker is finishing, that is, after the
        // confirmation has been handled.
        waitUntil("picker closed", picker::isFinishing);
        runStartedServices();

        Peer bernd = peer("LOGIN-BERND-2b81d4");
        waitUntil("message with the file in General", () -> {
            try {
                // Up to 30 messages from offset 0 of channel 30 are read. A message counts only if
                // its single file has the uploaded id.
                JSONArray messages = bernd.call("/message/content", "channel_id", "30", "source", "channel",
                        "limit", "30", "offset", "0").getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    JSONArray files = messages.getJSONObject(i).optJSONArray("files");
                    if (files != null && files.length() == 1 && files.getJSONObject(0).getLong("id") == file.getId()) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
