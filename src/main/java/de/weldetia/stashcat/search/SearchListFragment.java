package de.weldetia.stashcat.search;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SearchResultsAdapter;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat.SearchManager;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat_api.model.f.RecipientType;

/**
 * One result page of the {@link SearchFragment}. A search goes to the {@link SearchManager}; the
 * subclasses fill the adapter from its events and ask for further pages in onSearch.
 */
public abstract class SearchListFragment<T> extends BaseFragment {

    protected SearchManager searchRepository = SearchManager.INSTANCE;
    private RecyclerView recyclerView;
    private SearchParameters searchParameters;

    private final SearchResultsAdapter.ResultActionListener resultListener = new SearchResultsAdapter.ResultActionListener() {
        @Override
        public void onItemClick(View view, int action, int position) {
            SearchListFragment.this.onItemClick(view, position, SearchListFragment.this.searchParameters);
        }

        @Override
        public void onItemClickWithParams(View view, int action, int position, SearchParameters searchParameters) {
            SearchListFragment.this.onItemClick(view, position, searchParameters);
        }

        @Override
        public void onLoadMore(SearchParameters searchParameters) {
            onSearch(searchParameters);
        }

        @Override
        public void onItemLongClick(View view, int action, int position) {
            SearchListFragment.this.onItemLongClick(view, position);
        }
    };

    /**
     * Loads the next page of results for the given search.
     */
    abstract void onSearch(SearchParameters params);

    protected abstract void onItemClick(View view, int position, SearchParameters params);

    protected abstract void onItemLongClick(View view, int position);

    @SuppressWarnings("unchecked")
    protected SearchResultsAdapter<T> getAdapter() {
        return (SearchResultsAdapter<T>) recyclerView.getAdapter();
    }

    /**
     * Searches for the query; with a chat id and type only inside that chat, with a sender id
     * only that sender's messages (0: all).
     */
    void applySearch(String query, long chatId, RecipientType type, long senderId) {
        searchParameters = new SearchParameters(query, senderId, chatId, type, null, null);
        searchRepository.doSearch(searchParameters);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new UiThreadAdapter<T>(inflater.getContext(), resultListener));
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh)).setEnabled(false);
        return view;
    }

    /**
     * The pages fill their adapter from SearchManager's event threads; the list changes are made
     * on the main thread, in order, so the RecyclerView never lays out a list that changed under it.
     */
    private static class UiThreadAdapter<T> extends SearchResultsAdapter<T> {
        private final android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());

        UiThreadAdapter(android.content.Context context, ResultActionListener listener) {
            super(context, listener, false);
        }

        private void onMainThread(Runnable change) {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                change.run();
            } else {
                mainThread.post(change);
            }
        }

        @Override
        public void setData(java.util.ArrayList<T> newModels, SearchParameters searchParameters) {
            onMainThread(() -> super.setData(newModels, searchParameters));
        }

        @Override
        public void setMoreDataAvailable(boolean hasMore) {
            onMainThread(() -> super.setMoreDataAvailable(hasMore));
        }

        @Override
        public void setLoading(boolean loadingMore) {
            onMainThread(() -> super.setLoading(loadingMore));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.setAdapter(null);
    }
}
