/*
 * Hosts the share screen for one cloud file. It resolves the file from the "fileID" argument,
 * places a two-tab TabLayout in the activity's app bar, and pages between a channel list and a
 * conversation list. Tabs and pager stay in sync both ways: selecting a tab moves the pager, and
 * paging moves and selects the tab. Unselected tab icons get a multiply color filter and the
 * selected icon has it cleared. The list pages find this fragment by tag and call getFile to learn
 * what to share. onViewCreated must resolve the file before setupActionBar, and setupActionBar
 * must create the tabs before setupPager.
 */
package de.weldetia.stashcat.sharing;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat_api.model.cloud.File;

public class ShareFileFragment extends BaseFragment {


    private TabLayout tabLayout;
    protected PagerAdapter2 pagerAdapter;
    private ViewPager viewPager;
    private File file;

    /**
     * The tag string is stored on the tab, not shown. The icon first set from resid is replaced by
     * a separately loaded drawable, which is the one tinted when the tab starts inactive.
     */
    private TabLayout.Tab createTab(TabLayout tabLayout, int resid, String tag, boolean active) {
        TabLayout.Tab tab = tabLayout.newTab().setIcon(resid);
        tab.setTag((Object) tag);
        Drawable drawable = ContextCompat.getDrawable(getContext(), resid);
        if (!active) {
            drawable.setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
        }
        tab.setIcon(drawable);
        return tab;
    }

    /**
     * The "fileID" key must match the one onViewCreated reads.
     */
    public static ShareFileFragment newInstance(long fileid) {
        Bundle b = new Bundle();
        b.putLong("fileID", fileid);
        ShareFileFragment f = new ShareFileFragment();
        f.setArguments(b);
        return f;
    }

    private void setupPager(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.pager);

        // The pages use the same FragmentManager as this fragment, which lets ItemListFragment
        // find this fragment through its own getFragmentManager lookup by tag.
        pagerAdapter = new PagerAdapter2(getFragmentManager());
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        // tabLayout must already exist here, and setupActionBar creates it only when the activity
        // has a support action bar.
        viewPager.addOnPageChangeListener(new ShareFileFragment.PageChangeListener(tabLayout));


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Drawable drawable = tab.getIcon();
                if (drawable != null) {
                    drawable.clearColorFilter();
                }
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Drawable drawable = tab.getIcon();
                if (drawable != null) {
                    drawable.setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {


            }
        });
    }

    /**
     * Packs this class under "targetFragment" and, under "params", an inner bundle with the same
     * "fileID" entry that newInstance builds.
     */
    public static Bundle createTargetArguments(long fileID) {
        Bundle innerBundle = new Bundle();
        innerBundle.putLong("fileID", fileID);

        Bundle outerBundle = new Bundle();
        outerBundle.putSerializable("targetFragment", ShareFileFragment.class);
        outerBundle.putBundle("params", innerBundle);
        return outerBundle;
    }

    private void setupActionBar() {


        final ActionBar supportActionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        if (supportActionBar != null) {

            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            supportActionBar.setDisplayHomeAsUpEnabled(true);

            supportActionBar.setTitle(getString(R.string.title_share_content));
            // Zero elevation removes the action bar's shadow so the tab row added to the app bar
            // sits flush beneath it.
            supportActionBar.setElevation(0.0f);
            // A null file puts an empty name into the subtitle instead of failing.
            supportActionBar.setSubtitle(getString(R.string.subtitle_share_content, file == null ? "" : file.getName()));

            AppBarLayout appBarLayout = ((TopBarActivity) getActivity()).getAppBarLayout();

            // A new TabLayout is appended to the AppBarLayout on every call. The first tab starts
            // active, matching pager page 0.
            tabLayout = new TabLayout(getActivity());
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addTab(createTab(tabLayout, R.drawable.ic_hashtag_big, getString(R.string.channels), true));
            tabLayout.addTab(createTab(tabLayout, R.drawable.ic_chat_bubble_white_24px, getString(R.string.chats), false));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.white));
            appBarLayout.addView(tabLayout);
        }
    }

    public File getFile() {
        return file;
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the tint by selection state for every tab. For example, with tab 1 selected,
        // tab 0 is tinted and tab 1 is cleared.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                if (tab.getIcon() != null) {
                    if (!tab.isSelected()) {
                        tab.getIcon().setColorFilter(Color.parseColor("#3A688C"), PorterDuff.Mode.MULTIPLY);
                    } else {
                        tab.getIcon().clearColorFilter();
                    }
                }
            }
        }


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getLong yields 0 when the key is absent, and getArguments must be non-null, as
        // newInstance ensures.
        long id = getArguments().getLong("fileID");
        file = FileDataManager.INSTANCE.getFile(id);
        setupActionBar();
        setupPager(view);
    }


    private class PagerAdapter2 extends FragmentPagerAdapter {

        PagerAdapter2(FragmentManager fManager) {
            super(fManager);

        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 is channels and 1 is conversations, matching the tab order. Other
            // positions would return null, but getCount limits the pager to these two.
            Fragment f = null;
            switch (i) {
                case 0:
                    f = new ChannelListFragment();
                    break;
                case 1:
                    f = new ConversationListFragment();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class PageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

        final TabLayout tabLayout;


        PageChangeListener(TabLayout t) {
            tabLayout = t;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Keeps the indicator following the swipe offset without changing the selection, which
            // happens only in onPageSelected.
            tabLayout.setScrollPosition(position, positionOffset, false);

        }

        @Override
        public void onPageSelected(int position) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                // Selecting the tab fires onTabSelected, which clears its tint and sets the pager
                // to the page it already shows.
                tab.select();
            }
        }

    }
}
