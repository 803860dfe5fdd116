/*
 * Base for screens that show a searchable, selectable list of users. setupViews finds the recycler
 * and progress bar and registers the fragment on the UserManager event bus. Subclasses call
 * showUsers to create or refill the adapter and loadUsers to fill the shared users list.
 * refreshUsers then sorts that list and pushes it to the adapter on the UI thread. The options
 * menu adds a search view that filters by first or last name, and an apply item that stays dimmed
 * and disabled until the adapter reports a selection; tapping it calls applySelection.
 */
package de.weldetia.stashcat.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.UserSelectionAdapter;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.weldetia.stashcat.utils.SortUtils;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.List;

public abstract class UserListFragment extends BaseContentFragment {
    /**
     * The full, unfiltered list: searches filter it into new lists, and refreshUsers sorts it in
     * place.
     */
    protected List<User> users;

    protected RecyclerView recyclerView;
    protected ProgressBar progressBar4;
    protected UserSelectionAdapter adapter;
    protected MenuItem searchItem, applyItem;
    protected SearchView searchView;
    /**
     * Length of the previous search query; reset to 0 in onCreate and updated after every text
     * change.
     */
    protected int lastQueryLength;
    /**
     * Passed as the selectable flag when search results are shown; subclasses set it.
     */
    protected boolean multiSelect;

    protected ArrayList<User> filterUsers(List<User> users, String query) {
        // Matching is a case-insensitive substring test, so "ann" matches the first name "Anna" or
        // the last name "Hermann".
        query = query.toLowerCase();

        final ArrayList<User> filteredModelList = new ArrayList<>();
        for (User user : users) {
            final String text = user.getFirstName().toLowerCase();
            final String lastName = user.getLastName().toLowerCase();

            // An empty query matches every user, since any string contains "".
            if (text.contains(query) || lastName.contains(query)) {
                filteredModelList.add(user);
            }
        }
        return filteredModelList;
    }

    protected void setupToolbar(@NonNull AppCompatActivity activity, String title) {
        ActionBar bar = activity.getSupportActionBar();

        if (bar != null) {
            bar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(title);
            bar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context context) {
        progressBar4 = ((ProgressBar) view.findViewById(R.id.progressBar));
        recyclerView = ((RecyclerView) view.findViewById(R.id.recycler_view));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));

        // Registers this fragment so its @Subscribe methods receive UserManager signals. Each new
        // view registers again, as onDestroyView unregisters.
        UserManager.getEventBus().register(this);
    }

    protected void showUsers(List<User> users, boolean selectable) {
        // The adapter is built only on the first call; later calls just swap in the new list, so
        // the selectable flag from that first call stays in effect.
        if (adapter == null) {
            adapter = new UserSelectionAdapter(getActivity(), users, true, selectable);
            adapter.setSelectionListener(items -> {
                // Any non-empty selection enables the apply item, and an empty one disables it
                // again.
                updateApplyState(items.size() > 0);
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setUsers(users);
        }
    }

    protected void updateApplyState(boolean apply) {
        // applyItem stays null until the options menu has been created, so earlier calls do
        // nothing.
        if (applyItem != null) {
            applyItem.setEnabled(apply);
            Drawable wrapDrawable = applyItem.getIcon();
            if (!apply) {
                // Alpha 0x4C is 76 of 255, about 30% opacity, for the disabled icon; 0xFF makes it
                // fully opaque.
                wrapDrawable.setAlpha(0x4C);
            } else {
                wrapDrawable.setAlpha(0xFF);
            }
        }
    }

    protected abstract void loadUsers(boolean use_cache);

    /**
     * Sorts in place on the UI thread, where the search filter reads the same list, and updates the
     * adapter there. Precondition: showUsers has already created the adapter.
     */
    protected void refreshUsers() {
        // When the fragment is detached, the list is neither sorted nor shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                            SortUtils.sort(users);
                            adapter.setUsers(users);
                            progressBar4.setVisibility(View.GONE);
                        }
            );
        }
    }

    /**
     * Runs when the apply menu item is tapped.
     */
    protected abstract void applySelection();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        users = new ArrayList<>();
        lastQueryLength = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_conversation, menu);
        searchItem = menu.findItem(R.id.action_search);
        applyItem = menu.findItem(R.id.action_apply);
        applyItem.setOnMenuItemClickListener(item -> {
            applySelection();
            // Returning true marks the tap as handled.
            return true;
        });

        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ArrayList<User> filteredList;
                if (s.length() > lastQueryLength) {
                    filteredList = filterUsers(users, s);
                } else {
                    filteredList = filterUsers(users, s);
                }
                // Each text change filters the full list, shows the result, and scrolls back to
                // the first row.
                showUsers(filteredList, multiSelect);
                adapter.updateUsers(filteredList);
                recyclerView.scrollToPosition(0);
                lastQueryLength = s.length();
                return false;
            }
        });
        // Apply starts disabled each time the menu is built, until a selection exists.
        updateApplyState(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in setupViews, so a destroyed view gets no more signals.
        UserManager.getEventBus().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret;
        switch (menuItem.getItemId()) {
            // The home button acts as a back press.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }
}
