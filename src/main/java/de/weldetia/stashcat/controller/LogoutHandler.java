package de.weldetia.stashcat.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.database.DatabaseHelper;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.tasks.LogoutTask;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.request.app.LogoutRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Logging out (the session ends on the server and on the device) and resetting the app (all
 * settings, the database and the files go as well), both ending on the start screen.
 */
public class LogoutHandler {

    private static final String tag = LogoutHandler.class.getSimpleName();
    private final Activity activity;

    public LogoutHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Ends the session on the server (/auth/logout) and then on the device; a failed server call
     * does not keep the user logged in.
     */
    public void logout() {
        logoutOnServer();
        new LogoutTask(activity).start();
    }

    private void logoutOnServer() {
        if (App.getFileCache().isLoggedIn()) {
            ApiProvider.getApiClient().getPushApi().logout(new LogoutRequest(),
                    loggedOut -> StashLog.i(tag, "logged out on the server: %b", loggedOut),
                    error -> StashLog.w(tag, "server logout failed: %s", error.getTitle()));
        }
    }

    /**
     * Asks before the reset; "yes" logs out and deletes everything the app stored.
     */
    public void confirmReset() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_reset)
                .setMessage(R.string.dialog_message_reset)
                .setPositiveButton(R.string.yes, (dialog, which) -> reset())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void reset() {
        logoutOnServer();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // The database key belongs to the settings being reset, so the database goes too.
            App.getFileCache().reset(true);
            activity.deleteDatabase(new DatabaseHelper(activity).getDatabaseName());
            FileCacheUtils.deleteRecursively(activity.getFilesDir(), false);
            activity.runOnUiThread(() -> new LogoutTask(activity).start());
        });
    }
}
