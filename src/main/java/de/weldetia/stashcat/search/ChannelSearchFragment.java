/*
 * Shows channel search results as one page of the search screen. While its view exists it is
 * registered on SearchManager's event bus, and each channel event replaces the adapter contents. A
 * tap opens the channel's chat in TopBarActivity, but only when the channel's membership marks the
 * user as a member. Long presses are ignored.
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
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat_api.model.channel.Channel;

/**
 * Channel results. The list is filled only from ChannelsFilteredEvent; a channel the user is a
 * member of opens its chat.
 */
public class ChannelSearchFragment extends SearchListFragment<Channel> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registration comes after super.onCreateView has attached the adapter, so getAdapter()
        // already has something to fill when the first event is delivered.
        SearchManager.eventBus.register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView, so the bus holds a reference to this
        // fragment only while its view exists.
        SearchManager.eventBus.unregister(this);
    }

    @Subscribe
    public void setFilteredData(SearchManager.ChannelsFilteredEvent event) {
        // Each event carries the complete channel list, so there is no further page.
        getAdapter().setMoreDataAvailable(false);
        // The base class's adapter runs both calls on the main thread in the order they were made,
        // so the "no more pages" flag is set before the new list arrives.
        getAdapter().setData(event.getItems(), event.getParameters());
    }

    @Override
    protected void onItemClick(View view, int position, SearchParameters params) {
        Channel channel = getAdapter().getItem(position);
        // A channel with no membership data counts as not joined, and the tap does nothing.
        if (channel.getMembership() != null && channel.getMembership().isMember()) {
            Intent intent = new Intent(getActivity(), TopBarActivity.class);
            // The chat arguments for this channel become the extras that tell TopBarActivity which
            // chat to show.
            intent.putExtras(ChatFragment.createArguments(channel));
            startActivity(intent);
        }
    }

    @Override
    protected void onItemLongClick(View view, int position) {

    }

    @Override
    void onSearch(SearchParameters params) {
    }
}
