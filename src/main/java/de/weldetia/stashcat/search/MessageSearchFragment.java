/*
 * Lists message search results, fed by events from SearchManager's Guava event bus: start and end
 * events switch the adapter's loading state, a data-available event sets whether more can be
 * loaded, and a filtered event replaces the items. The fragment is registered from onCreateView
 * until onDestroyView, so events are only delivered here while the view exists. A tap marks the
 * message as a search result carrying the query and opens it in the chat.
 */
package de.weldetia.stashcat.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.chat.SearchManager;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat_api.model.messages.Message;

public class MessageSearchFragment extends SearchListFragment<Message> {

    @Subscribe
    public void endUpdating(SearchManager.MessageEndUpdatingEvent event) {
        getAdapter().setLoading(false);
    }

    @Subscribe
    public void moreDataAvailable(SearchManager.DataAvailableEvent event) {
        getAdapter().setMoreDataAvailable(event.isAvailable());
    }

    @Subscribe
    public void setFilteredData(SearchManager.MessagesFilteredEvent event) {
        getAdapter().setData(event.getItems(), event.getParameters());
    }

    /**
     * Subscribed so the count event reaches this fragment, which deliberately does nothing with
     * it.
     */
    @Subscribe
    public void setSearchedCount(SearchManager.SearchedMessagesCountEvent event) {
        //Do not show the amount of results found.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        SearchManager.eventBus.register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SearchManager.eventBus.unregister(this);
    }

    @Subscribe
    public void startUpdating(SearchManager.MessageStartUpdatingEvent event) {
        getAdapter().setLoading(true);
    }

    @Override
    protected void onItemClick(View view, int position, SearchParameters params) {
        Message item = getAdapter().getItem(position);
        item.setSearchQuery(params.getQuery());
        item.setSearchResult(true);
        ChatFragment.openMessage((BaseActivity) getActivity(), item);
    }

    @Override
    protected void onItemLongClick(View view, int position) {

    }

    @Override
    void onSearch(SearchParameters params) {
        // New pages are requested from searchRepository; this class only takes in results through
        // the subscribed events.
        searchRepository.loadMoreMessages(params);
    }
}
