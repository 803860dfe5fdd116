/*
 * Creates a channel through the chooser opened from the channels tab's button: it types the name,
 * applies, and expects the chat to replace the form. It then checks that the server lists the
 * channel as not encrypted and that the channels page shows it after going back. The chooser
 * helper is public and static so other tests can open the same chooser.
 */
package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.fragments2.ChannelsFragmentTest;

/**
 * A new channel from the channels tab's button (chooser → CreateChannelFragment →
 * /channels/create); its chat replaces the form and the channel is listed.
 */
public class CreateChannelFragmentTest extends AppHarness {

    /** The channels tab's button, then the chooser's row. */
    public static void chooseFromFab(MainActivity main, String row) {
        main.findViewById(R.id.fab).performClick();
        // Idling the main looper runs the posted work that adds the chooser, so the lookup by tag
        // can find it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chooser = main.getSupportFragmentManager().findFragmentByTag("Chooser");
        assertTrue(chooser instanceof ChooserDialog);
        View tapped = null;
        for (View v : chooser.getView().getTouchables()) {
            if (visibleTexts(v).contains(row)) {
                // There is no break, so a later match in touchables order replaces an earlier one.
                tapped = v; // the innermost clickable view showing the text
            }
        }
        // The row text is the failure message, and performClick must report that the click was
        // handled.
        assertTrue(row, tapped != null && tapped.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newChannelOpensAndIsListed() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        chooseFromFab(main, "New channel");
        TopBarActivity form = follow(TopBarActivity.class);
        waitForFragment(form, CreateChannelFragment.class);
        type(form, R.id.et_name, "Projects");
        clickMenu(form, R.id.action_apply);

        waitForFragment(form, ChatFragment.class);
        waitUntil("title", () -> visibleTexts(form).contains("Projects"));
        JSONArray channels = peer(ANNA_KEY).call("/channels/subscripted").getJSONArray("channels");
        JSONObject created = null;
        // Scans all subscribed channels; if names repeat, the last match is kept.
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("name").equals("Projects")) {
                created = channels.getJSONObject(i);
            }
        }
        assertEquals(false, created.getBoolean("encrypted"));
        back();
        // Finding the row on page 0 after going back shows that the channel list now contains it.
        rowWith(ChannelsFragmentTest.page(main, 0), "Projects");
    }
}
