/*
 * Shows the files shared in one channel or conversation as a three-column thumbnail grid and opens
 * a slideshow dialog when a thumbnail is tapped. onViewCreated first reads the chat id and type
 * from the arguments, then reads a JSON map of chat id to file list from the app's file cache and
 * picks this chat's list. Only after that does setupViews configure the action bar and grid and
 * call loadFiles, because the request callbacks read that list. A successful request replaces this
 * chat's entry and writes the whole map back as JSON. An empty result or an error shows the cached
 * list instead.
 */
package de.weldetia.stashcat.fileviewer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.GalleryAdapter;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.channel.ChannelPagedRequest;
import de.weldetia.stashcat_api.request.conversation.MessageSearchRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private TextView noResultsView;

    /**
     * Gallery lists of every chat seen so far, keyed by chat id; the whole map is serialized on
     * each save, so entries of other chats survive a save for this chat.
     */
    private Map<Long, ArrayList<File>> cachedFiles;
    /**
     * List for the current chat, shown as the fallback on an empty or failed request; it is
     * non-null from the end of onViewCreated on.
     */
    private ArrayList<File> files;
    private long chatId;
    private String chatType;

    /**
     * Stores the files of this chat in the cache
     *
     * @param newFiles the files returned by the API request
     */
    private void saveFiles(List<File> newFiles) {
        // The map entry and this field refer to the same new list, so later changes to one are
        // visible through the other.
        files = new ArrayList<>(newFiles);
        cachedFiles.put(chatId, files);
        Gson gson = new Gson();
        String json = gson.toJson(cachedFiles);
        App.getFileCache().setGalleryFiles(json);
    }

    /**
     * Fill RecyclerView with content when the API request is done
     *
     * @param fileList the files to show
     */
    private void showFiles(ArrayList<File> fileList) {
        adapter.setFiles(fileList);
        setProgressVisible(false);
        // The empty-state text is only ever made visible here, for a list of size zero.
        if (fileList.size() < 1) {
            noResultsView.setVisibility(View.VISIBLE);
        }

        // Click listener for file list items
        recyclerView.addOnItemTouchListener(
            new GalleryAdapter.ThumbnailTouchListener(getContext(), recyclerView, new GalleryAdapter.ThumbnailClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Create parameter bundle for the slideshow fragment and add all files and the positions
                    Bundle args = new Bundle();
                    // The whole list goes to the slideshow together with the tapped index, so the
                    // dialog can start at that file and still reach the others.
                    args.putSerializable("files", fileList);
                    args.putInt("position", position);

                    // Show the slideshow as dialog
                    final FragmentManager fragmentManager = getFragmentManager();
                    // Without a fragment manager, for example while the fragment is detached, the
                    // tap does nothing.
                    if (fragmentManager != null) {
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        GalleryFragment2 galleryFragment2 = GalleryFragment2.newInstance();
                        galleryFragment2.setArguments(args);
                        galleryFragment2.show(transaction, "slideshow");
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            })
        );
    }

    /**
     * Load the arguments for getting the chatId
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong yields 0 when the "chatID" key is absent; if there are no arguments
            // at all, chatId stays 0 and chatType stays null.
            chatId = getArguments().getLong("chatID");
            chatType = getArguments().getString("type");
        }
    }

    /**
     * Sets up the action bar and the views, then loads the files
     */
    private void setupViews() {
        setHasOptionsMenu(true);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an activity or a support action bar, the method returns before the views are
        // looked up and before loadFiles is called.
        if (activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) return;
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(R.string.title_shared_files);

        progressBar = (ProgressBar) findView(R.id.progressBar);
        // The progress spinner is tinted with the link-share colour by multiplying it with its own
        // colours.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.background_link_share), PorterDuff.Mode.MULTIPLY);
        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter starts empty and is filled later by showFiles.
        adapter = new GalleryAdapter(activity, new ArrayList<>());
        recyclerView.setAdapter(adapter);
        noResultsView = (TextView) findView(R.id.tv_no_results);
        // Loading comes last because its callbacks use the adapter, the grid and the empty-state
        // view set up above.
        loadFiles();
    }

    /**
     * Requests the files of the channel or conversation; on failure the cached files are shown
     */
    private void loadFiles() {
        // One request is made with the arguments 1000 and 0, and no further pages are requested.
        if (RecipientType.findByKey(chatType) == RecipientType.Channel) {
            ApiRequests.requestChannelFiles(new ChannelPagedRequest(chatId, 1000, 0), new ChannelCallbacks.FileListListener() {
                @Override
                public void onEmpty() {
                    // On an empty result the cache is not written, so the previously cached list
                    // for this chat stays stored and is shown.
                    setProgressVisible(false);
                    ViewUtils.runSafely(getActivity(), () -> showFiles(files));
                }

                @Override
                public void onLoaded(List<File> list) {
                    // The cache is written before the UI update, so it is refreshed even if the
                    // update does not run.
                    saveFiles(list);
                    ViewUtils.runSafely(getActivity(), () -> showFiles(new ArrayList<>(list)));
                }
            });
        } else if (RecipientType.findByKey(chatType) == RecipientType.Conversation) {
            MessageSearchRequest messageSearchRequest = new MessageSearchRequest(chatId, 1000, 0);
            // Conversation files come from a message search through the group API and follow the
            // same save-then-show path as channel files.
            apiClient.getGroupApi().getMessageFiles(messageSearchRequest, list -> {
                saveFiles(list);
                ViewUtils.runSafely(getActivity(), () -> showFiles(list));
            }, error -> {
                // On error the list cached from an earlier visit is shown in place of fresh data.
                ComponentUtils.handleApiError(error);
                setProgressVisible(false);
                ViewUtils.runSafely(getActivity(), () -> showFiles(files));
            });
        }
    }

    @SuppressLint("UseSparseArrays")
    private Map<Long, ArrayList<File>> loadCachedFiles() {
        Gson gson = new Gson();
        String json = App.getFileCache().getGalleryFiles();
        // A TypeToken is needed because the generic map type is erased at runtime; Gson uses it to
        // turn the JSON object's string keys back into Long.
        Type type = new TypeToken<Map<Long, ArrayList<File>>>() {
        }.getType();
        Map<Long, ArrayList<File>> cachedFileList = json != null ? gson.fromJson(json, type) : null;
        // Both a missing cache string and JSON that Gson parses to null give an empty HashMap, so
        // the caller never receives null.
        return cachedFileList == null ? new HashMap<>() : cachedFileList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items that were already put into the menu, so this screen shows no menu
        // items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadArguments();
        cachedFiles = loadCachedFiles();
        // Cache lookup by chat id; a chat without an entry falls back to a new empty list.
        files = cachedFiles.get(chatId);
        if (files == null) {
            files = new ArrayList<>();
        }
        setupViews();
    }
}
