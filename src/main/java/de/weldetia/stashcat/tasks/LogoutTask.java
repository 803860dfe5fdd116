package de.weldetia.stashcat.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.lang.ref.WeakReference;

/**
 * Logs the user out on this device: the socket is closed, the session and user data are removed
 * from the settings, the cached data is dropped and the notifications are cleared. Afterwards the
 * app starts again at StartActivity, which shows the welcome screen.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = LogoutTask.class.getSimpleName();
    private final WeakReference<Activity> activity;

    public LogoutTask(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        StashLog.i(tag, "logout");
        SocketManager.disconnect();
        App.getFileCache().logout();
        DataHolder.INSTANCE.clearAll();
        NotificationManager notificationManager =
                (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Activity current = activity.get();
        Context context = current != null ? current : App.getAppContext();
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (current != null) {
            current.finish();
        }
    }
}
