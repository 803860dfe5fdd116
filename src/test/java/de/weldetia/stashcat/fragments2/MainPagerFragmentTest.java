/*
 * Checks the main screen's tab titles and order. It then selects tabs and waits until
 * MainPagerFragment's ViewPager shows the matching page and the FAB is hidden or shown for that
 * page.
 */
package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;

/**
 * The main screen's tabs switch the pager's pages; the button shows only on pages that have an
 * action for it (the badges: customs/UnreadBadgeManagerTest).
 */
public class MainPagerFragmentTest extends AppHarness {

    @Test
    public void tabsSwitchPagesAndButton() {
        MainActivity main = logIn(ANNA_KEY);
        TabLayout tabs = main.getTabLayout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Tab index i is pager page i: 1 is Chats, 2 is Contacts, 4 is Notifications, as the other
        // tests use them.
        assertEquals(List.of("Channels", "Chats", "Contacts", "Files", "Notifications"), titles);
        MainPagerFragment pager = waitForFragment(main, MainPagerFragment.class);
        View fab = main.findViewById(R.id.fab);

        tabs.getTabAt(2).select();
        // Contacts hides the FAB. Both parts of the condition are polled together, because the
        // page switch and the button change may not happen at once.
        waitUntil("contacts shown, no button", () -> pager.getViewPager().getCurrentItem() == 2 && !fab.isShown());
        tabs.getTabAt(1).select();
        // Switching back to Chats must show the FAB again, so the button follows each page change.
        waitUntil("chats shown with button", () -> pager.getViewPager().getCurrentItem() == 1 && fab.isShown());
    }
}
