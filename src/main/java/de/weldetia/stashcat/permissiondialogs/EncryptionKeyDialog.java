/*
 * Shows a passphrase dialog when the account must generate, decrypt or migrate its encryption key
 * pair, and notifies a dismiss listener once nothing more is needed. checkEncryption reads the
 * account flags in a fixed order (needsKeyPair, then hasNoKeyPair, then needsKeyMigration) and
 * opens at most one dialog. If no flag is set, or the user is logged out, or the company has
 * encryption off, it notifies the listener at once. Each dialog is built from createView, cannot
 * be cancelled, and runs its work through a replaced OK handler, guarded by the busy flag. The
 * static showing flag is read by PermissionChecker.isAnyDialogShowing, so this dialog and the
 * location and PIN dialogs hold each other back.
 */
package de.weldetia.stashcat.permissiondialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.managers.KeyPairRenewer;
import de.weldetia.stashcat.about.EncryptionInfoFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.crypto.KeyWrapper;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class EncryptionKeyDialog extends PermissionDialog {
    private static final String TAG = EncryptionKeyDialog.class.getSimpleName();
    /**
     * Set when any of the three dialogs is shown and cleared only in onSuccess, so a failed
     * attempt keeps other permission dialogs suppressed.
     */
    private static boolean showing = false;
    /**
     * Given to setPositiveButton only so that the OK button exists. The real handler is set on the
     * button after show(), which replaces AlertDialog's automatic dismiss on click, so the dialog
     * stays open after invalid input or a failed attempt.
     */
    private static DialogInterface.OnClickListener emptyListener = (dialogInterface, i) -> {
    };

    private ProgressBar progressBar;
    private KeyPairRenewer keyManager;
    private EditText passwordField;
    private EditText repeatField;
    private View.OnClickListener retryListener;
    /**
     * True from a valid OK click until the key operation reports back. Clicks in that window are
     * ignored, so one passphrase cannot start two operations.
     */
    private boolean busy = false;
    @Nullable
    private DismissListener dismissListener;

    public EncryptionKeyDialog(final Activity activity) {
        super(activity);
        this.keyManager = new KeyPairRenewer();
    }

    /**
     * Assigns preview, previewArea and infoIcon on the base class before resizeViews, because
     * resizeViews does nothing while either preview view is null. The action picks the message and
     * whether the repeat row is made visible (generate and migrate). For decrypt the row keeps its
     * layout default.
     */
    private View createView(final KeyAction action) {
        final View v = View.inflate(activity, R.layout.dialog_gen_enryption_key, null);
        final LinearLayout repeatLayout = (LinearLayout) v.findViewById(R.id.ll_password_repeat);
        final TextView message = (TextView) v.findViewById(R.id.tv_message);
        this.preview = (ImageView) v.findViewById(R.id.iv_preview);
        this.previewArea = (LinearLayout) v.findViewById(R.id.ll_bluearea);
        this.infoIcon = (ImageView) v.findViewById(R.id.iv_encryption_info);
        // Unless retryListener is set, the info icon opens the encryption info screen through
        // openSettings.
        infoIcon.setOnClickListener(getRetryClickListener());
        passwordField = (EditText) v.findViewById(R.id.et_input);
        repeatField = (EditText) v.findViewById(R.id.et_input_repeat);
        progressBar = (ProgressBar) v.findViewById(R.id.pb);
        passwordField.requestFocus();
        resizeViews();
        switch (action) {
            case generate:
                message.setText(buildStyledText(R.string.encryption_generate));
                repeatLayout.setVisibility(View.VISIBLE);
                break;
            case generateOld:
                message.setText(buildStyledText(R.string.encryption_generate_old));
                v.findViewById(R.id.et_input).setVisibility(View.GONE);
                break;
            case migrate:
                message.setText(buildStyledText(R.string.encryption_migrate));
                repeatLayout.setVisibility(View.VISIBLE);
                break;
            case decrypt:
                message.setText(buildStyledText(R.string.encryption_decrypt));
                break;
        }
        return v;
    }

    /**
     * Shaking animation on EditText field which shows wrong input.
     *
     * @param editText the wrong input
     */
    private void shakeField(final EditText editText) {
        final Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
        editText.setAnimation(shake);
        editText.startAnimation(shake);
    }

    /**
     * Checks if input of passwordField (and repeatField) is valid.
     *
     * @param repetition check the repeatField
     * @return was the validation successful?
     */

    private boolean validateInput(final boolean repetition) {
        // An empty password is checked first, so only one field shakes. For example, pw "abc" and
        // repeat "abd" with repetition true shakes repeatField and returns false. With repetition
        // false, repeatField is never read for the result.
        boolean valid = false;
        final String pw = passwordField.getText().toString();
        final String repeat = repeatField.getText().toString();
        if (pw.isEmpty()) {
            shakeField(passwordField);
        } else if (repetition && (repeat.isEmpty() || !pw.equals(repeat))) {
            shakeField(repeatField);
        } else {
            valid = true;
        }
        return valid;
    }


    /**
     * Returns true if neither key generation, a pending key nor a key migration is flagged.
     */
    public static boolean isKeySetupNeeded() {
        final SettingsManager account = App.getFileCache();
        return !account.needsKeyPair() && !account.getUserSettings().hasNoKeyPair() && !account.getUserSettings().needsKeyMigration();
    }

    public static boolean isShowing() {
        return showing;
    }

    /**
     * Asks for the passphrase of the key pair the server holds, to decrypt its private key.
     */
    private void checkPending() {
        // The guard also returns when the app is in the background. Setting showing before
        // runSafely makes a second call in the same pass hit the guard.
        if (!PermissionChecker.isAnyDialogShowing()) {
            showing = true;
            ViewUtils.runSafely(activity, () -> {
                final AlertDialog dialog = new AlertDialog.Builder(themedContext)
                        .setView(createView(KeyAction.decrypt))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ok), emptyListener)
                        .show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    if (!busy) {
                        busy = true;
                        // No repeat is checked here, because the passphrase unlocks an existing
                        // key rather than setting a new one.
                        if (!validateInput(false)) {
                            busy = false;
                        } else {
                            // The dialog is dismissed only on success. On failure it stays up with
                            // busy cleared, so the user can try again.
                            KeyWrapper.decryptKeys(passwordField.getText().toString(), isSuccess -> {
                                if (isSuccess) {
                                    onSuccess();
                                    dialog.dismiss();
                                } else {
                                    onFailure();
                                }
                            });
                        }
                    }
                });
            });
            StashLog.info(TAG, "Decrypt Dialog wird angezeigt");
        }
    }

    /**
     * Displays the key migration dialog.
     */
    private void showMigrationDialog() {
        // Works like the key generation dialog, with a migration message, and calls
        // renewKeyPairAndReset instead of renewKeyPair.
        if (!PermissionChecker.isAnyDialogShowing()) {
            showing = true;
            ViewUtils.runSafely(activity, () -> {
                final AlertDialog dialog = new AlertDialog.Builder(themedContext)
                        .setView(createView(KeyAction.migrate))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ok), emptyListener)
                        .show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    if (!busy) {
                        busy = true;
                        if (!validateInput(true)) {
                            busy = false;
                        } else {
                            final String password = passwordField.getText().toString();
                            keyManager.renewKeyPairAndReset(password, new KeyPairRenewer.RenewalCallback() {
                                @Override
                                public void onSuccess() {
                                    // The qualified call is needed because the anonymous callback
                                    // has its own onSuccess. An unqualified call would call the
                                    // callback itself again.
                                    EncryptionKeyDialog.this.onSuccess();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure() {
                                    EncryptionKeyDialog.this.onFailure();
                                }
                            });
                        }
                    }
                });
            });
            StashLog.info(TAG, "Migration Dialog wird angezeigt");
        }
    }

    /**
     * Displays dialog to generate a new keypair for the account.
     */
    private void showKeyGenerationDialog() {
        if (!PermissionChecker.isAnyDialogShowing()) {
            showing = true;
            ViewUtils.runSafely(activity, () -> {
                final AlertDialog dialog = new AlertDialog.Builder(themedContext)
                        .setView(createView(KeyAction.generate))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.ok), emptyListener)
                        .show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    if (!busy) {
                        busy = true;
                        if (!validateInput(true)) {
                            busy = false;
                        } else {
                            final String password = passwordField.getText().toString();
                            // The password has already passed validateInput(true), so it is
                            // non-empty and matches the repeat field.
                            keyManager.renewKeyPair(password, new KeyPairRenewer.RenewalCallback() {
                                @Override
                                public void onSuccess() {
                                    EncryptionKeyDialog.this.onSuccess();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure() {
                                    EncryptionKeyDialog.this.onFailure();
                                }
                            });
                        }
                    }
                });
            });
            StashLog.info(TAG, "Key-Generation Dialog wird angezeigt");
        }
    }

    private View.OnClickListener getRetryClickListener() {
        // Falls back to a new lambda on each call while retryListener is null.
        return retryListener != null ? retryListener : view -> openSettings();
    }

    private void openSettings() {
        try {
            final Intent i = new Intent(activity, TopBarActivity.class);
            // The fragment class goes in as a Serializable extra under "targetFragment". Any
            // exception from starting the activity is printed, not rethrown.
            i.putExtra("targetFragment", EncryptionInfoFragment.class);
            activity.startActivity(i);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags are cleared before the listener runs, so a dialog that the listener opens next is
     * not blocked by isAnyDialogShowing.
     */
    private void onSuccess() {
        busy = false;
        showing = false;
        notifyDismissed();
    }

    /**
     * Re-enables the OK handling and shakes the password field. The dialog and the showing flag
     * stay as they are, so the user can retry.
     */
    private void onFailure() {
        busy = false;
        ViewUtils.runSafely(activity, () -> shakeField(passwordField));
    }

    private void notifyDismissed() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Returns this so that setup can be chained, e.g. new
     * EncryptionKeyDialog(activity).setDismissListener(l).checkEncryption().
     */
    public EncryptionKeyDialog setDismissListener(@Nullable DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Shows the dialog for the required key action; if none is required, the dismiss listener is notified.
     */
    public boolean checkEncryption() {
        // Returns true only when no key action is needed, after notifying the listener. Once a
        // flag selects a dialog, it returns false even if the guard kept the dialog from
        // appearing. The listener then hears only from a later onSuccess.
        boolean dismiss = false;

        if (account.isLoggedIn() && App.getFileCache().getCompanySettings().isEncryptionEnabled()) {
            if (account.needsKeyPair()) {
                showKeyGenerationDialog();
            } else {
                if (account.getUserSettings().hasNoKeyPair()) {
                    checkPending();
                } else {
                    if (account.getUserSettings().needsKeyMigration()) {
                        showMigrationDialog();
                    } else {
                        dismiss = true;
                    }
                }
            }
        } else {
            dismiss = true;
        }
        if (dismiss) {
            notifyDismissed();
            return true;
        }
        return false;
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Chooses the message text and which input fields createView shows.
     */
    private enum KeyAction {
        generate,
        generateOld,
        migrate,
        decrypt
    }

}
