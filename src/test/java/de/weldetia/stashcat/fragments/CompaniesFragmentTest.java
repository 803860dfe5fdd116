package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;

/**
 * Choosing the organisation: after login the app picks the only one itself (see
 * StartActivityTest); from the main screen's menu the user opens the list and taps it, and is back
 * on the main tabs.
 */
public class CompaniesFragmentTest extends AppHarness {

    @Test
    public void organisationChosenFromTheMenuLeadsBackToTheTabs() {
        MainActivity main = logIn(ANNA_KEY);
        clickMenu(main, R.id.action_company);
        TopBarActivity companies = follow(TopBarActivity.class);
        waitForFragment(companies, CompaniesFragment.class);
        assertEquals(companies.getString(R.string.organizations), companies.getSupportActionBar().getTitle().toString());
        waitUntil("company listed", () -> visibleTexts(companies).contains("Stand-in Company"));

        clickRow((RecyclerView) companies.findViewById(R.id.recyclerView), 0);
        waitUntil("back to the tabs", companies::isFinishing);
        assertEquals(1, App.getSettings().getSelectedCompanyId());
        back();
        waitUntil("channels reloaded for the company", () -> visibleTexts(main).contains("General"));
    }
}
