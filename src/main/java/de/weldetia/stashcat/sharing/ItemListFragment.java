/*
 * Base for the share screen's tabs: it shows a searchable list of chats, loads it off the main
 * thread, and shares the file held by the parent ShareFileFragment to the entry the user taps.
 * onViewCreated builds the RecyclerView, and subclasses install their adapter in initRecyclerView.
 * onResume shows the spinner and starts loader 1, which runs the subclass's loadItems in the
 * background; onLoadFinished passes the result to setItems, and onPause destroys the loader.
 * Search text runs filterItems over the stored copy, and a tap leads through onShareClick and
 * showShareConfirmation to shareFile, which navigates back once the message is sent.
 */
package de.weldetia.stashcat.sharing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.managers.MessageComposer;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat.ui.listitems.ItemViewHolder;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;

import java.util.ArrayList;

public abstract class ItemListFragment<T extends BaseEntity<T>, VH extends ItemViewHolder<T>, Adapter extends SortedAdapter<T, VH>> extends BaseFragment implements LoaderManager.LoaderCallbacks {


    protected RecyclerView recyclerView;
    /**
     * Unfiltered copy of the last load. Search always filters this list rather than the adapter's
     * current contents, so both narrowing and widening a query work.
     */
    protected ArrayList<T> items;
    /**
     * Set when a load finishes and cleared by onResume when the spinner is shown again.
     */
    private boolean progressDone = false;
    private ProgressBar progressBar11;

    /**
     * Maps adapter callbacks to the subclass hooks: a tap becomes onShareClick, a long click calls
     * onItemClick, and an item action calls onItemLongClick. The gId argument is not used.
     */
    SortedAdapter.ItemActionListener adapterListener = new SortedAdapter.ItemActionListener() {
        @Override
        public void onItemClick(View view, int gId, int position) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // The parent share fragment is looked up by its simple class name as a tag, so it
                // must have been added under that tag; if it is not found, the tap does nothing.
                Fragment fragment = fragmentManager.findFragmentByTag(ShareFileFragment.class.getSimpleName());
                if (fragment instanceof ShareFileFragment) {
                    onShareClick(view, position, ((ShareFileFragment) fragment).getFile());
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int gId, int position) {
            ItemListFragment.this.onItemClick(view, position);
        }

        @Override
        public void onItemAction(View view, int gId, int position) {
            ItemListFragment.this.onItemLongClick(view, position);
        }
    };

    /**
     * The inflated menu must contain action_search with a SearchView as its action view, otherwise
     * this throws.
     */
    private void setupSearch(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first load, or after an empty one, typing changes nothing because
                // there is nothing to filter.
                if (items != null && items.size() > 0) {
                    getAdapter().replaceData(filterItems(items, newText));
                }
                return false;
            }
        });
    }

    /**
     * Unchecked cast that returns null until a subclass has set an adapter in initRecyclerView.
     */
    protected Adapter getAdapter() {
        return (Adapter) recyclerView.getAdapter();
    }

    abstract ArrayList<T> filterItems(ArrayList<T> items, String newText);

    protected abstract void onItemClick(View view, int position);


    /**
     * Does nothing once the fragment has no activity. Of the composer callbacks, only
     * onMessageSent acts, and it navigates back out of the share screen.
     */
    protected void shareFile(long chatId, RecipientType type, File file) {
        if (getActivity() != null) {
            MessageComposer comp = new MessageComposer(getActivity(), chatId, type, null, null,
                    new MessageComposer.ComposerListener() {
                        @Override
                        public void onAttachmentStateChanged(boolean pending) {

                        }

                        @Override
                        public void onPreSend() {

                        }

                        @Override
                        public void onMessageSent(Message m) {
                            navigateBack();
                        }
                    });
            comp.addAttachment(file, "");
        }
    }

    public void setItems(Loader<ArrayList<T>> loader, ArrayList<T> data) {
        // items gets its own list while the adapter receives data itself, so search keeps working
        // from the full result even after the adapter's data is replaced.
        items = new ArrayList<>(data);
        getAdapter().replaceData(data);
        // Loading has finished, so the spinner is hidden even for an empty result.
        progressDone = true;
        if (progressBar11 != null && (data.size() > 0 || progressDone)) {
            progressBar11.setVisibility(View.GONE);
        }
    }

    protected abstract void onShareClick(View view, int position, File file);


    protected void showShareConfirmation(String fileName, String chatName, RecipientType
            type, DialogInterface.OnClickListener onClick) {
        if (getActivity() != null) {
            String target = "";
            // target fills the second format argument of sure_to_share, between the file name and
            // the chat name.
            switch (type){
                case Conversation: target = getString(R.string.to_conversation);break;
                case Channel: target = getString(R.string.to_channel);break;
            }
            final Spanned html;
            // Html.fromHtml with a flags argument exists from API 24 (N); older devices use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                html = Html.fromHtml(getString(R.string.sure_to_share, fileName, target, chatName), Html.FROM_HTML_MODE_LEGACY);
            } else {
                html = Html.fromHtml(getString(R.string.sure_to_share, fileName, target, chatName));
            }

            // The No button has a null listener and only dismisses, and setCancelable(true) lets
            // back presses dismiss the dialog as well.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sure_to_share_title)
                    .setMessage(html)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, onClick)
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        }
    }

    protected abstract void onItemLongClick(View view, int position);

    /**
     * Subclasses call super first, because this assigns recyclerView before they give it their
     * adapter. Pull-to-refresh is switched off since reloading is driven by the loader in
     * onResume.
     */
    protected void initRecyclerView() {

        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));
        progressBar11 = (ProgressBar) findView(R.id.progressBar);
        ((SwipeRefreshLayout) findView(R.id.swipe_refresh)).setEnabled(false);
    }

    abstract ArrayList<T> loadItems();

    @Override
    public Loader<ArrayList<T>> onCreateLoader(int id, Bundle args) {
        // Calling onContentChanged in the initializer marks the new loader as changed, so its
        // first onStartLoading sees takeContentChanged() as true and forces a load; otherwise it
        // would never start.
        return new AsyncTaskLoader<ArrayList<T>>(getActivity()) {
            {
                onContentChanged();
            }

            public ArrayList<T> fetchItems() {
                return loadItems();
            }

            public
            @Nullable
            ArrayList<T> loadInBackground() {
                // Runs on the loader's background thread, so subclasses' loadItems executes off
                // the main thread.
                return fetchItems();
            }


            @Override
            protected void onStartLoading() {
                if (takeContentChanged()) {
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or by other fragments, leaving only
        // menu_main and its search action.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        setupSearch(menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast of the loader's result to the list type that loadInBackground returns.
        setItems(loader, (ArrayList<T>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StashLog.log(screenTag, String.valueOf(item.getItemId()));

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with initLoader in onResume, this makes every resume create a fresh loader and
        // load again instead of reusing the earlier result.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is null until initRecyclerView has run; resetting progressDone here marks a
        // new load as pending.
        if (progressBar11 != null) {
            progressBar11.setVisibility(View.VISIBLE);
            progressDone = false;
        }
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();

    }


}
