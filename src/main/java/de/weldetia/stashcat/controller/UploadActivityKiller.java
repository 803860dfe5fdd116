package de.weldetia.stashcat.controller;

import android.app.Activity;

import de.weldetia.stashcat.activities.UploadActivity;

/**
 * Created when the app goes to the background: a share screen left open is closed, so a later
 * share starts afresh (and behind the lock screen).
 */
public class UploadActivityKiller {

    public UploadActivityKiller(Activity activity) {
        if (activity instanceof UploadActivity && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
