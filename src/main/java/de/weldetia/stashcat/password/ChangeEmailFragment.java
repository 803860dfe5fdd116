/*
 * Lets the user type a new e-mail address twice and submits it to the account API. Both fields
 * share one TextWatcher, which enables the apply menu item only while both hold text. The apply
 * item and the keyboard's done action both call submitEmailChange, which compares the two entries
 * and sends the request. Any reply other than the text false is stored in the file cache as the
 * new address, and the screen closes through the back action. The menu item exists only after
 * onCreateOptionsMenu, so setApplyEnabled drops calls made before then.
 */
package de.weldetia.stashcat.password;

import android.os.Bundle;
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
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.user.EmailRequest;

/**
 * View that allows the user to change their e-mail
 */
public class ChangeEmailFragment extends BaseFragment {

    private EditText emailField;
    private EditText emailRepeatField;
    private MenuItem applyMenuItem;

    /**
     * TextWatcher that checks the entered values and enables the apply button only if the inputted values are not empty
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both fields are read on every change, not only the one passed in as s. Clearing
            // either field disables the button, e.g. a@b in one field and nothing in the other
            // keeps it off.
            if (!emailField.getText().toString().isEmpty() && !emailRepeatField.getText().toString().isEmpty()) {
                setApplyEnabled(true);
            } else {
                setApplyEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Check the inputted values and submit new e-mail, if the values are fine
     */
    private void submitEmailChange() {
        // The keyboard is hidden before the check, so it closes even when the two entries differ.
        ViewUtils.hideKeyboard(getActivity());
        if (emailField.getText().toString().equals(emailRepeatField.getText().toString())) {
            requestEmailChange(emailField.getText().toString());
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_email_repeat_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Make a request to change the user's e-mail
     *
     * @param email - new e-mail
     */
    private void requestEmailChange(String email) {

        ApiClient apiClient = ApiProvider.getApiClient();
        final EmailRequest authRequest = new EmailRequest(email);

        apiClient.getAccountApi().changeEmail(authRequest, response -> {
                    ViewUtils.runSafely(getActivity(), () -> {
                        // The reply is compared with false ignoring case. Any other reply is taken
                        // as the confirmed address and written to the cache before the editor
                        // closes.
                        if (!response.equalsIgnoreCase("false")) {
                            App.getFileCache().setEmail(response);
                            Toast.makeText(getActivity(), getString(R.string.toast_email_success), Toast.LENGTH_LONG).show();
                            closeEditor();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.toast_email_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                , err -> ViewUtils.runSafely(getActivity(), () -> {
                    // The error title serves as a code. Only email_invalid shows a toast; all
                    // other errors end without feedback.
                    String code = err.getTitle();

                    switch (code) {
                        case "email_invalid":
                            Toast.makeText(getActivity(), getString(R.string.toast_email_fail), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }));
    }

    /**
     * Make the apply button active or not
     *
     * @param setVisible is true, the apply button will be activated
     */
    private void setApplyEnabled(boolean setVisible) {
        // The watcher can fire before the menu is inflated, and such calls are dropped here.
        if (applyMenuItem == null) {
            return;
        }
        applyMenuItem.setEnabled(setVisible);
        // An alpha of 76 out of 255 dims the icon to about 30 percent so the disabled state can be
        // seen.
        applyMenuItem.getIcon().setAlpha(setVisible ? 255 : 76);
    }

    /**
     * Navigate to the previous screen.
     */
    private void closeEditor() {
        // Goes back through the host activity's back handling; nothing happens when the fragment
        // has no activity.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_change_editor, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the items from menu_create_chan are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_create_chan, menu);

        applyMenuItem = menu.findItem(R.id.action_apply);
        applyMenuItem.setOnMenuItemClickListener(item -> {
            submitEmailChange();
            return true;

        });
        // The apply item starts disabled; the watcher enables it once both fields hold text.
        setApplyEnabled(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                ViewUtils.hideKeyboard(getActivity());
                // The up arrow hides the keyboard and uses the same back navigation that
                // closeEditor uses after a successful change.
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // The host must be a TopBarActivity, and the fields are bound only when its support action
        // bar exists.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_email));
            actionBar.setDisplayShowCustomEnabled(false);

            emailField = (EditText) findView(R.id.et_email);
            emailField.addTextChangedListener(textWatcher);

            emailRepeatField = (EditText) findView(R.id.et_email_repeat);
            emailRepeatField.addTextChangedListener(textWatcher);

            // Done on the repeat field submits just like the apply item. Returning false leaves
            // the event unconsumed, so the default editor action handling still runs.
            emailRepeatField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEmailChange();
                }
                return false;
            });
        }
    }

}
