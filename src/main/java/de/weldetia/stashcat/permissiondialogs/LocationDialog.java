/*
 * Asks the user to enable location whenever the location check fails. checkLocation runs
 * PermissionUtils.checkLocationWithMapRequest without a request first. When it passes, the shared
 * showing flag is cleared; when it fails, a non-cancelable dialog appears whose Forward button
 * runs the check again with the request flag set. The static flag, read through
 * PermissionChecker.isAnyDialogShowing, keeps this dialog from stacking on the PIN or encryption
 * dialogs.
 */
package de.weldetia.stashcat.permissiondialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class LocationDialog extends PermissionDialog {
    private static final String TAG = LocationDialog.class.getSimpleName();
    /**
     * Shared by all instances and read by PermissionChecker.isAnyDialogShowing. Cleared once the
     * location check passes.
     */
    private static boolean showing = false;

    public LocationDialog(final Activity activity) {
        super(activity);
    }

    public static void setShowing(final boolean enabled) {
        showing = enabled;
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Informs user to enable location settings.
     */
    private void showGpsDialog() {
        // Returns without showing anything while another permission dialog is up or the app is in
        // the background. Setting showing first blocks repeat calls.
        if (!PermissionChecker.isAnyDialogShowing()) {
            showing = true;
            ViewUtils.runSafely(activity, () -> {
                 new AlertDialog.Builder(themedContext)
                        .setView(inflateDialog("location.png", R.string.title_location, R.string.note_location))
                        .setPositiveButton(activity.getString(R.string.forward),
                                (dialogInterface, i) -> PermissionUtils.checkLocationWithMapRequest(activity, true))
                        .setCancelable(false)
                        .show();
            });
            StashLog.info(TAG, "GPS Dialog wird angezeigt");
        }
    }

    /**
     * With a null activity this returns false and shows no dialog. showing is cleared only when
     * the check passes.
     */
    public boolean checkLocation() {
        boolean permitted = false;
        if (activity != null) {
            if (PermissionUtils.checkLocationWithMapRequest(activity, false)) {
                permitted = true;
                showing = false;
            } else {
                showGpsDialog();
            }
        }
        return permitted;
    }
}
