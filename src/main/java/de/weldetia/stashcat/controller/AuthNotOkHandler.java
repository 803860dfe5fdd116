package de.weldetia.stashcat.controller;

import android.app.Activity;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.tasks.LogoutTask;
import de.weldetia.stashcat_api.endpoints.ConnectionManager;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Reacts to an API answer saying the session is no longer accepted: the user is logged out.
 * App.onCreate registers it as the library's cancel listener (ApiClient.setConnectionListener),
 * which SignedRequestTask tells of every "app_auth_not_ok" answer.
 */
public class AuthNotOkHandler implements ConnectionManager.OnCancelListener {

    private static final String AUTH_NOT_OK = "app_auth_not_ok";

    @Override
    public void onCancel() {
        handleAuthNotOk(new ContentInfo(AUTH_NOT_OK, "", ""));
    }

    /**
     * @return true when the error was a rejected session and the logout was started
     */
    public static boolean handleAuthNotOk(ContentInfo info) {
        if (info == null || !AUTH_NOT_OK.equals(info.getTitle())) {
            return false;
        }
        StashLog.w(AuthNotOkHandler.class.getSimpleName(), "session rejected, logging out");
        Activity activity = App.getCurrentActivity();
        if (activity != null) {
            new LogoutTask(activity).start();
        }
        return true;
    }
}
