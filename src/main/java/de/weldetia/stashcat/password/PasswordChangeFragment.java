/*
 * Lets the user change the account password and, for key version 1, re-encrypts the stored private
 * key with the new password and uploads the key pair again. All three EditTexts share one
 * TextWatcher, which enables the apply menu item once the current password is non-empty and both
 * new fields have at least 8 characters. The apply item, or the done action on the repeat field,
 * calls submitPasswordChange, which checks that the two new entries match and hands off to
 * changePassword. On success, changePassword hashes the new password with SHA-512, exports both
 * keys as PEM, encrypts the private key, stores the pair through the message API and installs the
 * keys sent back. applyItem is set only in onCreateOptionsMenu, so setApplyEnabled ignores calls
 * made before the menu exists.
 */
package de.weldetia.stashcat.password;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.UserSettings;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.endpoints.AccountApi;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.user.PasswordChangeRequest;
import de.weldetia.stashcat_api.d.chat.KeyPairParams;

import java.security.PrivateKey;
import java.security.PublicKey;

public class PasswordChangeFragment extends BaseFragment {

    //Buttons
    /**
     * Menu Entry zum Übernehmen des neuen Passworts
     */
    private MenuItem applyItem;

    /**
     * -- VIEW Members --
     */
    //EditTexts
    /** Altes Password */
    private EditText actualPasswordField;
    /** Neues Passwort */
    private EditText newPasswordField;
    /** Neues Passwort wiederholen */
    private EditText repeatPasswordField;

    /**
     * Changes ApplyMenu appearance according to valid text in the password EditTexts
     */
    TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(java.lang.CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
            // Runs after each change in any of the three fields and rechecks all of them, so an
            // edit anywhere can turn apply off; the isEmpty tests on the new fields are already
            // covered by length > 7. For example, a current password "x", a new "abcdefgh" (8
            // chars) and a repeat "abcdefg" (7) keep apply disabled, and one more character in the
            // repeat enables it. Whether the two entries match is checked only in
            // submitPasswordChange.
            if (!actualPasswordField.getText().toString().isEmpty() && !newPasswordField.getText().toString().isEmpty() && newPasswordField.getText().toString().length() > 7) {
                if (!repeatPasswordField.getText().toString().isEmpty() && repeatPasswordField.getText().toString().length() > 7) {
                    setApplyEnabled(true);
                } else {
                    setApplyEnabled(false);
                }
            } else {
                setApplyEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Called when the apply menu entry or the done action of the repeat field is triggered
     */
    private void submitPasswordChange() {
        // Hides the keyboard whether the request is sent or the mismatch toast appears.
        ViewUtils.hideKeyboard(getActivity());

        // Sends nothing when the entries differ; it only shows a toast and leaves all three fields
        // as typed.
        if (newPasswordField.getText().toString().equals(repeatPasswordField.getText().toString())) {
            String current = actualPasswordField.getText().toString();
            String newPW = newPasswordField.getText().toString();
            changePassword(current, newPW);
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_pw_repeat_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends change request to server and re-encrypts the private key with the new password
     *
     * @param current Altes Passwort
     * @param newPW   Neues Passwort
     */
    private void changePassword(String current, final String newPW) {
        ApiClient client = ApiProvider.getApiClient();
        // The constructor takes the new password first and the current one second.
        PasswordChangeRequest passwordChangeRequest = new PasswordChangeRequest(newPW, current);

        // Takes a success listener receiving a boolean and an error listener. When success is
        // false, the success listener does nothing, so no toast is shown and the fragment stays
        // open.
        client.getAccountApi().changePassword(passwordChangeRequest,
                (AccountApi.OnPasswordChangedListener) success -> {
                    if (success) { // PW neu setzen
                        // Re-encrypts the key only with an active session and key version 1. In
                        // every other case the server has already accepted the new password, and
                        // the fragment closes without the success toast.
                        if (App.getFileCache().getSession() != null && App.getFileCache().getUserSettings().getKeyVersion() == 1) {
                            // 1. Neues Passwort hashen
                            String newPasswordHash = CryptoUtils.sha512Hex(newPW);
                            //2. Key's holen & tranformieren
                            UserSettings settings = App.getFileCache().getUserSettings();
                            // Both keys are exported as PEM text so that the private key can be
                            // encrypted as a string and the public key sent as is.
                            String publicKey_String = CryptoUtils.exportKeyToPem(settings.getPublicKey(), CryptoUtils.KeyType.publicKey);
                            String privateKey_String = CryptoUtils.exportKeyToPem(settings.getPrivateKey(), CryptoUtils.KeyType.privateKey);
                            // 3. Key verschlüsseln
                            String[] privateKey_encrypted = CryptoUtils.encryptStringParts(privateKey_String, newPasswordHash);
                            // Entries 0 and 1 of the result become the first two KeyPairParams
                            // arguments. A null result closes the fragment with no upload and no
                            // toast.
                            if (privateKey_encrypted == null) {
                                closeFragment();
                            }
                            else {
                                // 4. Keys an Server
                                KeyPairParams keyPairParams = new KeyPairParams(privateKey_encrypted[0], privateKey_encrypted[1], publicKey_String);
                                // The callback checks the stored key by decrypting the returned
                                // private key with the new hash and the returned salt. Only a
                                // non-empty result replaces the keys held in the user settings,
                                // and the fragment closes either way.
                                client.getMessageApi().storeKeyPair(keyPairParams, (userId, privateKey_encrypted1, salt, publicKey_String1, result_key_version, rc) -> {
                                    String key = CryptoUtils.decryptWithSha(privateKey_encrypted1, newPasswordHash, salt);
                                    if (!key.isEmpty()) {
                                        //Key erfolgreich
                                        PrivateKey priv = (PrivateKey) CryptoUtils.importKeyFromPem(key, CryptoUtils.KeyType.privateKey);
                                        PublicKey pub = (PublicKey) CryptoUtils.importKeyFromPem(publicKey_String1, CryptoUtils.KeyType.publicKey);
                                        settings.setPrivateKey(priv);
                                        settings.setPublicKey(pub);
                                        closeFragment();
                                    } else {
                                        closeFragment();
                                    }

                                }, null);
                                // Posts the success toast as soon as storeKeyPair is issued,
                                // without waiting for its callback.
                                ViewUtils.runSafely(getActivity(), () -> Toast.makeText(getActivity(), getString(R.string.toast_pw_success), Toast.LENGTH_LONG).show());
                            }

                        } else { // Ohne Session oder mit anderer Key-Version
                            closeFragment();
                        }
                    }
                },
                error -> ViewUtils.runSafely(getActivity(), () -> {
                    // Only the old_password_incorrect title gets handling here: apply is disabled,
                    // the keyboard opens on the current-password field, and its whole text is
                    // selected so that typing replaces it. Other error titles give no visible
                    // feedback.
                    if (error.getTitle().equals("old_password_incorrect")) {
                        setApplyEnabled(false);
                        ViewUtils.showKeyboardFor(getActivity(), actualPasswordField);
                        actualPasswordField.setSelection(0, actualPasswordField.getText().toString().length());
                        Toast.makeText(getActivity(), getString(R.string.toast_pw_fail), Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * The null guard is needed because the text watcher can fire before onCreateOptionsMenu has
     * set applyItem. A disabled item's icon gets alpha 76 of 255, about 30% opacity.
     */
    private void setApplyEnabled(boolean enabled) {
        if (applyItem == null) return;
        applyItem.setEnabled(enabled);
        applyItem.getIcon().setAlpha(enabled ? 255 : 76);
    }

    /**
     * Network callbacks can arrive after the fragment has been detached, so a null activity skips
     * going back; otherwise the activity's onBackPressed runs through ViewUtils.runSafely.
     */
    private void closeFragment() {
        if (getActivity() != null)
            ViewUtils.runSafely(getActivity(), getActivity()::onBackPressed);
    }

    /**
     * Hides the keyboard before navigating back
     */
    @Override
    public void navigateBack() {
        ViewUtils.hideKeyboard(getActivity());
        super.navigateBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries added elsewhere before inflating the menu, whose action_apply item is the
        // one taken over here; the item starts disabled until the watcher next sees valid input.
        menu.clear();
        inflater.inflate(R.menu.menu_create_chan, menu);

        applyItem = menu.findItem(R.id.action_apply);
        applyItem.setOnMenuItemClickListener(item -> {
            submitPasswordChange();
            return true;
        });
        setApplyEnabled(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_change_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed so that onCreateOptionsMenu runs and applyItem gets set.
        setHasOptionsMenu(true);

        // Same cast and action-bar guard as the data-usage screen: without an action bar, the
        // fields, watchers and editor action are never bound.
        ActionBar ab = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getText(R.string.title_new_password));
            ab.setDisplayShowCustomEnabled(false);

            actualPasswordField = findView(R.id.et_actual_password);
            actualPasswordField.addTextChangedListener(passwordTextWatcher);
            newPasswordField = findView(R.id.et_new_password);
            newPasswordField.addTextChangedListener(passwordTextWatcher);
            repeatPasswordField = findView(R.id.et_new_password_repeat);
            repeatPasswordField.addTextChangedListener(passwordTextWatcher);

            // The done key submits only while apply is enabled, so the keyboard path follows the
            // same length rule as the menu. Returning false lets the default handling of the
            // action run as well.
            repeatPasswordField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE && applyItem != null && applyItem.isEnabled()) {
                    submitPasswordChange();
                }
                return false;
            });
        }
    }
}
