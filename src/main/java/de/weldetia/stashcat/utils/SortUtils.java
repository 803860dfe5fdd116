package de.weldetia.stashcat.utils;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.SortField;
import de.weldetia.stashcat.model.enums.SortOrder;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.sorting.NumericAwareComparator;
import de.weldetia.stashcat_api.model.user.User;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Orders users by the name field and direction the user chose in the view settings.
 */
public class SortUtils {

    private static final NumericAwareComparator comparator = new NumericAwareComparator();

    /**
     * Sorts in place with the stored sort field and order.
     */
    public static void sort(List<User> users) {
        SettingsManager settings = App.getFileCache();
        final SortField field = settings.getNotificationFilter();
        final SortOrder order = settings.getNotificationSortOrder();
        Collections.sort(users, (u1, u2) -> compareUsers(u1, u2, field, order));
    }

    /**
     * Compares by the chosen name first and the other name second, ignoring case; DOWN reverses
     * the result.
     */
    public static int compareUsers(User u1, User u2, SortField field, SortOrder order) {
        String first1 = u1.getFirstName().toLowerCase(Locale.getDefault());
        String last1 = u1.getLastName().toLowerCase(Locale.getDefault());
        String first2 = u2.getFirstName().toLowerCase(Locale.getDefault());
        String last2 = u2.getLastName().toLowerCase(Locale.getDefault());
        int result;
        if (field == SortField.LAST_NAME) {
            result = comparator.compare(last1, last2);
            if (result == 0) result = comparator.compare(first1, first2);
        } else {
            result = comparator.compare(first1, first2);
            if (result == 0) result = comparator.compare(last1, last2);
        }
        return order == SortOrder.DOWN ? -result : result;
    }
}
