/*
 * Supplies the shared lifecycle of a list page. onCreate enables the options menu and builds a
 * User holding only the stored user id. onCreateView inflates fragment_recycler and binds the
 * views in initViews, and onViewCreated runs the onViewInflated hook before marking the view
 * ready. onDestroyView clears the view fields again, so code that may run later must check
 * isReadyToShow or null. Subclasses supply the adapter, the query handling and the floating button
 * action; the row and page hooks do nothing by default.
 */
package de.weldetia.stashcat.fragments2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.user.User;

/**
 * One page of the {@link MainPagerFragment}: a list with swipe refresh, a progress bar and a search
 * item in the options menu that filters the list. Row events of the adapters reach the hooks
 * onItemClick, onItemLongClick and onItemAction; the pager's floating button calls setupContent.
 */
public abstract class BaseListFragment<T extends BaseEntity> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null before onCreateView and after onDestroyView.
     */
    protected RecyclerView recyclerView;
    protected SearchView searchView;
    protected ChatManager chatManager = ChatManager.INSTANCE;
    /**
     * The logged-in user, owner of the personal files.
     */
    protected User user;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean viewInflated = false;

    /**
     * Handed to the adapters. It forwards each row event to the overridable hooks, so subclasses
     * override a method instead of building their own listener.
     */
    protected SortedAdapter.ItemActionListener itemListener = new SortedAdapter.ItemActionListener() {
        @Override
        public void onItemClick(View view, int type, int position) {
            BaseListFragment.this.onItemClick(view, type, position);
        }

        @Override
        public void onItemLongClick(View view, int type, int position) {
            BaseListFragment.this.onItemLongClick(view, type, position);
        }

        @Override
        public void onItemAction(View view, int type, int position) {
            BaseListFragment.this.onItemAction(view, type, position);
        }
    };

    /**
     * Called on every change of the search text while typing, not only on submit.
     */
    protected abstract void onQueryChanged(String query);

    /**
     * Action of the pager's floating button while this page is shown.
     */
    abstract void setupContent(View view);

    @Nullable
    protected abstract SortedAdapter getListAdapter();

    protected void onItemClick(View view, int type, int position) {
    }

    protected void onItemLongClick(View view, int type, int position) {
    }

    protected void onItemAction(View view, int type, int position) {
    }

    public void onPageSelected(int position) {
    }

    protected boolean canShowFab() {
        return true;
    }

    /**
     * Reaches the pager through the fragment manager by its TAG. When the fragment is detached or
     * the pager is not found, nothing changes.
     */
    protected void setFabVisible(boolean visible) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(MainPagerFragment.TAG);
            if (fragment instanceof MainPagerFragment) {
                ((MainPagerFragment) fragment).setFabVisible(visible);
            }
        }
    }

    protected void setRefreshing(final boolean refreshing) {
        ViewUtils.runSafely(getActivity(), () -> {
            // The view may have been destroyed by the time this runs, which leaves the field null.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * True from the end of onViewInflated until the view is destroyed.
     */
    protected boolean isReadyToShow() {
        return viewInflated && recyclerView != null;
    }

    protected boolean isListEmpty() {
        SortedAdapter adapter = getListAdapter();
        // No adapter yet counts as empty.
        return adapter == null || adapter.getItemCount() == 0;
    }

    /**
     * Subclasses that override this must still set these fields, which setRefreshing and
     * isReadyToShow read.
     */
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // The fragment itself is the refresh listener, so a swipe calls its onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    protected void onViewInflated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        user = new User();
        // Only the id is set; the other fields of this User stay at their defaults.
        user.setId(preferences.getUserId());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewInflated(view, savedInstanceState);
        // Set after the hook, so isReadyToShow is still false while onViewInflated runs.
        viewInflated = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves the submit to the SearchView's default handling; filtering has
                // already followed each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQueryChanged(newText);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset here so isReadyToShow turns false before a new view is created.
        viewInflated = false;
        recyclerView = null;
        swipeRefreshLayout = null;
        progressBar = null;
    }
}
