/*
 * These Robolectric tests cover the notification settings page, its chat sound picker and its
 * do-not-disturb schedules, each opened from the settings hub by openNotificationSettings. Results
 * are read back from the local stores the page writes to, App settings, NotificationSettings and
 * DoNotDisturbStore, not from the server. DeviceSounds is registered as the "media" content
 * provider so the sound picker has rows to list. addScheduleAroundNow and pickTime build a
 * schedule whose window contains the current time.
 */
package de.weldetia.stashcat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.DoNotDisturbStore;
import de.weldetia.stashcat.model.NotificationSettings;

/**
 * Notification settings, their sound picker and do-not-disturb. The hub's entry to them is GONE in
 * this build (no other route leads there): the tests tap that hidden entry, which starts the page
 * as the code would.
 */
public class NotificationSettingsTest extends AppHarness {

    TopBarActivity openNotificationSettings(String key) {
        TopBarActivity hub = openSettings(key);
        // performClick on the view itself does not depend on the view being shown, so it works on
        // the entry the hub keeps out of sight.
        hub.findViewById(R.id.ll_notifications).performClick();
        waitForFragment(hub, NotificationSettingsFragment.class);
        return hub;
    }

    @Test
    public void switchesAreStoredAndPushCannotBeTurnedOnInThisBuild() {
        TopBarActivity a = openNotificationSettings(ANNA_KEY);
        // The starting censorship value is not fixed, so it is read first and the assertion below
        // only requires it to be flipped.
        boolean censored = App.getSettings().isNotificationCensorshipEnabled();
        a.findViewById(R.id.switch_noti_channels).performClick();
        a.findViewById(R.id.switch_notification_censorship).performClick();
        // Channel notifications are expected to start on, so one tap must leave them stored as
        // off.
        assertFalse(new NotificationSettings(a).getChannelsNotify());
        assertEquals(!censored, App.getSettings().isNotificationCensorshipEnabled());
        a.findViewById(R.id.switch_push).performClick(); // on → off
        assertFalse(App.getSettings().isPushEnabled());
        a.findViewById(R.id.switch_push).performClick(); // off → on: refused
        // Turning push back on is refused with a dialog carrying the socket service title, and
        // afterwards both the switch and the stored setting must be off.
        assertTrue(visibleTexts(waitFor("dialog", AppHarness::shownDialog).getWindow().getDecorView())
                .contains(a.getString(R.string.socket_service_enable_dialog_title)));
        assertFalse(((CompoundButton) a.findViewById(R.id.switch_push)).isChecked());
        assertFalse(App.getSettings().isPushEnabled());
    }

    /** The device's notification sounds (MediaStore): the Robolectric device has none, so the test provides two. */
    public static class DeviceSounds extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            String[][] sounds = uri.getPath().startsWith("/internal") ? new String[][]{{"7", "Chime"}, {"9", "Bell"}} : new String[0][];
            for (String[] sound : sounds) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A column named _id gets the sound's id and every other column gets its name,
                    // so a requested title column reads "Chime" or "Bell".
                    row[i] = columns[i].equals("_id") ? sound[0] : sound[1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started. The write and type methods
         * below do nothing, because the test only needs query.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenSoundIsStoredAndShown() {
        // DeviceSounds is registered under the "media" authority before the page opens, so the
        // sound picker's MediaStore queries reach it.
        Robolectric.setupContentProvider(DeviceSounds.class, "media");
        TopBarActivity a = openNotificationSettings("LOGIN-BERND-2b81d4");
        a.findViewById(R.id.ll_sound_chats).performClick();
        AlertDialog picker = (AlertDialog) shownDialog();
        ListView list = picker.getListView();
        // The test does not fix the order of the two sounds, so Bell's position is looked up: 0 if
        // it comes first, otherwise 1.
        int bell = "Bell".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(list.getChildAt(bell), bell, bell);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // 9 is the _id DeviceSounds gives Bell, so the stored chat sound is that id and the page
        // shows its name.
        assertEquals(9, new NotificationSettings(a).getChatSound());
        assertTrue(visibleTexts(a).contains("Bell"));
    }

    @Test
    public void doNotDisturbScheduleSilencesNowUntilSwitchedOffAndIsDeleted() {
        TopBarActivity a = openNotificationSettings("LOGIN-CLARA-95e0f1");
        click(a, R.id.ll_do_not_disturb);
        waitForFragment(a, DoNotDisturbFragment.class);
        // A schedule spanning the current time turns quiet mode on at once.
        addScheduleAroundNow(a);
        assertTrue(new DoNotDisturbStore(a).isQuietMode());

        RecyclerView first = a.findViewById(R.id.recyclerView);
        // Switching off the only schedule through its row switch must end quiet mode.
        first.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.switch_active).performClick();
        assertFalse(new DoNotDisturbStore(a).isQuietMode());
        addScheduleAroundNow(a); // switched on: its row takes the place of the first one's
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Tapping the row opens its action mode, whose second item is found by its id Menu.FIRST +
        // 1.
        clickInRow(list, 0, R.id.ll_item);
        // the row's action mode: Edit, Delete
        a.getWindow().getDecorView().findViewById(android.view.Menu.FIRST + 1).performClick();
        // Waiting on the adapter count lets the delete finish. The store must then agree on a
        // single schedule, and that schedule must still silence the current time.
        waitUntil("row removed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, new DoNotDisturbStore(a).getAll().size());
        assertTrue(new DoNotDisturbStore(a).isQuietMode());
    }

    void addScheduleAroundNow(TopBarActivity a) {
        click(a, R.id.floatingButton);
        waitForFragment(a, DoNotDisturbFragment2.class);
        Calendar now = Calendar.getInstance();
        // "from" is one hour before the current hour and "to" is one hour after, wrapped with %
        // 24. At 23:xx the window runs from 22 to 0, and at 0:xx from 23 to 1, so now lies inside
        // it even across midnight.
        pickTime(a, R.id.ll_from_date, (now.get(Calendar.HOUR_OF_DAY) + 23) % 24);
        pickTime(a, R.id.ll_to_date, (now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        click(a, R.id.action_apply);
        waitForFragment(a, DoNotDisturbFragment.class);
    }

    void pickTime(TopBarActivity a, int row, int hour) {
        click(a, row);
        TimePickerDialog picker = (TimePickerDialog) shownDialog();
        // The current minute is kept, so the window runs from about an hour before now to about an
        // hour after.
        picker.updateTime(hour, Calendar.getInstance().get(Calendar.MINUTE));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
