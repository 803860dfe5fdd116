/*
 * Lists users found by a search, filled only by UsersFilteredEvent from SearchManager's event bus
 * while its view exists. Each result event replaces the items and turns off loading more, so this
 * list never pages, and onSearch requests nothing. Tapping a user opens TopBarActivity with the
 * extras that ContactFragment.newInstance builds for that user.
 */
package de.weldetia.stashcat.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.SearchManager;
import de.weldetia.stashcat.fragments.ContactFragment;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat_api.model.user.User;

public class UserSearchFragment extends SearchListFragment<User> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registered once the view exists and unregistered in onDestroyView, so events only reach
        // the list while it has a view.
        SearchManager.eventBus.register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SearchManager.eventBus.unregister(this);
    }

    @Subscribe
    public void setFilteredData(SearchManager.UsersFilteredEvent event) {
        // The more-data flag is cleared on every result event, before the new items are set.
        getAdapter().setMoreDataAvailable(false);
        getAdapter().setData(event.getItems(), event.getParameters());
    }

    @Override
    protected void onItemClick(View view, int position, SearchParameters params) {
        final User user = getAdapter().getItem(position);
        final Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(ContactFragment.newInstance(user));
        startActivity(intent);
    }

    @Override
    protected void onItemLongClick(View view, int position) {

    }

    @Override
    void onSearch(SearchParameters params) {
    }
}
