/*
 * Builds the search screen: a row of icon tabs added to the activity's app bar, a pager with one
 * list fragment per tab, and a search view that sends each submitted query to the page on screen.
 * A non-zero chatId from the arguments limits the search to that chat and drops the channels tab,
 * and the pager adapter shifts its positions to match. onViewCreated runs its steps in a fixed
 * order: arguments are read before the tabs are built, and the tabs before the pager, because the
 * pager takes its page count and its sync listener from the tab layout. Tab selection and page
 * swipes update each other, and the icons of unselected tabs are tinted.
 */
package de.weldetia.stashcat.search;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.SearchManager;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.f.RecipientType;

public class SearchFragment extends BaseFragment {
    /**
     * 0 means no chat was given; readArguments may replace it.
     */
    private long chatId = 0;
    private RecipientType searchType = null;
    protected SearchPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Creates a tab with its title as tag; an unselected tab's icon gets a multiply tint, so only
     * the selected one keeps its own color.
     */
    private TabLayout.Tab createTab(TabLayout tabLayout, int icon, String title, boolean isSelected){
        TabLayout.Tab tab = tabLayout.newTab().setIcon(icon);
        tab.setTag(title);

        Drawable img_tab = ContextCompat.getDrawable(getContext(), icon);
        if(!isSelected){
            img_tab.setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
        }
        tab.setIcon(img_tab);
        return tab;
    }

    /**
     * Finds the page on screen through the tag FragmentPagerAdapter gives its fragments, built
     * from the pager id and the item id, which by default is the position; page 1 gives
     * "android:switcher:<pager id>:1". Returns null when that page has not been created yet or is
     * not a search list.
     */
    private SearchListFragment getCurrentFragment() {
        String tag = "android:switcher:" + R.id.pager_search + ":" + viewPager.getCurrentItem();
        Fragment currentFragment = getFragmentManager().findFragmentByTag(tag);
        if (currentFragment instanceof SearchListFragment) {
            return (SearchListFragment) currentFragment;
        }
        return null;
    }

    private void setupSearchView(View rootView) {
        SearchView searchView = (SearchView) rootView.findViewById(R.id.searchview);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // With no page found the query is dropped; the keyboard is hidden either way.
                SearchListFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.applySearch(query, chatId, searchType, 0);
                }
                ViewUtils.hideKeyboard(getActivity());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box submits the empty query so the current page searches again for
                // no text; returning false leaves other typing to SearchView's default handling.
                if(newText.equals("")){
                    onQueryTextSubmit(newText);
                }
                return false;
            }
        });
    }

    private void setupPager(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.pager_search);

        adapter = new SearchPagerAdapter(getFragmentManager());
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps every one of the at most three pages alive, so switching tabs does
        // not recreate the lists.
        viewPager.setOffscreenPageLimit(3);
        // Swipes move the tab indicator and select the matching tab; the tab listener below does
        // the reverse.
        viewPager.addOnPageChangeListener(new PageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Drawable icon_draw = tab.getIcon();
                if (icon_draw != null) {
                    icon_draw.clearColorFilter();
                }
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Drawable icon_draw = tab.getIcon();
                if (icon_draw != null) {
                    icon_draw.setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //stays intentionally empty
            }
        });

    }

    /**
     * Missing keys leave the defaults: Bundle.getLong returns 0 for an absent "chatID", which
     * counts as no chat.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            chatId = arguments.getLong("chatID");
            searchType = RecipientType.findByKey(arguments.getString("type"));
        }
    }

    /**
     * Builds a new TabLayout and adds it to the activity's app bar. The channels tab is added,
     * already selected, only when no chat is set; otherwise the messages tab comes first. Without
     * an action bar nothing is built and tabLayout stays null.
     */
    private void setupTabs() {
        TopBarActivity activity = (TopBarActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.search));
            actionBar.setElevation(0.0f);

            AppBarLayout appBarLayout = activity.getAppBarLayout();

            tabLayout = new TabLayout(getActivity());
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.VISIBLE);

            if (chatId == 0) {
                tabLayout.addTab(createTab(tabLayout, R.drawable.ic_hashtag_big, getString(R.string.channels), true));
            }
            tabLayout.addTab(createTab(tabLayout, R.drawable.ic_chat_bubble_white_24px, getString(R.string.messages), false));

            tabLayout.addTab(createTab(tabLayout, R.drawable.ic_person_big, getString(R.string.contacts), false));


            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.white));
            appBarLayout.addView(tabLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the tint so each icon matches its tab's selection state again when the screen
        // returns.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab != null && tab.getIcon() != null) {
                if (!tab.isSelected()) {
                    tab.getIcon().setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
                } else {
                    tab.getIcon().clearColorFilter();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SearchManager is set up before the pages that subscribe to it are created.
        SearchManager.INSTANCE.init();
        readArguments();
        setupTabs();
        setupPager(view);
        setupSearchView(view);
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment = null;
            // Without the channel tab the first page shows messages
            index = (chatId != 0) ? index + 1 : index;
            switch (index) {
                case 0:
                    fragment = new ChannelSearchFragment();
                    break;
                case 1: fragment = new MessageSearchFragment(); break;
                case 2: fragment = new UserSearchFragment(); break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the tabs: 3 for a global search and 2 inside a chat.
            return tabLayout.getTabCount();
        }
    }


    /**
     * Keeps the tab row in step with the pager: the indicator follows the scroll, and the page it
     * lands on has its tab selected, which fires onTabSelected and updates the icon tints.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        final TabLayout tabLayout;

        PageChangeListener(TabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            this.tabLayout.setScrollPosition(position, positionOffset, false);
        }

        @Override
        public void onPageSelected(int position) {
            TabLayout.Tab selectedTab = this.tabLayout.getTabAt(position);
            if (selectedTab != null) {
                selectedTab.select();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
