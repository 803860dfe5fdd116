/*
 * Starts DownloadToFileTasks on a cached thread pool, which adds a thread per concurrent download,
 * and keeps at most one task per target path so that extra callers join the running download.
 * startDownload decides what to do from the url, the target file, its encrypted counterpart and
 * any running task. Each task is given this manager and leaves the list only through removeTask.
 */
package de.weldetia.stashcat.globals;

import android.content.Context;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.interfaces.FileCallback;
import de.weldetia.stashcat.tasks.DownloadToFileTask;
import de.weldetia.stashcat.utils.FileEncryption;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static final String logTag = DownloadManager.class.getSimpleName();

    private Context context;
    private final ArrayList<DownloadToFileTask> tasks;
    private final ExecutorService executor;

    protected DownloadManager(Context applicationContext) {
        context = applicationContext;
        tasks = new ArrayList<>();
        executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat(logTag + "-thread-%d").build());
    }

    /**
     * Case-insensitive match on the target's absolute path; returns null when none is running.
     */
    public DownloadToFileTask findTaskByPath(String path) {
        for (DownloadToFileTask task : tasks) {
            if (task.getPath().equalsIgnoreCase(path))
                return task;
        }
        return null;
    }

    /**
     * Logs whether the task was in the list and how many remain.
     */
    public void removeTask(DownloadToFileTask task) {
        StashLog.info("DownloadManager", "%s\nTask size: %d", tasks.remove(task) ? "Task Removed" : "Nothing to remove", tasks.size());
    }

    public boolean startDownload(String url, File toStore, final de.weldetia.stashcat_api.model.cloud.File encryptedFile, FileCallback callback, boolean legacyFile) {
        StashLog.debug(logTag, "url: %s file: %s", url, toStore.getName());
        // An empty url does nothing and still returns true; a null url throws.
        if (!url.equalsIgnoreCase("")) {
            DownloadToFileTask task = findTaskByPath(toStore.getAbsolutePath());

            // With the plain or encrypted file already on disk, true means the caller joined a
            // running download, and false means no download is running, so the existing file
            // stands.
            if (toStore.exists() || FileEncryption.getEncryptedFile(toStore).exists()) {
                if (task != null) {
                    task.addListener(callback);
                    return true;
                } else {
                    return false;
                }
            } else {
                if (task != null) {
                    task.addListener(callback);
                } else {
                    // For legacy files the cloud file is passed again as the fourth argument;
                    // otherwise that argument is null.
                    task = new DownloadToFileTask(toStore, encryptedFile, this, legacyFile ? encryptedFile : null);
                    task.addListener(callback);
                    tasks.add(task);
                    task.executeOnExecutor(executor, url);
                }
            }
        }
        return true;
    }

}
