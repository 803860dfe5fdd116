/*
 * The test clicks the hidden view entry directly and picks index 1 in the sort-field and
 * sort-order dialogs through choose. It then checks the chosen labels on screen. Finally, it
 * checks that SortUtils.compareUsers, fed with the stored settings, orders two users accordingly.
 */
package de.weldetia.stashcat.preferences2;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.SortUtils;
import de.weldetia.stashcat_api.model.user.User;

/**
 * View preferences: contact sort field and order. The hub hides the entry by the flavour check;
 * the test taps that hidden entry.
 */
public class ViewPreferenceTest extends AppHarness {

    @Test
    public void contactsAreSortedByTheChosenFieldAndOrder() throws Exception {
        TopBarActivity a = openSettings(ANNA_KEY);
        // performClick works although the entry is hidden.
        a.findViewById(R.id.ll_view).performClick();
        waitForFragment(a, ViewPreferenceFragment.class);
        choose(a, R.id.ll_sort_by, 1);
        choose(a, R.id.ll_sort_order, 1);
        // Index 1 is expected to be the last-name field and the descending order.
        assertTrue(visibleTexts(a).contains(a.getString(R.string.sort_lastname)));
        assertTrue(visibleTexts(a).contains(a.getString(R.string.sort_down)));

        // Anna Zander before Bernd Abel: by last name, descending
        User anna = new User(new JSONObject("{\"id\":11,\"first_name\":\"Anna\",\"last_name\":\"Zander\"}"));
        User bernd = new User(new JSONObject("{\"id\":12,\"first_name\":\"Bernd\",\"last_name\":\"Abel\"}"));
        SettingsManager settings = App.getSettings();
        // A negative result puts the Zander user first. With last names sorted descending, Zander
        // comes before Abel.
        assertTrue(SortUtils.compareUsers(anna, bernd, settings.getNotificationFilter(), settings.getNotificationSortOrder()) < 0);
    }

    /**
     * Opens the row's list dialog, clicks the item at the given index and confirms. getChildAt
     * only finds items that are laid out on screen.
     */
    void choose(TopBarActivity a, int row, int item) {
        click(a, row);
        ListView list = ((AlertDialog) shownDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
