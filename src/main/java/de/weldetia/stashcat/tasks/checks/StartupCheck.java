package de.weldetia.stashcat.tasks.checks;

import android.app.Activity;
import android.os.AsyncTask;

import de.weldetia.stashcat.database.DatabaseHelper;
import de.weldetia.stashcat.database.DatabaseManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Runs the checks due before the start screen decides where to go: the database is opened once,
 * so a new schema version is created or upgraded (and migrated) before any screen reads from it.
 * The finish action then runs on the UI thread.
 */
public class StartupCheck {

    private static final String tag = StartupCheck.class.getSimpleName();

    private final Activity activity;
    private Runnable onFinished;

    public StartupCheck(Activity activity) {
        this.activity = activity;
    }

    public StartupCheck onFinished(Runnable onFinished) {
        this.onFinished = onFinished;
        return this;
    }

    public void start() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                new DatabaseHelper(activity.getApplicationContext());
                DatabaseManager.getInstance().openDatabase();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                StashLog.e(tag, "database check failed", e);
            }
            if (onFinished != null) {
                activity.runOnUiThread(onFinished);
            }
        });
    }
}
