/*
 * Hosts the five list pages of the main screen in a ViewPager and ties it to the tab bar owned by
 * MainActivity. Tab taps come back through the activity's tab position listener into
 * onPositionSelected, and page swipes move the tab bar through a page change listener. Pages are
 * found again by the tag FragmentPagerAdapter gives them, so the button, title and badge logic
 * reach the live page objects. Unread counts arrive over UnreadBadgeManager's event bus between
 * onViewCreated and onDestroyView, and each resume requests them again.
 */
package de.weldetia.stashcat.fragments2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.customs.UnreadBadgeManager;

/**
 * Content of the {@link MainActivity}: a pager with the channel, conversation, contact, file and
 * notification lists, joined to the activity's tab bar, whose tabs carry an unread badge. The
 * floating button runs the shown page's setupContent; the options menu opens the screens behind
 * MainActivity's show methods.
 */
public class MainPagerFragment extends BaseFragment {
    public static final String TAG = MainPagerFragment.class.getSimpleName();

    /**
     * Pager positions that also index the activity's tab badges; positions 2 to 4 (contacts,
     * files, notifications) are literals in getItem, and the tab order in setupTabs must match
     * them.
     */
    private static final int CHANNELS = 0, CONVERSATIONS = 1;

    private ViewPager viewPager;
    private FloatingActionButton fab;
    /**
     * Whether the activity's app bar is fully expanded, meaning its last reported offset was 0; it
     * stays true until the first offset arrives.
     */
    private boolean appBarExpanded = true;

    public ViewPager getViewPager() {
        return viewPager;
    }

    public boolean isAppBarExpanded() {
        return appBarExpanded;
    }

    /**
     * Does nothing before onViewCreated has found the button.
     */
    void setFabVisible(boolean visible) {
        if (fab != null) {
            if (visible) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    /**
     * The page at the position, once the pager has created it (FragmentPagerAdapter's tag).
     */
    @Nullable
    private BaseListFragment getPage(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // The lookup must use the same manager that was passed to PagerAdapter2, or the tag
            // never matches; for example, position 3 gives the tag of the files page.
            Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager_main + ":" + position);
            if (fragment instanceof BaseListFragment) {
                return (BaseListFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Called by MainActivity when a tab is chosen. If the page is not created yet, the button is
     * shown and the page callback and title update are skipped. Otherwise the page decides whether
     * the button appears and whether the action bar shows the selected tab's text or an empty
     * title.
     */
    private void onPositionSelected(int position) {
        viewPager.setCurrentItem(position);
        BaseListFragment page = getPage(position);
        setFabVisible(page == null || page.canShowFab());
        MainActivity activity = (MainActivity) getActivity();
        if (page != null && activity != null) {
            page.onPageSelected(position);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(page.shouldShowTitle() ? activity.getSelectedTabText() : "");
            }
        }
    }

    /**
     * Tabs show their icon and text in a custom view that also holds the badge; all but the
     * first start tinted as unselected.
     */
    private TabLayout.Tab createTab(TabLayout tabLayout, int icon, int title, boolean selected) {
        // mutate() gives this tab its own drawable state, so the unselected colour filter is not
        // shared with other users of the same icon resource.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), icon).mutate();
        if (!selected) {
            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.tab_unselected), PorterDuff.Mode.MULTIPLY);
        }
        return tabLayout.newTab()
                .setCustomView(R.layout.tab_badge)
                .setIcon(drawable)
                .setText(title);
    }

    private void setupTabs(MainActivity activity) {
        TabLayout tabLayout = activity.getTabLayout();
        // Clearing first keeps the bar at exactly five tabs if setup runs again for a new view.
        tabLayout.removeAllTabs();
        tabLayout.addTab(createTab(tabLayout, R.drawable.ic_hashtag_big, R.string.channels, true));
        tabLayout.addTab(createTab(tabLayout, R.drawable.ic_chat_bubble_white_24px, R.string.chats, false));
        tabLayout.addTab(createTab(tabLayout, R.drawable.ic_person_big, R.string.contacts, false));
        tabLayout.addTab(createTab(tabLayout, R.drawable.ic_folder_white_24px, R.string.files, false));
        tabLayout.addTab(createTab(tabLayout, R.drawable.ic_notifications_white_24px, R.string.notification, false));
        // Swipes in the pager move the tab selection, and taps on tabs come back through the
        // activity's position listener, so both directions stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        activity.setTabPositionListener(this::onPositionSelected);

        AppBarLayout appBarLayout = activity.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            // An offset of 0 means the bar is fully expanded; any scroll away from that sets the
            // flag false.
            appBarLayout.addOnOffsetChangedListener((layout, offset) -> appBarExpanded = offset == 0);
        }
    }

    /**
     * Only the channel and conversation tabs get badges. This method receives events only while
     * the view exists, between onViewCreated and onDestroyView.
     */
    @Subscribe
    public void onUnreadCounts(UnreadBadgeManager.UnreadCounts counts) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.updateBadge(CHANNELS, counts.getChannelCount());
            activity.updateBadge(CONVERSATIONS, counts.getConversationCount());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_pager, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_global_search:
                activity.showContacts();
                return true;
            case R.id.action_company:
                activity.showCompany();
                return true;
            case R.id.action_settings:
                activity.showSettings();
                return true;
            case R.id.action_about:
                activity.showFileBrowser();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_main_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.pager_main);
        // The pages live in the activity's fragment manager, where MainActivity and the pages
        // look them up; all five stay created.
        viewPager.setAdapter(new PagerAdapter2(getFragmentManager()));
        viewPager.setOffscreenPageLimit(4);
        fab = view.findViewById(R.id.fab);
        // The button acts on whatever page is current when it is tapped; if that page does not
        // exist yet, a tap does nothing.
        fab.setOnClickListener(v -> {
            BaseListFragment page = getPage(viewPager.getCurrentItem());
            if (page != null) {
                page.setupContent(v);
            }
        });
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            setupTabs(activity);
        }
        // Registered after setupTabs, since onUnreadCounts updates the badges of the tabs it
        // creates.
        UnreadBadgeManager.eventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the unread counts again on each resume; they are delivered to onUnreadCounts
        // while the fragment is registered.
        UnreadBadgeManager.INSTANCE.postUnread();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UnreadBadgeManager.eventBus.unregister(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Detaches from the activity so that tab selections made after the view is gone do not
            // reach onPositionSelected with a stale pager.
            activity.setTabPositionListener(null);
        }
    }

    public class PagerAdapter2 extends FragmentPagerAdapter {

        PagerAdapter2(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 use the named constants; any position from 4 on falls through to
            // the notifications page.
            switch (position) {
                case CHANNELS:
                    return new ChannelsFragment();
                case CONVERSATIONS:
                    return new ConversationListFragment();
                case 2:
                    return new ContactsFragment();
                case 3:
                    return new FilesFragment();
                default:
                    return new NotificationFragment();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in setupTabs.
            return 5;
        }
    }
}
