/*
 * Runs one ExportFileTask per source file on a fixed pool with one thread more than the processor
 * count. A request for a source whose task is still running only adds its listener. Each task
 * removes itself through its finish listener, so a later request for that source starts a new
 * export.
 */
package de.weldetia.stashcat.globals;

import android.content.Context;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.interfaces.TransferListener;
import de.weldetia.stashcat.tasks.ExportFileTask;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewManager {

    private static final String logTag = PreviewManager.class.getSimpleName();
    private static final int    threadCount   = Runtime.getRuntime().availableProcessors() + 1;

    private final ArrayList<ExportFileTask> tasks    = new ArrayList<>();
    private final ExecutorService           executor = Executors.newFixedThreadPool(threadCount, new ThreadFactoryBuilder().setNameFormat(logTag + "-thread-%d").build());

    PreviewManager() {
    }

    /**
     * Case-insensitive match on the source's absolute path; a null path yields null.
     */
    private ExportFileTask findTaskByPath(String path) {
        if (path != null) {
            for (ExportFileTask task : tasks) {
                if (task.getPath().equalsIgnoreCase(path))
                    return task;
            }
        }
        return null;
    }

    /**
     * context is not used; the task is keyed and started with the source's absolute path, and
     * destination only goes to a newly made task.
     */
    public void enqueue(Context context, final File source, final de.weldetia.stashcat_api.model.cloud.File destination, TransferListener callback) {
        ExportFileTask task = findTaskByPath(source.getAbsolutePath());
        if (task != null) {
            task.addListener(callback);
        } else {
            task = new ExportFileTask(source, destination, new ExportFileTask.ExportFinishedListener() {
                @Override
                public void onFinished(ExportFileTask task) {
                    tasks.remove(task);
                }
            });
            task.addListener(callback);
            tasks.add(task);
            task.executeOnExecutor(executor, source.getAbsolutePath());
        }
    }

}
