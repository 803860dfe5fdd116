/*
 * These Robolectric tests cover the global search opened from the main menu. openSearch logs in
 * and waits until the search has channels to work with. search then selects a tab, submits a query
 * and returns that tab's result list, whose rows each test checks. The message test first posts a
 * message from a second session so there is something to find, and the people test follows a
 * result into ContactFragment.
 */
package de.weldetia.stashcat.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import org.junit.Test;

import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.chat.SearchManager;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments.ContactFragment;

/**
 * The search from the main menu, with its channel, message (/search/messages) and people
 * tabs; a person found opens the profile.
 */
public class SearchFragmentTest extends AppHarness {

    private TopBarActivity openSearch() {
        MainActivity main = logIn(ANNA_KEY);
        clickMenu(main, R.id.action_global_search);
        TopBarActivity search = follow(TopBarActivity.class);
        waitForFragment(search, SearchFragment.class);
        // the screen loads the channels to search in the background; a search before that finds none
        waitUntil("channels to search loaded", () -> {
            try {
                // SearchManager keeps its channels in a private field, so reflection is the only
                // way the test can see when it is filled. If that field is renamed, this wait
                // fails with an AssertionError.
                java.lang.reflect.Field channels = SearchManager.class.getDeclaredField("channels");
                channels.setAccessible(true);
                return !((List<?>) channels.get(SearchManager.INSTANCE)).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return search;
    }

    /** The user picks the tab and submits the query; returns that tab's result list. */
    private RecyclerView search(TopBarActivity search, int tab, String query) {
        // The tab is selected first and the query is then submitted, because true in setQuery
        // submits at once. The list is read from the page of that tab.
        find(search.getAppBarLayout(), TabLayout.class).getTabAt(tab).select();
        ((SearchView) search.findViewById(R.id.searchview)).setQuery(query, true);
        // FragmentPagerAdapter tags each page as "android:switcher:" + pager id + ":" + position,
        // so tab 2 is the fragment tagged with pager_search's id followed by ":2".
        return search.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_search + ":" + tab)
                .getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void findsChannelsMessagesAndPeople() throws Exception {
        // The message is posted to channel 30 from another session before the search screen opens,
        // so the message tab has a hit from a different sender.
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "The quarterly report is ready");
        TopBarActivity screen = openSearch();
        assertEquals(3, find(screen.getAppBarLayout(), TabLayout.class).getTabCount());

        // The mixed-case query "gEn" must match "General" and only it, which checks that the
        // channel search ignores case.
        RecyclerView channels = search(screen, 0, "gEn");
        rowWith(channels, "General");
        assertEquals(1, channels.getAdapter().getItemCount());

        RecyclerView messages = search(screen, 1, "quarterly");
        int found = rowWith(messages, "The quarterly report is ready");
        // The message row must also show its sender's name, not just the text.
        assertTrue(visibleTexts(messages.findViewHolderForAdapterPosition(found).itemView).contains("Bernd Brandt"));

        RecyclerView people = search(screen, 2, "bern");
        rowWith(people, "Bernd Brandt");
        // The people row shows exactly the name and status, with no other visible text in the
        // list.
        assertEquals(List.of("Bernd Brandt", "In the office"), visibleTexts(people));
    }

    @Test
    public void personOpensProfile() {
        TopBarActivity screen = openSearch();
        RecyclerView people = search(screen, 2, "clara");
        // rowWith returns the adapter position of the matching row, which clickRow then taps.
        clickRow(people, rowWith(people, "Clara Cordes"));

        TopBarActivity profile = follow(TopBarActivity.class);
        waitForFragment(profile, ContactFragment.class);
        assertTrue(visibleTexts(profile).contains("Clara Cordes"));
    }
}
