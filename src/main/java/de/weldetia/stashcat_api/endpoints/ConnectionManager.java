/*
 * Runs signed HTTP requests on a cached thread pool and keeps the tasks in flight in a list. A
 * second request for the same URL and parameters joins the pending task as an extra listener
 * instead of going out again. removeTask drops a finished task from the list, and cancelAll
 * cancels everything pending. A static listener can be told about cancellations.
 */
package de.weldetia.stashcat_api.endpoints;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ConnectionManager {
    /**
     * Thread names are built from the SignedRequestTask class name, for example
     * SignedRequestTask-thread-0.
     */
    private static final String logTag = SignedRequestTask.class.getSimpleName();
    private static OnCancelListener cancelListener = null;
    private final ArrayList<SignedRequestTask> pendingTasks;
    private final ExecutorService executor;
    private boolean cancelling = false;

    protected ConnectionManager() {
        pendingTasks = new ArrayList<>();

        ThreadFactory tf = new ThreadFactoryBuilder().setNameFormat(logTag + "-thread-%d").build();
        executor = Executors.newCachedThreadPool(tf);
    }

    // returns a pending task for the same url and parameters, so identical requests share one call
    private SignedRequestTask findTask(String url, BaseRequest data) {
        SignedRequestTask task = null;

        // Scans a copy so the live list can change meanwhile without disturbing the loop. With
        // data, a task matches when its URL equals url plus buildParams(); without data it must
        // equal the bare url. Both checks ignore letter case.
        ArrayList<SignedRequestTask> tasks = new ArrayList<>(pendingTasks);
        for (SignedRequestTask t : tasks) {
            if (t != null) {
                String taskUrl = t.getRequestUrl();
                if ((data == null && taskUrl.equalsIgnoreCase(url)) || (data != null && taskUrl.equalsIgnoreCase(url + data.buildParams()))) {
                    task = t;
                    break;
                }
            }
        }

        return task;
    }

    public static void setCancelListener(OnCancelListener cancelListener) {
        ConnectionManager.cancelListener = cancelListener;
    }

    public void notifyCancelListener() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void removeTask(SignedRequestTask task) {
        StashLog.logFormatted("ConnectionManager", "%s\nTask size: %d", pendingTasks.remove(task) ? "Task Removed" : "Nothing to remove", pendingTasks.size());
    }

    public boolean execute(String url, BaseRequest data, SignedRequestTask.CallbackPair pair) {
        // An empty url does nothing, and the method returns true in every case.
        if (!url.equalsIgnoreCase("")) {
            SignedRequestTask task = findTask(url, data);
            if (task != null) {
                task.addListener(pair);
            } else {
                SignedRequestTask newTask = new SignedRequestTask(url, this);
                newTask.addListener(pair);
                // While cancelAll is running, the new task is cancelled at once and never listed;
                // an ArrayIndexOutOfBoundsException while starting it also ends in cancellation.
                if (!cancelling) try {
                    pendingTasks.add(newTask);
                    newTask.executeOnExecutor(executor, data);
                } catch (ArrayIndexOutOfBoundsException e) {
                    newTask.cancelRequest();
                }
                else
                    newTask.cancelRequest();
            }
        }
        return true;
    }

    public void cancelAll() {
        // The flag makes execute calls that arrive during the loop cancel their task immediately;
        // the list is copied and cleared first, so the loop works on a fixed set.
        cancelling = true;
        ArrayList<SignedRequestTask> toStop = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (SignedRequestTask task : toStop) {
            if (task != null) {
                task.cancelRequest();
            }
        }
        cancelling = false;
    }

    public interface OnCancelListener {
        void onCancel();
    }

}
