package de.weldetia.stashcat.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import de.weldetia.stashcat.activities.UploadActivity;

/**
 * Switches the app's share target (UploadActivity) on or off, so other apps offer it as a
 * receiver only while the company allows file import.
 */
public class DataReceiverController {

    private final Context context;

    public DataReceiverController(Context context) {
        this.context = context;
    }

    public void enableReceiver() {
        setReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public void disableReceiver() {
        setReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setReceiverState(int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, UploadActivity.class),
                state, PackageManager.DONT_KILL_APP);
    }
}
