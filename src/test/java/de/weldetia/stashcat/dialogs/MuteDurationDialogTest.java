package de.weldetia.stashcat.dialogs;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.fragments2.ChannelsFragmentTest;

/**
 * Muting a chat from its row's menu (MuteDurationDialog → /push/disable_notifications) and
 * unmuting it (/push/enable_notifications).
 */
public class MuteDurationDialogTest extends AppHarness {

    /** Seconds until the logged-in user's mute of the channel ends on the server (≤ 0: not muted). */
    private static long mutedFor(Peer anna, long channel) throws Exception {
        long until = anna.call("/channels/info", "channel_id", String.valueOf(channel))
                .getJSONObject("channels").getLong("muted");
        return until - System.currentTimeMillis() / 1000;
    }

    private static boolean mutedIconShown(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon).getVisibility() == View.VISIBLE;
    }

    private void choose(MainActivity main, String title) {
        clickRow(ChannelsFragmentTest.page(main, 0), rowWith(ChannelsFragmentTest.page(main, 0), title));
    }

    @Test
    public void muteForAnHourThenUnmute() throws Exception {
        Peer anna = peer(ANNA_KEY);
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = ChannelsFragmentTest.page(main, 0);

        choose(main, "Hidden");
        choosePopupItem("Mute");
        MuteDurationDialog dialog = waitForFragment(main, MuteDurationDialog.class);
        assertTrue(visibleTexts(dialog.getView()).contains("1 week"));
        clickText(dialog.getView(), "1 hour");
        waitUntil("muted icon", () -> mutedIconShown(list, rowWith(list, "Hidden")));
        long left = mutedFor(anna, 32);
        assertTrue("muted for " + left + " s", left > 3500 && left <= 3600);

        choose(main, "Hidden");
        choosePopupItem("Unmute"); // a muted chat is unmuted at once, without the chooser
        waitUntil("muted icon gone", () -> !mutedIconShown(list, rowWith(list, "Hidden")));
        assertTrue(mutedFor(anna, 32) < 0);
    }

    /** The chooser left with back can be opened again (only one mute chooser is shown at a time). */
    @Test
    public void chooserOpensAgainAfterBack() {
        MainActivity main = logIn(ANNA_KEY);
        choose(main, "Board room");
        choosePopupItem("Mute");
        waitForFragment(main, MuteDurationDialog.class).getDialog().onBackPressed();
        waitUntil("chooser closed", () -> main.getSupportFragmentManager().findFragmentByTag("Chooser") == null);

        choose(main, "Board room");
        choosePopupItem("Mute");
        assertTrue(visibleTexts(waitForFragment(main, MuteDurationDialog.class).getView()).contains("1 hour"));
    }

    /** Taps the clickable row that shows the text. */
    private static void clickText(View root, String text) {
        View row = null;
        for (View v : root.getTouchables()) {
            if (visibleTexts(v).contains(text)) {
                row = v;
            }
        }
        assertTrue(text, row != null && row.performClick());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
