/*
 * A two-level contact browser on a single RecyclerView that switches between a GroupAdapter of the
 * user's groups and a UserAdapter of one group's members, whose group id is kept in
 * userAdapter.cursor. The adapter currently attached, read back by getFab, decides by its
 * EntityType how search filters, what a long click does and which UserManager events and signals
 * touch the list. When the user is in exactly one group, the group level is skipped and that
 * group's members are shown directly. The fragment is registered on UserManager's event bus from
 * onCreateView until onDestroyView, and the handlers feed new data into the adapters and clear the
 * progress and refresh indicators.
 */
package de.weldetia.stashcat.fragments2;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.util.SortedList;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.GroupAdapter;
import de.weldetia.stashcat.adapters.chats.TypedAdapter;
import de.weldetia.stashcat.adapters.chats.UserAdapter;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.fragments.ContactFragment;
import de.weldetia.stashcat.model.enums.EntityType;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.user.Group;
import de.weldetia.stashcat_api.model.user.User;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

public class ContactsFragment extends BaseListFragment<Group> {
    public static final String TAG = ContactsFragment.class.getSimpleName();

    /**
     * Both adapters are created in initViews and stay null until then; the RecyclerView holds
     * whichever one is visible.
     */
    GroupAdapter groupAdapter;
    UserAdapter userAdapter;

    /**
     * Returns from the member list to the group list, and returns true, only when more than one
     * group is loaded and the member level is showing. Example: three groups with members visible
     * gives the group adapter and true; a single group gives false and the members stay, because
     * there is no group level to go back to.
     */
    private boolean showGroupAdapterIfNeeded(){
        boolean result = false;

        SortedList<Group> groupAdapterItems = groupAdapter.getItems();
        TypedAdapter adapter = getFab();
        if (groupAdapterItems.size() > 1 && adapter != null && adapter.getType() == EntityType.USER) {
            recyclerView.setAdapter(groupAdapter);
            result = true;
        }

        return result;
    }

    @Override
    public void onPageSelected(int pagePosition) {

    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        // The adapter is chosen here and filled later in onViewInflated.
        ArrayList<Group> userGroups = UserManager.INSTANCE.getUserGroups();

        userAdapter = new UserAdapter(itemListener);
        groupAdapter = new GroupAdapter(itemListener);

        TypedAdapter startAdapter = groupAdapter;
        // With exactly one group the member list is shown first, and the cursor is set to that
        // group's id so that later lookups in onResume, search and the update handlers read the
        // right group.
        if(userGroups.size() == 1){
            startAdapter = userAdapter;
            startAdapter.cursor = userGroups.get(0).getId();
        }

        recyclerView.setAdapter(startAdapter);
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        ArrayList<Group> userGroups = UserManager.INSTANCE.getUserGroups();

        // The group adapter is always filled, even when the member list is shown, so it has data
        // if it is attached later.
        groupAdapter.replaceData(userGroups);

        if (userGroups.size() == 1) {
            userAdapter.replaceData(UserManager.INSTANCE.getGroupUsers(userGroups.get(0).getId()));

        } else if (userGroups.size() == 0 &&
                UserManager.INSTANCE.isUsersUpdating){
            setProgressVisible(true);
        }
    }

    @Override
    protected void onQueryChanged(String query) {
        TypedAdapter listAdapter = getFab();
        if (listAdapter != null && listAdapter.getItems() != null) {
            // Matching is a case-insensitive substring test, so an empty query keeps every entry.
            final String lowerCaseQuery = query.toLowerCase();

            if (listAdapter.getType() == EntityType.USER) {
                // Filters UserManager's full member list of the cursor group rather than the
                // adapter's current items, so widening the query brings entries back. Example:
                // query "ann" matches a user named Anna Berg through the string "anna berg".
                ArrayList<User> groupUsers = UserManager.INSTANCE.getGroupUsers(userAdapter.cursor);
                Iterable<User> filtered = com.google.common.collect.Iterables.filter(groupUsers,
                        (input) -> (input.getFirstName() + " " + input.getLastName()).toLowerCase().contains(lowerCaseQuery));
                ArrayList<User> result = Lists.newArrayList(filtered);

                // Rows are selectable only while the query is not empty.
                listAdapter.setSelectable(!query.equals(""));
                userAdapter.replaceData(result);
            } else if (listAdapter.getType() == EntityType.GROUP) {
                ArrayList<Group> groups = UserManager.INSTANCE.getUserGroups();
                Iterable<Group> filtered = com.google.common.collect.Iterables.filter(groups,
                        (input) -> input.getName().toLowerCase().contains(lowerCaseQuery));
                ArrayList<Group> result = Lists.newArrayList(filtered);

                listAdapter.setSelectable(!query.equals(""));
                groupAdapter.replaceData(result);
            }
        }
    }


    @Override
    void setupContent(View v) {
    }

    @Override
    protected void onItemLongClick(View v, int subViewId, int position) {

        TypedAdapter listAdapter = getFab();
        if (listAdapter != null) {
            if (listAdapter.getType() == EntityType.USER) {
                // The position indexes userAdapter's items, which is the attached adapter when the
                // type is USER.
                User user = (User) userAdapter.getItems().get(position);
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.startActivityWithExtras(TopBarActivity.class, ContactFragment.newInstance(user));
                }
            } else {
                // A group click drills down: the cursor is set to the group, its members are
                // loaded and only then is the member adapter attached.
                Group group = groupAdapter.getItemAt(position);
                ArrayList<User> users = UserManager.INSTANCE.getGroupUsers(group.getId());
                userAdapter.cursor = group.getId();
                userAdapter.replaceData(users);
                recyclerView.setAdapter(userAdapter);
            }
        }
    }

    @Subscribe
    public void cleared(UserManager.GroupsClearedSignal event) {
        // Empties and resets the group adapter and attaches it, so no member list of a cleared
        // group stays on screen.
        ViewUtils.runSafely(getActivity(), () -> {
            // the view may be gone by the time this runs (a logout closes the screen meanwhile)
            if (groupAdapter != null && recyclerView != null) {
                groupAdapter.clearItems();
                groupAdapter.reset();
                recyclerView.setAdapter(groupAdapter);
            }
        });
    }

    /**
     * The base class works on whichever level is currently attached.
     */
    @Override
    @Nullable
    protected SortedAdapter getListAdapter() {
        return getFab();
    }

    @Subscribe
    public void groupsUpdateFinished(UserManager.GroupsUpdatedSignal signal){
        // Indicators are cleared only while the group level shows; at the member level
        // usersUpdateFinished does this.
        TypedAdapter fab = getFab();
        if (fab != null && fab.getType() == EntityType.GROUP) {
            setProgressVisible(false);
            setRefreshing(false);
        }
    }

    /**
     * Returns the RecyclerView's current adapter, or null before the view exists; the cast assumes
     * that only TypedAdapter instances are ever attached.
     */
    @Nullable
    protected TypedAdapter getFab() {
        if (recyclerView != null) {
            return (TypedAdapter) recyclerView.getAdapter();
        }
        return null;
    }

    /**
     * Acts only when the MainPagerFragment found by its tag shows pager item 2, and then may
     * switch back to the group level. Returns true only when that switch happened.
     */
    public boolean applyUserSearchIfVisible(){
        boolean searchApplied = false;
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null) {
            Fragment parent = fragmentManager.findFragmentByTag(MainPagerFragment.TAG);
            if (parent instanceof MainPagerFragment) {
                MainPagerFragment mainPagerFragment = (MainPagerFragment) parent;
                if (mainPagerFragment.getViewPager().getCurrentItem() == 2) {
                    searchApplied = showGroupAdapterIfNeeded();
                }
            }
        }
        return searchApplied;
    }

    @Override
    protected boolean canShowFab() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with the unregister in onDestroyView, so the subscriber methods
        // only receive events while a view exists.
        UserManager.getEventBus().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserManager.getEventBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        StashLog.logDebug(TAG, "onRefresh swipe");
        // A swipe refreshes both groups and users; the finish signal that matches the visible
        // level then stops the refresh indicator.
        UserManager.INSTANCE.updateGroups(false);
        UserManager.INSTANCE.updateUsers(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the visible level from UserManager; any type other than USER is handled like
        // GROUP through the shared default branch.
        TypedAdapter fabAdapter = getFab();
        if (fabAdapter != null) {
            EntityType type = fabAdapter.getType();
            ArrayList<Group> groups;
            ArrayList<User> users;
            switch (type) {
                case USER:
                    users = UserManager.INSTANCE.getGroupUsers(userAdapter.cursor);
                    userAdapter.updateItems(users);
                    break;
                case GROUP:
                default:
                    groups = UserManager.INSTANCE.getUserGroups();
                    groupAdapter.updateItems(groups);

                    // Same single-group shortcut as in initViews, applied after fresh data
                    // arrives.
                    if (groups.size() == 1) {
                        userAdapter.replaceData(UserManager.INSTANCE.getGroupUsers(groups.get(0).getId()));
                        userAdapter.cursor = groups.get(0).getId();

                        recyclerView.setAdapter(userAdapter);
                    }
                    break;
            }
        }
    }

    @Subscribe
    public void updated(UserManager.GroupsUpdatedEvent event) {
        // The progress indicator is hidden before the runSafely block, whatever level is visible.
        setProgressVisible(false);
        ViewUtils.runSafely(getActivity(), () -> {
            TypedAdapter fab = getFab();
            if (fab != null) {
                EntityType type = fab.getType();
                // The group list is kept current even while members are shown, so going back shows
                // fresh groups.
                groupAdapter.updateItems(event.getGroups());
                if (type == EntityType.USER) {
                    ArrayList<Group> groups = event.getGroups();
                    long cursorGroup = userAdapter.cursor;
                    ArrayList<User> users;
                    // Members are reloaded only if the cursor group is still among the updated
                    // groups; a removed group leaves the member list as it was.
                    for (Group g : groups) {
                        if (g.getId() == cursorGroup) {
                            users = UserManager.INSTANCE.getGroupUsers(cursorGroup);
                            userAdapter.updateItems(users);
                        }
                    }
                } else {
                    // At the group level, exactly one group triggers the drill-down to its
                    // members.
                    if (groupAdapter.getItemCount() == 1) {
                        Group group = groupAdapter.getItemAt(0);

                        userAdapter.replaceData(UserManager.INSTANCE.getGroupUsers(group.getId()));
                        userAdapter.cursor = group.getId();
                        recyclerView.setAdapter(userAdapter);
                    }
                }
            }
        });
    }

    @Subscribe
    public void updated(UserManager.UsersUpdatedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            TypedAdapter fab = getFab();
            // Only acts while the member level shows.
            if (fab != null && fab.getType() == EntityType.USER) {
                setProgressVisible(false);
                ArrayList<User> users = event.getUsers();
                ArrayList<User> filteredUsers = new ArrayList<>();

                SortedList<User> groupAdapterUsers = userAdapter.getItems();
                // Keeps only users that are already in the member list, so users from other groups
                // never appear. Example: the adapter holds A and B and the event carries A, B and
                // C, so only A and B are updated; a new member of the group is not added by this
                // handler.
                for (User u : users) {
                    if (groupAdapterUsers.indexOf(u) >= 0) {
                        filteredUsers.add(u);
                    }
                }
                userAdapter.updateItems(filteredUsers);
            }
        });
    }

    @Subscribe
    public void usersUpdateFinished(UserManager.UsersUpdatedSignal signal) {
        TypedAdapter fab = getFab();
        // The member-level counterpart of groupsUpdateFinished.
        if (fab != null && fab.getType() == EntityType.USER) {
            setProgressVisible(false);
            setRefreshing(false);
        }
    }

}
