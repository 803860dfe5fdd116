/*
 * Runs file decryptions on a fixed pool with one thread more than the processor count. Immediate
 * requests go straight to FileEncryption.decryptFile. Queued requests become DecryptFileTasks
 * keyed by the file's absolute path, so a repeat request for a path still in progress only
 * attaches its listener. Each task removes itself from the list when it finishes.
 */
package de.weldetia.stashcat.globals;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.tasks.DecryptFileTask;
import de.weldetia.stashcat.utils.FileEncryption;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecryptionManager {

    private static final String logTag = DecryptionManager.class.getSimpleName();
    private static final int    threadCount   = Runtime.getRuntime().availableProcessors() + 1;

    private final ArrayList<DecryptFileTask> tasks    = new ArrayList<>();
    private final ExecutorService            executor = Executors.newFixedThreadPool(threadCount, new ThreadFactoryBuilder().setNameFormat(logTag + "-thread-%d").build());

    /**
     * Package-private: App creates the instance on its background startup thread.
     */
    DecryptionManager(){
    }

    /**
     * Linear, case-insensitive search by absolute path; returns null when no task for that path is
     * running.
     */
    private @Nullable DecryptFileTask findTaskByPath(String path) {
        for (DecryptFileTask task : tasks) {
            if (task.getPath().equalsIgnoreCase(path))
                return task;
        }
        return null;
    }

    public void decryptFile(Context context, final File toDecrypt, final de.weldetia.stashcat_api.model.cloud.File cloudFile, boolean isTestFile,
                        boolean immediately, FileEncryption.ResultCallback callback, FileEncryption.DecryptionListener decryptionListener) {
        if (immediately) {
            // This path skips deduplication; isTestFile and decryptionListener are not used here,
            // and the callback alone reports the result.
            Runnable decryption = new Runnable() {
                @Override
                public void run() {
                    FileEncryption.decryptFile(context, toDecrypt, cloudFile, callback, null);
                }
            };
            executor.submit(decryption);

        } else {
            DecryptFileTask task = findTaskByPath(toDecrypt.getAbsolutePath());
            // A running task for the same path keeps its own context, cloud file and callback;
            // only the new listener is added.
            if (task != null) {
                task.addListener(decryptionListener);
            } else {
                task = new DecryptFileTask(context, toDecrypt, cloudFile, isTestFile, callback, new DecryptFileTask.DecryptFinishedListener() {
                    @Override
                    public void onFinished(DecryptFileTask task) {
                        // Removing the finished task lets a later request for the same path start
                        // a fresh decryption.
                        tasks.remove(task);
                        StashLog.debug(logTag, "Decryption after: taskSize: %d", tasks.size());
                    }
                });
                task.addListener(decryptionListener);
                tasks.add(task);
                task.executeOnExecutor(executor);
            }
        }
    }

}
