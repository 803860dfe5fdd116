/*
 * Shows the user's personal cloud files one folder at a time, together with a storage quota bar, a
 * details panel, a move mode, a create/upload chooser and download progress. The adapter holds the
 * current folder: loadFiles reads that folder's files from the FileDataManager cache and replaces
 * the rows, and the adapter's onFolderChanged callback triggers it. onViewInflated must run before
 * most other members: it builds a local root folder with id 0, creates the move controller,
 * downloader, details panel and uploader, and then loads the root. Bus subscriptions for file and
 * transfer events last from onCreateView to onDestroyView. File events count only for personal
 * files owned by the cached user, and most of them apply only to the folder shown. View work from
 * the handlers is handed to ViewUtils.runSafely with the current activity.
 */
package de.weldetia.stashcat.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.actionmode.ActionModeHolder;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.FileListAdapter;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.cloud.details.FileDetailsPanel;
import de.weldetia.stashcat.cloud.details.SharingView;
import de.weldetia.stashcat.customs.ProgressBarAnimation;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.fileactions.FileActions;
import de.weldetia.stashcat.fileactions.FileDownloader;
import de.weldetia.stashcat.fileactions.MoveController;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat.interfaces.callbacks.ActionModeCallback;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.cloud.StorageInfo;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.user.Location;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

public class FilesFragment extends BaseListFragment<File> implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = FilesFragment.class.getSimpleName();
    /**
     * Used by onRefresh; the other methods reach the same singleton through
     * FileDataManager.INSTANCE directly.
     */
    private FileDataManager fileRepository = FileDataManager.INSTANCE;
    private ActionModeHolder actionMenu;
    /**
     * Set in initViews and also attached to the recycler view, so it is the same object getFab
     * returns once views exist. Some methods use this field directly and others go through getFab.
     */
    private FileListAdapter filesAdapter;
    private SharingView sharingView;
    private FileDownloader downloader;
    private FileActions fileUploader;
    /**
     * Created in onViewInflated only when an activity is present; loadFiles calls
     * updateButtonState on it, so it must be set before any folder loads.
     */
    private MoveController moveHelper;
    private LinearLayout moveArea;
    private ProgressBar quotaProgressBar;
    /**
     * Details panel for a single file. It is created in onViewInflated and consulted by
     * handleBack, setMoveAreaVisible and the adapter listener.
     */
    private FileDetailsPanel filesListHelper;
    /**
     * Each quota update replaces this with a fresh animation.
     */
    private ProgressBarAnimation quotaAnimation;

    /**
     * Shows the files of the given folder.
     */
    private void loadFiles(FileListItem folder, boolean quiet) {
        // The quiet flag is passed straight to the data manager: the first root load and
        // onFolderChanged pass true, and a reload after FolderFilesUpdatedEvent passes false.
        ArrayList<File> files = FileDataManager.INSTANCE.getFilesArray(folder.getId(), quiet);

        FileListAdapter adapter = getFab();

        if (adapter != null) {
            // upsertAll returns the wrapped rows for these files. The current folder is then
            // recorded, and replaceData swaps them in as the visible rows.
            ArrayList<FileListItem> wrappedFiles = adapter.upsertAll(files);
            adapter.setCurrentFolder(folder);
            adapter.replaceData(wrappedFiles);
            // The move buttons are refreshed for the newly shown folder, and the spinner that
            // onFolderChanged turned on is hidden.
            moveHelper.updateButtonState();
            setProgressVisible(false);
        }
    }

    @Override
    protected void onItemAction(View view, int viewType, int position) {

    }

    /**
     * @param selected true if the item with the given position should be marked as selected otherwise false
     * @param position the position of the wanted item
     */
    private void setItemLoading(boolean selected, int position) {
        // Reached from the details panel's onToggle callback; it marks or unmarks the row at
        // position through the adapter.
        Runnable runnable = () -> {
            FileListAdapter adapter = getFab();
            if (adapter != null) {
                adapter.setSelected(position, selected);
            }
        };
        ViewUtils.runSafely(getActivity(), runnable);
    }

    /**
     * slides the move area up/in if the parameter is true, else the area will slide down/out
     *
     * @param visible true if the area should be visible else false
     */
    private void setMoveAreaVisible(boolean visible) {
        // Any open details panel is closed first, so it does not stay open over the move area.
        filesListHelper.closeIfOpen();
        if (visible) {
            ViewUtils.slideUp(getActivity(), moveArea);
            // While a move is active the fab is hidden. When the area slides out, refreshForPager
            // brings the fab back only if the pager's app bar is expanded.
            setFabVisible(false);
        } else {
            ViewUtils.slideDown(getActivity(), moveArea);
            refreshForPager();
        }
    }

    private void updateQuotaBar() {
        Runnable runnable = () -> {
            StashLog.d("QuotaEvent", "quotaChanged -> FilesFragment");
            // A null quota leaves the bar as it is.
            StorageInfo quota = FileDataManager.INSTANCE.getQuota();
            if (quota != null) {
                if (quotaProgressBar != null) {
                    // A maximum of 1000 with the percent times 10 gives tenth-of-a-percent steps:
                    // a used percent of 42 gives a target of 420.
                    quotaProgressBar.setMax(1000);
                    int progress = quotaProgressBar.getProgress();
                    int max = quota.getUsed().getPercent() * 10;
                    // The animation starts from the bar's current progress, so a new quota moves
                    // the bar from where it is and does not reset it to zero.
                    quotaAnimation = new ProgressBarAnimation(quotaProgressBar, progress, max, 900);
                    quotaAnimation.setDuration(1000);
                    quotaProgressBar.startAnimation(quotaAnimation);
                }
            }
        };
        ViewUtils.runSafely(getActivity(), runnable);
    }

    /**
     * @return true if the back press was handled here, false if already in the root folder.
     */
    private boolean handleBack() {
        // The steps run in this order: an open details panel is closed first and consumes the
        // press. With no panel open, the adapter steps back a folder. At the root, the press is
        // left unhandled for the caller.
        boolean handled = true;
        if (!filesListHelper.closeIfOpen()) {
            if (!filesAdapter.isRoot()) {
                filesAdapter.reselectLast();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    private void initActionMenu() {
        // The callback has no overrides; actionMenu is used only to finish action mode when an
        // item is clicked.
        actionMenu = new ActionModeHolder(getContext(), new ActionModeCallback() {
        });
    }

    /**
     * Shows the fab again if the {@link MainPagerFragment} app bar is expanded.
     */
    private void refreshForPager() {
        // Finds the pager fragment by its tag. If the pager is missing or its app bar is
        // collapsed, the fab stays as it is.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(MainPagerFragment.TAG);
            if (fragment instanceof MainPagerFragment) {
                if (((MainPagerFragment) fragment).isAppBarExpanded())
                    setFabVisible(true);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onItemClick(View view, int viewType, int position) {

    }

    @Override
    protected void onQueryChanged(@NonNull String newQuery) {
        // Keeps the current folder's cached files whose lowercased name contains the lowercased
        // query; for example, query "Rep" keeps "report.pdf". The result goes to insertAll, not to
        // replaceData.
        FileListAdapter adapter = getFab();

        if (adapter != null) {
            newQuery = newQuery.toLowerCase();
            // newQuery was reassigned, so it is copied into a final local that the lambda can
            // capture.
            final String finalNewQuery = newQuery;
            adapter.insertAll(Lists.newArrayList(Iterables.filter(FileDataManager.INSTANCE.getFilesArray(adapter.getCurrentFolderId(), false),
                                       f -> f.getName().toLowerCase().contains(finalNewQuery))));
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // adapterListener is a field initializer at the end of the class, so it already exists at
        // construction, before this lifecycle callback hands it to the adapter.
        filesAdapter = new FileListAdapter(adapterListener);
        recyclerView.setAdapter(filesAdapter);
        // no change animations, so single items can be rebound in place
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {

            // These views are looked up in the activity's layout, not in this fragment's view, so
            // they belong to the hosting screen.
            moveArea = (LinearLayout) activity.findViewById(R.id.ll_move_area);
            FrameLayout frameLayout_cloud_progress = (FrameLayout) activity.findViewById(R.id.frameLayout_cloud_progress);

            // the quota bar is only shown for this build flavor
            if ("wu_drive".equals("wu_drive")) {
                frameLayout_cloud_progress.setVisibility(View.VISIBLE);
            }
            // quotaProgressBar stays null when there is no activity, and updateQuotaBar checks for
            // that.
            quotaProgressBar = (ProgressBar) activity.findViewById(R.id.progressBar_cloud_progress);
        }

        // The root folder is built locally with id 0 and a name from resources, and it becomes the
        // adapter's first current folder.
        File root = new File();
        root.setId(0L);
        root.setName(getString(R.string.item_root));
        root.setFolder(true);
        FileListItem rootItem = filesAdapter.wrapFile(root);

        filesAdapter.setCurrentFolder(rootItem);

        // setup the helper for moving files
        if (activity != null) {
            // The controller gets the adapter and reports back: onActiveChanged slides the move
            // area in or out, and onStateChanged switches the adapter's selection mode for the
            // given folder id.
            moveHelper = new MoveController(activity, new MoveController.MoveStateListener() {
                @Override
                public void onActiveChanged(boolean active) {
                    setMoveAreaVisible(active);
                }

                @Override
                public void onStateChanged(boolean selectionMode, long folderId) {
                    FileListAdapter adapter = getFab();
                    if (adapter != null) {
                        adapter.setSelectionMode(selectionMode, folderId);
                    }
                }
            }, filesAdapter);

            // setup downloader for download
            downloader = new FileDownloader(activity, new FileDownloader.DownloadListener() {
                // Download results appear only as short toasts; the start callback does nothing.
                @Override
                public void onDownloadStarted(int i) {

                }

                @Override
                public void onDownloadFinished(int i, File file) {
                    Toast.makeText(getContext(), R.string.toast_download_finished, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDownloadFailed(int i, String s) {
                    Toast.makeText(getContext(), R.string.toast_download_failed, Toast.LENGTH_SHORT).show();
                }
            });

            // setup for sharing
            sharingView = new SharingView(activity, () -> {
            });
        }

        // load the root folder
        loadFiles(rootItem, true);

        // setup the progress bar
        updateQuotaBar();

        // setup file upload
        if (activity != null) {
            // The second argument is null; fileUploader is used by the chooser to create a folder
            // in the current folder.
            fileUploader = new FileActions(activity, null);

            // setup helper to view the item details or open the file
            filesListHelper = new FileDetailsPanel(activity,
                                                   new FileDetailsPanel.DetailsListener() {
                                                       // Dismissing the panel clears the adapter's
                                                       // selection. onMove starts move mode on the item,
                                                       // onOpen rebinds the opened file's row, and onToggle
                                                       // marks a row through setItemLoading.
                                                       @Override
                                                       public void onDismiss() {
                                                           FileListAdapter adapter = getFab();
                                                           if (adapter != null) {
                                                               adapter.clearSelection();
                                                           }
                                                       }

                                                       @Override
                                                       public void onMove(FileListItem item) {
                                                           moveHelper.startMove(item);
                                                       }

                                                       @Override
                                                       public void onOpen(File item) {
                                                           FileListAdapter adapter = getFab();
                                                           if (adapter != null) {
                                                               adapter.updateFile(item);
                                                           }
                                                       }

                                                       @Override
                                                       public void onToggle(boolean selected, int position) {
                                                           setItemLoading(selected, position);
                                                       }
                                                   });
        }

        // init the actionmenu
        initActionMenu();

        StashLog.d(TAG, "onViewCreated");
    }

    @Override
    void setupContent(View rootView) {
        // The labels sit at indexes 0, 1 and 2, which the listener maps to creating a folder in
        // the current folder, picking a file, and opening the camera.
        ChooserDialog chooser = ChooserDialog.newInstance(null,
                                                          new String[]{
                                                                  getString(R.string.bn_new_folder),
                                                                  getString(R.string.bn_upload_file),
                                                                  getString(R.string.bnCamera)});

        chooser.setListener((view, int_item) -> {
            switch (int_item) {
                case 0: // folder
                    fileUploader.showCreateFolder(filesAdapter.getCurrentFolderId());
                    break;
                case 1: // file
                    ComponentUtils.pickFile(getActivity());
                    break;

                case 2: // photo or video
                    ComponentUtils.openCamera(getActivity());
                    break;
            }
        });
        // Without a FragmentManager the chooser is simply not shown.
        if (getFragmentManager() == null) {
            return;
        }
        chooser.show(getFragmentManager(), "Chooser");
    }

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

    @Nullable
    @Override
    protected SortedAdapter getListAdapter() {
        return getFab();
    }

    /**
     * @param item     the underlying in progress item for the progress
     * @param progress the progress data to update with
     * @return true if the item progress should be updated
     */
    boolean isProgressUpdateNeeded(FileListItem item, TransferNotifier.TransferProgress progress) {
        // An update is needed when the item has no stored progress, when the percent went up, or
        // when completion flipped. With 40% stored, an incomplete 40% event returns false and a
        // 55% event returns true, so lower or repeated percentages never redraw the row.
        return item.getAction() == null
               || progress.getPercent() > item.getAction().getPercent()
               || progress.isComplete() != item.getAction().isComplete();
    }

    @Nullable
    protected FileListAdapter getFab() {
        // Returns null until initViews has attached an adapter to a non-null recyclerView.
        return recyclerView != null ? (FileListAdapter) recyclerView.getAdapter() : null;
    }

    /**
     * Handles a back press if the files page is the current page of the {@link MainPagerFragment}.
     */
    public boolean isActivePage() {

        // Returns true only when the pager's current page is a FilesFragment and handleBack
        // consumed the press; in every other case it returns false without acting.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(MainPagerFragment.TAG);
            if (fragment instanceof MainPagerFragment) {
                ViewPager vp = ((MainPagerFragment) fragment).getViewPager();
                MainPagerFragment.PagerAdapter2 adapter = (MainPagerFragment.PagerAdapter2) vp.getAdapter();
                // The check is by type, so any FilesFragment at the current pager position counts.
                if (adapter != null && adapter.getItem(vp.getCurrentItem()) instanceof FilesFragment) {
                    return handleBack();
                }
            }
        }

        return false;
    }

    @Override
    protected boolean canShowFab() {
        // The fab may show while no move is active, including before onViewInflated has created
        // the move controller.
        return moveHelper == null || !moveHelper.isActive();
    }

    @Subscribe
    public void inserted(FileDataManager.FileInsertedEvent event) {
        // Ignores events for shared contexts or other owners, and adds the file only when its
        // folder is the one shown.
        if (event.getType() == ContextType.Personal && event.getOwnerId() == App.getFileCache().getUserId()) {
            Runnable runnable = () -> {
                File file = event.getFile();

                FileListAdapter adapter = getFab();
                if (adapter != null && adapter.getCurrentFolderId() == event.getFolderId()) {
                    adapter.addFile(file);
                }
            };
            ViewUtils.runSafely(getActivity(), runnable);
        }
    }

    @Subscribe
    public void moved(FileDataManager.FileMovedEvent event) {
        if (event.getType() == ContextType.Personal && event.getOwnerId() == App.getFileCache().getUserId()) {
            Runnable runnable = () -> {
                FileListAdapter adapter = getFab();
                if (adapter != null) {

                    File file = event.getFile();
                    // For a move from folder 5 to 7, a view of 5 loses the row and a view of 7
                    // gains it. If both ids equal the shown folder, removeFile runs first and then
                    // updateFile.
                    if (adapter.getCurrentFolderId() == event.getFromFolderId()) {
                        adapter.removeFile(file);
                    }

                    if (adapter.getCurrentFolderId() == event.getToFolderId()) {
                        if (event.getToFolderId() == event.getFromFolderId()) {
                            adapter.updateFile(file);
                        } else {
                            adapter.addFile(file);
                        }
                    }
                }
            };
            ViewUtils.runSafely(getActivity(), runnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        StashLog.info(TAG, "onActivityResult");
        // The flag stays true until a file is selected, an API error is reported, or the next
        // onResume resets it.
        App.handlingActivityResult = true;

        if (filesAdapter != null) {
            FileListItem folder = filesAdapter.getCurrentFolder();
            if (folder != null) {
                // The current folder's id is passed on. A selected file is then inserted into the
                // data manager under its own parent id, not under this folder's id.
                ComponentUtils.handleActivityResult(getActivity(),
                                                    requestCode,
                                                    resultCode,
                                                    data,
                                                    folder.getId(),
                                                    new ComponentUtils.ComponentCallback() {
                                                        @Override
                                                        public void onFileSelected(File file, String identifier) {
                                                            FileDataManager.INSTANCE.insertFile(file.getParentId(), file);
                                                            App.handlingActivityResult = false;
                                                        }

                                                        @Override
                                                        public void onApiError(ContentInfo contentInfo) {
                                                            ComponentUtils.handleApiError(contentInfo);
                                                            App.handlingActivityResult = false;
                                                        }

                                                        @Override
                                                        public void onLocationSelected(Location location, String identifier) {

                                                        }
                                                    }, ContextType.Personal, user.getId());
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Registration comes before the base class builds the view, so the handlers check the
        // adapter for null. Transfer events feed the download progress shown on the rows.
        FileDataManager.getEventBus().register(this);
        TransferNotifier.getEventBus().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FileDataManager.getEventBus().unregister(this);
        TransferNotifier.getEventBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        StashLog.d(TAG, "swipe refreshing...");
        // getCurrentFolder is used without a check, since onViewInflated sets the root item and
        // each folder load sets it again. The swipe spinner is stopped by the FilesUpdatedEvent
        // handler.
        if (filesAdapter != null) {
            // called for updating data on swipe gesture
            fileRepository.updateFolder(filesAdapter.getCurrentFolder().getId(), false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.handlingActivityResult = false;

        // onPageSelected has an empty body, so this call has no effect.
        onPageSelected(0);

        FileListAdapter adapter = getFab();
        if (adapter != null) {
            // Re-reads the current folder's cached files quietly, merges them through upsertAll
            // and updateItems, and then redraws the quota bar.
            ArrayList<FileListItem> wrappedFiles = adapter.upsertAll(FileDataManager.INSTANCE.getFilesArray(adapter.getCurrentFolderId(),
                                                                                                            true));
            adapter.updateItems(wrappedFiles);

            updateQuotaBar();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only logs, with a different message when App.inOtherActivity is set.
        if (!App.inOtherActivity) {
            StashLog.info(TAG, "++++++++++++ onStop ++++++++++++");
        } else {
            StashLog.info(TAG, "++++++++++++ war auf anderen Activity ++++++++++++");
        }
    }

    @Subscribe
    public void quotaChanged(FileDataManager.QuotaChangedEvent event) {
        updateQuotaBar();
    }

    @Subscribe
    public void removed(FileDataManager.FileRemovedEvent event) {
        if (event.getType() == ContextType.Personal && event.getOwnerId() == App.getFileCache().getUserId()) {
            Runnable runnable = () -> {

                FileListAdapter adapter = getFab();
                if (adapter != null) {
                    long folderId = event.getFolderId();
                    File file = event.getFile();

                    if (file != null) {
                        // A removed folder that the adapter reports in containsFile makes the
                        // adapter trim its stack to that folder. Any other file is removed only
                        // when its parent is the folder shown, and a null file is ignored.
                        if (file.isFolder() && adapter.containsFile(file)) {
                            adapter.trimStackTo(file);
                        } else {
                            if (adapter.getCurrentFolderId() == folderId) {
                                adapter.removeFile(file);
                            }
                        }
                    }
                }
            };
            ViewUtils.runSafely(getActivity(), runnable);
        }
    }

    @Subscribe
    public void transactionProgress(TransferNotifier.TransferEvent event) {
        if (event.getProgress().getType() == TransferNotifier.TransferType.DOWNLOAD
            && event.getTarget() instanceof File && filesAdapter != null) {
            // The lookup wraps the event's file in a new item and uses indexOf, so it depends on
            // FileListItem equality and not on identity.
            int index1 = filesAdapter.getItems().indexOf(filesAdapter.wrapFile((File) event.getTarget()));
            if (index1 != -1) {
                TransferNotifier.TransferProgress progress = event.getProgress();
                FileListItem item = filesAdapter.getItemAt(index1);
                // The need check runs once here to avoid posting useless work, and again inside
                // the runnable, because another event may have advanced the item before it runs.
                // The index is looked up again there, since rows can shift in between.
                if (item != null && isProgressUpdateNeeded(item, progress)) {
                    Runnable runnable = () -> {
                        if (isProgressUpdateNeeded(item, progress)) {
                            int index = filesAdapter.getItems().indexOf(item);
                            if (index != -1) {
                                // A completed transfer clears the item's action, so the row stops
                                // showing progress. Otherwise the latest progress is stored, and
                                // only that one row is rebound.
                                filesAdapter.getItemAt(index).setAction(progress.isComplete() ? null : progress);
                                filesAdapter.notifyItemChanged(index);
                            }
                        }

                    };
                    ViewUtils.runSafely(getActivity(), runnable);
                }
            }
        }
    }

    @Subscribe
    public void updated(FileDataManager.FileUpdatedEvent event) {
        if (event.getType() == ContextType.Personal && event.getOwnerId() == App.getFileCache().getUserId()) {
            Runnable runnable = () -> {
                FileListAdapter adapter = getFab();
                if (adapter != null) {
                    File file = event.getFile();
                    // Only the folder shown rebinds the updated file's row.
                    if (adapter.getCurrentFolderId() == event.getFolderId()) {
                        adapter.updateFile(file);
                    }
                }
            };
            ViewUtils.runSafely(getActivity(), runnable);
        }
    }

    @Subscribe
    public void updated(FileDataManager.FilesUpdatedEvent event) {
        // Any files update ends both the first-load spinner and the swipe-refresh indicator.
        setProgressVisible(false);
        setRefreshing(false);
    }

    @Subscribe
    public void updated(FileDataManager.FolderFilesUpdatedEvent event) {
        if (event.getType() == ContextType.Personal && event.getOwnerId() == App.getFileCache().getUserId()) {
            FileListAdapter adapter = getFab();
            if (adapter != null) {
                Runnable runnable = () -> {
                    // The folder id is compared when the runnable runs, not when the event
                    // arrives, so it is checked against the folder shown at that moment; the
                    // reload passes quiet as false.
                    if (adapter.getCurrentFolderId() == event.getFolderId()) {
                        loadFiles(adapter.getCurrentFolder(), false);
                    }
                };
                ViewUtils.runSafely(getActivity(), runnable);
            }
        }
    }

    /**
     * onFolderChanged shows the spinner and loads the folder quietly. A click finishes any action
     * mode and opens the details panel unless the item is pinned, and a long click behaves like a
     * click.
     */
    FileListAdapter.Listener adapterListener = new FileListAdapter.Listener() {
        @Override
        public void onFolderChanged(FileListItem currentFolder) {
            setProgressVisible(true);
            loadFiles(currentFolder, true);
        }

        @Override
        public void onItemClicked(FileListItem file, int position) {
            if (actionMenu != null) {
                actionMenu.finishActionMode();
            }
            if (!file.isPinned()) {
                filesListHelper.showFile(position, file);
            }
        }

        @Override
        public void onFileOpened(File file, int position) {
            // Checks the download state before opening, using the details panel's download icon
            // and layout. updateState marks the row at downloadPos as selected when the file is
            // downloaded.
            FileCacheUtils.doOpenFileAfterCheckDownload(getActivity(), position, file,
                                                        new FileCacheUtils.DownloadRowView() {
                                                            @Override
                                                            public ImageView getIcon() {
                                                                return filesListHelper.getDownloadIcon();
                                                            }

                                                            @Override
                                                            public void setLoading(boolean isLoading) {
                                                            }

                                                            @Override
                                                            public void updateState(boolean downloaded, int downloadPos) {
                                                                filesAdapter.setSelected(downloadPos, downloaded);
                                                            }

                                                            @Override
                                                            public LinearLayout getLayout() {
                                                                return filesListHelper.getDownloadLayout();
                                                            }
                                                        },
                                                        true);
        }

        @Override
        public void onItemLongClicked(FileListItem file, int position) {
            onItemClicked(file, position);
        }
    };
}
