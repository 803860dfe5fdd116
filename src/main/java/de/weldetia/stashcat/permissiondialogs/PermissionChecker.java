package de.weldetia.stashcat.permissiondialogs;

import android.content.Context;
import android.os.AsyncTask;

import de.weldetia.stashcat.controller.DataReceiverController;
import de.weldetia.stashcat.database.FileDao;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.CompanySettings;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Date;

public class PermissionChecker {
    private static final String TAG = PermissionChecker.class.getSimpleName();
    private static Boolean showing = false;

    private SettingsManager account;
    private CheckListener listener;

    private LocationDialog locationDialog;
    private PinDialog pinDialog;
    private EncryptionKeyDialog encryptionDialog;

    /**
     * All checks run inside the constructor, so the listener must be ready before construction.
     */
    public PermissionChecker(final CheckListener listener) {
        this.listener = listener;
        this.account = App.getFileCache();
        checkCompanySettings();
    }

    public static void setShowing(final Boolean isShowing) {
        showing = isShowing;
    }

    /**
     * A background app counts as showing, so no permission dialog opens while the app is in the
     * background.
     */
    static boolean isAnyDialogShowing() {
        return LocationDialog.isShowing() || PinDialog.isShowing() || EncryptionKeyDialog.isShowing() || App.isInBackground();
    }

    /**
     * Deletes messages and files from before the given date on a background thread.
     *
     * @param context the applications context
     * @param date    before this date everything is deleted
     */
    private void saveDate(final Context context, final Date date) {
        // Runs on the shared AsyncTask pool, so the deletion can finish after checkCompanySettings
        // returns. Messages are deleted first; then the files returned by the DAO's delete are
        // removed locally.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final MessageDatabase messageDatabase = new MessageDatabase(context);
            //deleting messages from database
            messageDatabase.deleteMessagesBefore(date);
            //deleting files from database
            final FileDao fileDao = new FileDao(context);
            FileCacheUtils.deleteLocalFiles(fileDao.deleteFilesUploadedBefore(date));
        });
    }

    /**
     * Set settings responding to the socket settings which were received.
     */
    private void checkCompanySettings() {
        StashLog.debug(TAG, "progressCompanySettings");
        // The encryption check runs first, whether or not sync is enabled, and its result is not
        // used. A key dialog it opens suppresses the location and PIN dialogs through
        // isAnyDialogShowing.
        encryptionDialog = new EncryptionKeyDialog(App.getCurrentActivity());
        encryptionDialog.checkEncryption();


        // Everything below runs only when logged in with a selected company id other than -1.
        if (account.isLoggedIn() && account.getSelectedCompanyId() != -1) {
            final CompanySettings socketSettings = account.getCompanySettings();
            // Cleared only when both checks pass; after a rejection it stays set.
            PermissionChecker.setShowing(true);
            final Context context = App.getAppContext();
            boolean gpsOK = true;
            boolean pinOK = true;
            // Only REQUIRED triggers the location check; any other value leaves gpsOK true.
            switch (socketSettings.getSendLocation()) {
                case REQUIRED:
                    locationDialog = new LocationDialog(App.getCurrentActivity());
                    // If this opens the location dialog, the PIN dialog below is suppressed
                    // because a dialog is already showing.
                    gpsOK = locationDialog.checkLocation();
                    break;
            }

            switch (socketSettings.getPinEnabled()) {
                case REQUIRED:
                    // The PinDialog constructor already runs checkPin, so this is a second check.
                    // It does not open a second dialog while the first one is flagged as showing.
                    pinDialog = new PinDialog(App.getCurrentActivity());
                    pinOK = pinDialog.checkPin();
                    break;
                // With the company PIN off, the privacy PIN is switched off. checkPin keeps it on
                // when a PIN is set.
                case OFF:
                    account.setLocked(false);
                    pinOK = true;
                    break;
            }
            StashLog.info(TAG, "GPS Check: %b - PIN Check: %b", gpsOK, pinOK);
            if (gpsOK && pinOK) {
                if (listener != null) {
                    listener.onAccept();
                }
                PermissionChecker.setShowing(false);
            } else if (listener != null) {
                listener.onReject();
            }
            // device encryption setting is read but not enforced
            socketSettings.getDeviceEncryption().ordinal();
            // deleting data
            if (socketSettings.getDeleteDataAfter() != null) {
                // This and the file import setting are applied whether the checks were accepted or
                // rejected.
                saveDate(context, socketSettings.getDeleteDataAfter());
            }
            //deleting old marked data
            if (socketSettings.getDeleteMarkedDataAfter() != null) {
                (new MessageDatabase(context)).deleteTaggedMessagesBefore(socketSettings.getDeleteMarkedDataAfter());
            }
            //chose file importer to accept or decline files
            if (socketSettings.getFileImport()) {
                (new DataReceiverController(context)).enableReceiver();
            } else {
                (new DataReceiverController(context)).disableReceiver();
            }
        } else {
            StashLog.error(TAG, "Company Settings null");
        }
    }

    /**
     * Each dialog's resizeViews does nothing until its views exist, so this may be called before
     * any dialog is shown.
     */
    public void dismissAll() {
        if (locationDialog != null) {
            locationDialog.resizeViews();
        }
        if (pinDialog != null) {
            pinDialog.resizeViews();
        }
        if (encryptionDialog != null) {
            encryptionDialog.resizeViews();
        }
    }

    public interface CheckListener {

        void onAccept();

        void onReject();
    }


}
