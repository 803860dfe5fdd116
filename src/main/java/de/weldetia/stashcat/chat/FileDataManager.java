/*
 * Keeps an in-memory cache of the user's personal cloud files and folder listings, filled first
 * from the local database and then from the server, and mirrors changes back to the database and
 * out as events on its own bus. Changes to the cache run as tasks on a single-thread data
 * executor, apart from clear, while network requests run on AsyncTask's thread pool and hand their
 * results back to that executor. A counter of outstanding folder loads decides when an update
 * round ends: the task that brings it below one saves the cache, clears the updating flag and
 * posts a general update event. Socket events about created, deleted or changed files arrive
 * through onFileChanged and go through the same insert, remove and update paths.
 */
package de.weldetia.stashcat.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.database.FileReferenceStore;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.transfer.TransferPayloads.FileEntry;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.d.files.FileOnlyParams;
import de.weldetia.stashcat_api.d.files.FolderTypeParams;
import de.weldetia.stashcat_api.d.files.TypeParams;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.endpoints.FileApi;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.cloud.StorageInfo;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.network.SignedRequestTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Enum singleton; the lint suppression covers Android's suggestion to use sparse arrays instead of
 * the Long-keyed maps.
 */
@SuppressLint("UseSparseArrays")
public enum FileDataManager {
    /**
     * Built on first use of the enum, whose constructor queues the database load at once, so the
     * cache can still be empty just after first access.
     */
    INSTANCE;

    private static final String TAG = "FileDataManager";
    /**
     * Created lazily by getEventBus and shared by every event this manager posts.
     */
    private static AsyncEventBus eventBus;
    /**
     * True while an update round runs; updateFiles returns early while it is set, and the task
     * that ends the round resets it.
     */
    public boolean isFilesUpdating = false;
    // all known files are stored here
    private volatile Map<Long, File> files = new ConcurrentHashMap<>();
    // folder structure for quick access on file-changes
    private volatile Map<Long, ArrayList<Long>> folderTree = new ConcurrentHashMap<>();
    // executor for all changes on the file data
    private ExecutorService dataExecutor;
    /**
     * Number of folder loads still pending in the current round; each load adds one before it is
     * queued and removes one when it finishes, skips or fails.
     */
    private long runningActivities = 0;
    /**
     * Used only by getCloudSpaceDetails; updateFile(long) and updateFolder fetch a client from
     * ApiProvider on each call.
     */
    private ApiClient connection;
    /**
     * Last quota fetched by updateQuota; null until the first success, and hasEnoughSpaceForFile
     * reads it without a null check.
     */
    private StorageInfo quota;
    /**
     * Set by processFiles when any file is new or differs, and reset only when writeOfflineFiles
     * actually saves.
     */
    private boolean changed = false;
    /**
     * False until the first database load has finished; until then updateFolder does nothing,
     * writeOfflineFiles saves nothing and subfolders are read from the database instead of the
     * server.
     */
    private boolean initFinished = false;
    /**
     * Makes sure the database load is started at most once.
     */
    private boolean initOfflineFilesStarted = false;

    /**
     * Local store of file records, read per folder id during the first load and written as a whole
     * map in writeOfflineFiles.
     */
    FileReferenceStore databaseUtils;

    /**
     * The executor must exist before getFilesFromDB, because processFiles queues its work on it;
     * registering with the socket bus is what delivers FileEntry events to onFileChanged.
     */
    FileDataManager() {
        connection = ApiProvider.getApiClient();
        initDataExecutor();
        SocketManager.eventBus.register(this);
        databaseUtils = new FileReferenceStore(App.getAppContext());
        getFilesFromDB();
    }

    /**
     * Adds an id to a folder's listing only if that folder is already listed; otherwise nothing
     * happens, and the id shows up once the folder itself is loaded. An id already present is not
     * added twice.
     */
    private void addFileToFolder(long folder, long id) {
        if (folderTree.containsKey(folder)) {
            ArrayList<Long> list = folderTree.get(folder);
            if (list.contains(id)) return;
            // The list is copied and replaced instead of changed in place, so a reader iterating
            // the old list never sees it change.
            ArrayList<Long> copy = new ArrayList<>(list);
            copy.add(id);
            folderTree.put(folder, copy);
        }
    }

    /**
     * Lazily builds an AsyncEventBus on a cached thread pool, so subscribers get events on pool
     * threads, not on the data thread or the caller's thread.
     */
    public static synchronized AsyncEventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new AsyncEventBus(
                    Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("FileDataManager-vent-thread-%d").build()));
        }
        return eventBus;
    }

    /**
     * Starts the recursive load of the database cache from the root folder id 0.
     */
    private void getFilesFromDB() {
        if (!initOfflineFilesStarted) {
            initOfflineFilesStarted = true;
            // Counts the root load; the matching decrement happens at the end of processFiles.
            runningActivities++;
            ArrayList<File> filesList = databaseUtils.getFiles(0);
            StashLog.d(TAG, "DB Row-Count: %d", filesList.size());
            processFiles(0, filesList, true);
        }
    }

    /**
     * A single thread runs queued tasks one at a time in submission order, which is what keeps
     * reads and swaps of files and folderTree from overlapping.
     */
    private void initDataExecutor() {
        dataExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("FileDataManager-data-thread-%d").build());
    }

    /**
     * Synchronized so the increment and the read of the new value happen together; callers compare
     * the returned value with 1 to find out whether they finished the round.
     */
    private synchronized long changeRunningActivities(long delta) {
        runningActivities += delta;
        return runningActivities;
    }

    /**
     * Merges one folder's listing into the cache on the data thread: new or differing files
     * replace cached ones, the folder's listing becomes exactly the given ids, and folders inside
     * are loaded next from the database during the first load or from the server afterwards.
     */
    private void processFiles(long parentId, ArrayList<File> filesList, boolean readFolders) {
        dataExecutor.execute(() -> {
            ArrayList<File> changedFiles = new ArrayList<>();
            // Changes go into a copy that is published in one assignment below, so readers see
            // either the whole old map or the whole new one.
            Map<Long, File> newHolder = new ConcurrentHashMap<>(files);
            ArrayList<Long> tree = new ArrayList<>();

            for (File f : filesList) {
                long id = f.getId();
                File old = files.get(id);

                // Local state of the cached version is carried over before the comparison, so it
                // does not count as a difference; old may be null for a new file.
                f.copyLocalData(old);

                if (old == null || old.differsFrom(f)) {
                    changedFiles.add(f);
                    newHolder.put(id, f);
                    changed = true;
                }
                // Keeps the listing free of duplicates when the same id appears twice in the
                // input.
                if (!tree.contains(f.getId())) {
                    tree.add(id);
                }

                if (f.isFolder() && readFolders) {
                    if (initFinished) {
                        updateFolder(id, true, false);
                    } else {
                        // Counted before queuing so the round cannot end while this child load
                        // waits; on the single data thread the child task runs only after the
                        // current one returns.
                        changeRunningActivities(1);
                        processFiles(id, databaseUtils.getFiles(id), true);
                    }
                }
            }

            // Runs before files is swapped, so files.get still yields the previous version: its
            // local copy is renamed if the name changed, and it is removed from its former
            // parent's listing if it moved.
            for (File nf : changedFiles) {
                File of = files.get(nf.getId());
                if (of != null) {
                    updateLocalFileName(of, nf);
                    if (of.getParentId() != nf.getParentId()) {
                        removeFileFromFolder(of.getParentId(), of.getId());
                    }
                }
            }

            files = newHolder;
            // put returns the folder's previous listing, which the check below compares with the
            // new one.
            ArrayList<Long> oldTree = folderTree.put(parentId, tree);
            File parent = files.get(parentId);
            if (parent != null && initFinished) {
                parent.setLastRefresh(new Date());
            }

            // A listing that differs from the folder's known one is a change for its view too,
            // even when every file in it was known already (e.g. from a socket event).
            if (changed || !tree.equals(oldTree)) {
                signaliseFilesUpdated(parentId,
                        ContextType.Personal,
                        App.getFileCache().getUserId());
            }

            // Only the task that brings the counter below one finishes the round. During the first
            // database load initFinished is still false at this point, so writeOfflineFiles saves
            // nothing and changed stays true.
            if (changeRunningActivities(-1) < 1) {
                isFilesUpdating = false;
                if (changed) {
                    writeOfflineFiles();
                }
                initFinished = true;
                signaliseFilesUpdated();
            }
        });
    }

    /**
     * Copy-on-write removal, like addFileToFolder; remove with a long argument boxes it to Long
     * and removes by value, not by index.
     */
    private void removeFileFromFolder(long folder, long id) {
        if (folderTree.containsKey(folder)) {
            ArrayList<Long> tree = folderTree.get(folder);
            if (tree.contains(id)) {
                ArrayList<Long> copy = new ArrayList<>(tree);
                copy.remove(id);
                folderTree.put(folder, copy);
            }
        }
    }

    /**
     * When a file's name changes, moves the plain and encrypted local copies to the paths built
     * from the new name; a copy that cannot be renamed is deleted so no copy remains under the old
     * name.
     */
    private void updateLocalFileName(File old, File updated) {
        if (!updated.getName().equals(old.getName())) {
            java.io.File oldFile = FileCacheUtils.getLocalFile(old);
            java.io.File newFile = FileCacheUtils.getLocalFile(updated);
            java.io.File oldEncFile = FileEncryption.getEncryptedFile(oldFile);

            boolean fileExists = oldFile.exists();
            boolean encFileExists = oldEncFile.exists();

            if (fileExists && !oldFile.renameTo(newFile)) {
                boolean deleted = oldFile.delete();
                StashLog.d(TAG, "local file deleted [ %b ]", deleted);
            }
            if (encFileExists && !oldEncFile.renameTo(FileEncryption.getEncryptedFile(newFile))) {
                boolean deleted = oldEncFile.delete();
                StashLog.d(TAG, "local file deleted [ %b ]", deleted);
            }
        }
    }

    /**
     * Saves the whole files map, not just the changed entries, and only after the first load has
     * finished.
     */
    private void writeOfflineFiles() {
        if (initFinished) {
            StashLog.d(TAG, "Count to write: %d", files.size());
            StashLog.d(TAG, "Count written: %d", databaseUtils.saveFiles(files));
            changed = false;
        }
    }

    public void clear() {
        // The executor is swapped before shutdownNow, so new tasks go to the fresh executor while
        // shutdownNow interrupts the running task and drops queued ones. The counter is reset,
        // because dropped tasks never decrement it; initFinished and quota are kept.
        ExecutorService temp = dataExecutor;
        initDataExecutor();
        temp.shutdownNow();
        files = new ConcurrentHashMap<>();
        folderTree = new ConcurrentHashMap<>();
        synchronized (this) {
            runningActivities = 0;
        }
        isFilesUpdating = false;
    }

    /**
     * Requests the quota for the given context type and id; results arrive through the two
     * callbacks, not as a return value.
     */
    public void getCloudSpaceDetails(ContextType type, long id, FileApi.OnQuotaListener onQuota,
                                     SignedRequestTask.ResultListener onError) {
        TypeParams typeParams = new TypeParams(type, id);
        connection.getFileApi().getQuota(typeParams, onQuota, onError);
    }

    /**
     * Reads only the cache and never triggers a network request.
     */
    @Nullable
    public File getFile(long fileId) {
        return files.get(fileId);
    }

    /**
     * Returns the first file in the folder's cached listing whose name and folder flag both match,
     * or null if none matches or the folder has no listing.
     */
    @Nullable
    public File getFileByName(long folderId, String fileName, boolean isFolder) {
        if (folderTree.containsKey(folderId)) {
            ArrayList<File> fileList = getFilesArray(folderId, false);
            for (File f : fileList) {
                if (f.getName().equals(fileName) && f.isFolder() == isFolder) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached contents at once; with requestUpdate a background refresh starts as well,
     * and its results arrive later as events, not in this list.
     */
    public ArrayList<File> getFilesArray(long folderId, boolean requestUpdate) {
        // a copy of the folder's ids: the data thread replaces the list while the UI thread reads it
        ArrayList<File> result = folderTree.containsKey(folderId) ?
                getFilesByArray(new ArrayList<>(folderTree.get(folderId))) : new ArrayList<>();
        if (requestUpdate) {
            updateFolder(folderId, false, true);
        }
        return result;
    }

    /**
     * Ids with no cached file are skipped, and the order of the given ids is kept.
     */
    public ArrayList<File> getFilesByArray(Collection<Long> fileIds) {
        ArrayList<File> fileList = new ArrayList<>();
        for (Long id : fileIds) {
            File f = files.get(id);
            if (f != null) {
                fileList.add(f);
            }
        }
        return fileList;
    }

    /**
     * A shallow snapshot, so later cache changes do not show in it, but the File objects are
     * shared.
     */
    public Map<Long, File> getFilesMap() {
        return new HashMap<>(files);
    }

    public StorageInfo getQuota() {
        return quota;
    }

    /**
     * A cached quota is passed to the listener at once on the caller's thread; otherwise the
     * personal quota is fetched and the listener is called from the request's callbacks.
     */
    public void getQuota(final QuotaListener listener) {
        if (quota != null) {
            listener.onQuotaLoaded(quota);
        } else {
            updateQuota(listener,
                    ContextType.Personal,
                    App.getFileCache().getUserId());
        }
    }

    /**
     * The product is positive exactly when the free kilobytes are positive, e.g. 1 kB gives 1024
     * and true, 0 kB gives 0 and false.
     */
    public boolean hasAvailableSpace(StorageInfo quota) {
        // if we have at least 1 byte left return true, else false
        return quota.getFree().getKb() * 1024 > 0;
    }

    /**
     * Needs a loaded quota; compares the file size against free kilobytes times 1024, e.g. 2048 kB
     * free allows sizes below 2,097,152.
     */
    public boolean hasEnoughSpaceForFile(File file) {
        return file != null && file.getSize() < quota.getFree().getKb() * 1024;
    }

    /**
     * Adds an unknown file on the data thread; a file already cached goes through updateFile
     * instead.
     */
    public void insertFile(long parentId, File emptyFile) {
        dataExecutor.execute(() -> {
            long id = emptyFile.getId();
            File file = files.get(id);

            if (file == null) {
                files.put(id, emptyFile);
                // Only the current user's personal files enter folder listings; other files are
                // cached by id alone.
                if (emptyFile.getType() == ContextType.Personal && emptyFile.getOwnerId() == App.getFileCache().getUserId()) {
                    if (emptyFile.isFolder()) {
                        // A new folder gets an empty listing, so files inserted into it later can
                        // be added by addFileToFolder.
                        folderTree.put(emptyFile.getId(), new ArrayList<>());
                    }
                    addFileToFolder(parentId, id);
                }
                signaliseFileInserted(parentId, emptyFile);

                updateQuota();
                writeOfflineFiles();
            } else {
                updateFile(emptyFile);
            }
        });
    }

    /**
     * Critical at 10 percent free or less, e.g. 10 gives true and 11 gives false.
     */
    public boolean isCloudSpaceCritical(StorageInfo quota) {
        return quota.getFree().getPercent() <= 10;
    }

    /**
     * Changes the given File object's parent id in place, then moves its id between the two
     * listings; the target only gains it if that folder is listed.
     */
    public void moveFile(final long current, final long folder, final File file) {
        dataExecutor.execute(() -> {
            long id = file.getId();
            removeFileFromFolder(current, id);

            file.setParentId(folder);
            files.put(id, file);

            addFileToFolder(folder, id);
            signaliseFileMoved(current, folder, file);

            writeOfflineFiles();
        });
    }

    /**
     * Receives socket events from SocketManager's bus; CREATED, DELETED and OK are mapped to
     * insert, remove and update, and other payload values are ignored.
     */
    @Subscribe
    public void onFileChanged(FileEntry fileEntry) {
        File remoteFile = fileEntry.getFile();

        switch (fileEntry.getPayload()) {
            case CREATED:
                insertFile(remoteFile.getParentId(), remoteFile);
                break;
            case DELETED:
                if (remoteFile.isFolder()) {
                    removeFolder(remoteFile.getParentId(), remoteFile.getId());
                } else {
                    removeFile(remoteFile.getParentId(), remoteFile.getId());
                }
                break;
            case OK:
                updateFile(remoteFile);
                break;
        }
    }

    /**
     * Does nothing for an unknown id; otherwise removes the file from the cache and its folder,
     * posts the event with the removed File, then deletes up to four local copies: the cached
     * file, the alternate file and the encrypted form of each.
     */
    public void removeFile(final long folder, final long id) {
        dataExecutor.execute(() -> {
            if (files.containsKey(id)) {
                File file = files.get(id);
                files.remove(id);

                removeFileFromFolder(folder, id);
                signaliseFileRemoved(folder, file);

                java.io.File local = FileCacheUtils.getLocalFile(file);
                java.io.File encryptedFile = FileEncryption.getEncryptedFile(local);
                java.io.File fCache = FileCacheUtils.getAlternateFile(file);
                java.io.File encrypted = FileEncryption.getEncryptedFile(fCache);

                if (local.exists()) {
                    local.delete();
                }
                if (encryptedFile.exists()) {
                    encryptedFile.delete();
                }
                if (fCache.exists()) {
                    fCache.delete();
                }
                if (encrypted.exists()) {
                    encrypted.delete();
                }
                writeOfflineFiles();
                updateQuota();
            }
        });
    }

    /**
     * Drops the folder's own entry and listing and its id from the parent; entries of files inside
     * it stay in files.
     */
    public void removeFolder(final long folder, final long id) {
        dataExecutor.execute(() -> {
            if (files.containsKey(id)) {
                File file = files.get(id);
                files.remove(id);
                folderTree.remove(id);

                removeFileFromFolder(folder, id);
                signaliseFolderRemoved(folder, file);

                writeOfflineFiles();
                updateQuota();
            }
        });
    }

    public void setQuota(StorageInfo quota) {
        this.quota = quota;
    }

    void signaliseFileInserted(long folder, File f) {
        getEventBus().post(new FileInsertedEvent(f, folder));
    }

    void signaliseFileMoved(long fromFolder, long toFolder, File file) {
        getEventBus().post(new FileMovedEvent(fromFolder, toFolder, file));
    }

    void signaliseFileRemoved(long folder, File f) {
        getEventBus().post(new FileRemovedEvent(f, folder));
    }

    void signaliseFileUpdated(long folder, File f) {
        getEventBus().post(new FileUpdatedEvent(f, folder));
    }

    void signaliseFilesUpdated() {
        getEventBus().post(new FilesUpdatedEvent());
    }

    void signaliseFilesUpdated(long folderId, ContextType type, long ownerId) {
        getEventBus().post(new FolderFilesUpdatedEvent(folderId, type, ownerId));
    }

    /**
     * Posts the same FileRemovedEvent type as signaliseFileRemoved, so subscribers tell folders
     * apart through the event's File.
     */
    void signaliseFolderRemoved(long folder, File f) {
        getEventBus().post(new FileRemovedEvent(f, folder));
    }

    void signaliseQuotaChanged() {
        StashLog.d("QuotaEvent", "signaliseQuotaChanged -> FileDataManager");
        getEventBus().post(new QuotaChangedEvent());
    }

    /**
     * Fetches the file's info from the server and passes the result to updateFile(File); no error
     * listener is given.
     */
    public void updateFile(long id) {
        FileOnlyParams params = new FileOnlyParams(id);
        ApiProvider.getApiClient().getFileApi().getFileInfo(params, this::updateFile, null);
    }

    /**
     * Replaces the cached entry on the data thread; a moved file leaves its old parent's listing,
     * a renamed file's local copies are renamed, and the event and save happen whether or not
     * anything differed.
     */
    public void updateFile(File newFile) {
        dataExecutor.execute(() -> {
            long id = newFile.getId();
            long parentId = newFile.getParentId();

            File old = files.get(id);
            files.put(id, newFile);

            newFile.copyLocalData(old);
            if (old != null && old.differsFrom(newFile)) { // File updated
                if (old.getParentId() != parentId) {
                    removeFileFromFolder(old.getParentId(), old.getId());
                }
                updateLocalFileName(old, newFile);
            }
            // Own personal files are added to the new parent's listing; the check against
            // duplicates makes this harmless when the parent is unchanged.
            if (newFile.getType() == ContextType.Personal && newFile.getOwnerId() == App.getFileCache().getUserId()) {
                addFileToFolder(parentId, id);
            }
            signaliseFileUpdated(parentId, newFile);
            writeOfflineFiles();
        });
    }

    public void updateFiles() {
        updateFiles(true);
    }

    /**
     * Starts a refresh round for the root folder and the quota; with requestOverTime it stops
     * early when the last stored update is within the chat cache time.
     */
    public void updateFiles(boolean requestOverTime) {
        if (isFilesUpdating) return;
        isFilesUpdating = true;
        SettingsManager settingsManager = App.getFileCache();
        Date check = settingsManager.getTimeStorage().getLastUpdate();
        Date now = new Date();
        long maxTime = settingsManager.getChatCacheTime();
        if (requestOverTime) {
            if (!DateFormatter.isTimeDifferenceExceeded(check, now, maxTime)) {
                isFilesUpdating = false;
                return;
            }
        }
        synchronized (this) {
            // A negative counter would make the round end too late or never, so it is reset to
            // zero first.
            if (runningActivities < 0) {
                runningActivities = 0;
            }
        }
        // Only the root listing is fetched here; subfolders are not walked because subFolders is
        // false.
        updateFolder(0, false, requestOverTime);
        updateQuota();
    }

    /**
     * Fetches one folder from the server on the thread pool and hands the listing to processFiles;
     * with subFolders every folder found there is fetched the same way. Does nothing before the
     * first load has finished.
     */
    public void updateFolder(final long parent, final boolean subFolders, boolean requestOverTime) {
        if (!initFinished) return;
        StashLog.d(TAG, "updateFolder id: %d", parent);
        // Counted on the caller's thread before queuing, so the round cannot look finished while
        // this request waits.
        changeRunningActivities(1);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // The root has no cached entry, so it is always fetched; other folders are skipped
            // while their last refresh is within the chat cache time.
            if (requestOverTime && parent != 0) {
                long timeLimit = App.getFileCache().getChatCacheTime();
                File file = files.get(parent);
                if (file != null) {
                    if (!DateFormatter.isTimeDifferenceExceeded(file.getLastRefresh(), new Date(), timeLimit)) {
                        changeRunningActivities(-1);
                        isFilesUpdating = false;
                        signaliseFilesUpdated();
                        return;
                    }
                }
            }
            ApiClient connection = ApiProvider.getApiClient();
            FolderTypeParams params = new FolderTypeParams(parent, ContextType.Personal, App.getFileCache().getUserId(), false);
            connection.getFileApi().getFolder(params,
                    (list) -> {
                        StashLog.d(TAG, "online - got list of %d files", list.size());
                        processFiles(parent, list, subFolders);
                    },
                    (error) -> {
                        // On failure the count is released here, since processFiles will not run;
                        // the last pending load ends the round, but a login-needed error posts no
                        // event and saves nothing.
                        if (changeRunningActivities(-1) < 1) {
                            isFilesUpdating = false;
                            if (error.getCode() != ApiErrorCode.LOGIN_NEEDED_ERROR.getValue()) {
                                signaliseFilesUpdated();
                                writeOfflineFiles();
                            }
                        }
                    }
            );
        });
    }

    public void updateQuota() {
        updateQuota(null,
                ContextType.Personal,
                App.getFileCache().getUserId());
    }

    /**
     * Fetches the quota on the thread pool, stores it, posts a quota event and then informs the
     * listener; on failure only the listener, if any, is told.
     */
    public void updateQuota(final @Nullable QuotaListener listener, ContextType type, long id) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            getCloudSpaceDetails(type, id,
                    (value) -> {
                        setQuota(value);
                        signaliseQuotaChanged();
                        if (listener != null) {
                            listener.onQuotaLoaded(value);
                        }
                    },
                    (error) -> {
                        if (listener != null) {
                            listener.onQuotaFailed(error);
                        }
                        StashLog.a(TAG, "failed to get quota...");
                    }
            );
        });
    }

    /**
     * Callbacks for getQuota and updateQuota; either may be called on the caller's thread or on a
     * request thread.
     */
    public interface QuotaListener {
        void onQuotaLoaded(StorageInfo info);

        void onQuotaFailed(ContentInfo err);
    }

    /**
     * The event classes are inner classes with private constructors, so only this manager creates
     * them.
     */
    public class QuotaChangedEvent {
        private QuotaChangedEvent() {
        }
    }

    public class FileMovedEvent extends BaseFileEvent {
        File file;
        long toFolderId;
        long fromFolderId;

        private FileMovedEvent(long fromFolder, long toFolder, File file) {
            super(file.getType(), file.getTypeId());
            this.file = file;
            this.fromFolderId = fromFolder;
            this.toFolderId = toFolder;
        }

        public File getFile() {
            return file;
        }

        public long getFromFolderId() {
            return fromFolderId;
        }

        public long getToFolderId() {
            return toFolderId;
        }
    }

    public class FileUpdatedEvent extends BaseFileEvent {
        File file;
        long folderId;

        private FileUpdatedEvent(File file, long folderId) {
            super(file.getType(), file.getTypeId());
            this.file = file;
            this.folderId = folderId;
        }

        public File getFile() {
            return file;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    public class FileRemovedEvent extends BaseFileEvent {
        File file;
        long folderId;

        private FileRemovedEvent(File file, long folderId) {
            super(file.getType(), file.getTypeId());
            this.file = file;
            this.folderId = folderId;
        }

        public File getFile() {
            return file;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    public class FileInsertedEvent extends BaseFileEvent {
        File file;
        long folderId;

        private FileInsertedEvent(File file, long folderId) {
            super(file.getType(), file.getTypeId());
            this.file = file;
            this.folderId = folderId;
        }

        public File getFile() {
            return file;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    public class FolderFilesUpdatedEvent extends BaseFileEvent {
        long folderId;

        private FolderFilesUpdatedEvent(long folderId, ContextType type, long ownerId) {
            super(type, ownerId);
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    /**
     * Common part of the file events: the context type and owner id, taken from the File's type
     * and type id for per-file events.
     */
    public class BaseFileEvent {
        final ContextType type;
        final long ownerId;

        private BaseFileEvent(ContextType type, long ownerId) {
            this.type = type;
            this.ownerId = ownerId;
        }

        public ContextType getType() {
            return type;
        }

        public long getOwnerId() {
            return ownerId;
        }
    }

    /**
     * Posted when a whole update round ends, when a folder refresh is skipped, or when the last
     * pending load fails.
     */
    public class FilesUpdatedEvent {
        private FilesUpdatedEvent() {
        }
    }
}
