package de.weldetia.stashcat.permissiondialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class PinDialog extends PermissionDialog {
    private static final String TAG = PinDialog.class.getSimpleName();
    /**
     * Shared by all instances and read by isAnyDialogShowing. Cleared once a PIN is set.
     */
    private static boolean showing = false;

    public PinDialog(final Activity activity) {
        super(activity);
        // The check runs on construction, so creating a PinDialog may already open the dialog when
        // no PIN is set.
        checkPin();
    }

    public static void setShowing(final boolean newValue) {
        showing = newValue;
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Informs user to set a pin and protect the data transmission and storage.
     */
    private void showPinDialog() {
        if (!PermissionChecker.isAnyDialogShowing()) {
            showing = true;
            ViewUtils.runSafely(activity, () -> {
                 new AlertDialog.Builder(themedContext)
                        .setView(inflateDialog("device-pin.png", R.string.title_pin, R.string.note_pin))
                        .setPositiveButton(activity.getString(R.string.forward), (dialogInterface, i) -> {
                            // The static flag is set before the activity is started. The result
                            // comes back to this activity's onActivityResult with
                            // LOCK_REQUEST_CODE.
                            UnLockActivity.showToolbar = true;
                            final Intent intentLock = new Intent(activity, UnLockActivity.class);
                            intentLock.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivityForResult(intentLock, AppLockWatcher.LOCK_REQUEST_CODE);
                        })
                        .setCancelable(false)
                        .show();
            });
            StashLog.info(TAG, "PIN Dialog wird angezeigt");
        }
    }

    /**
     * Checks whether the privacy PIN is enabled and asks the user to set one otherwise.
     */
    public boolean checkPin() {
        // A set PIN also keeps the PIN switch on. With a null activity the result is false and
        // no dialog is shown.
        boolean pin = false;
        if (activity != null) {
            if (account.isLocked()) {
                account.setLocked(true);
                pin = true;
                showing = false;
            } else {
                showPinDialog();
            }
        }
        return pin;
    }
}
