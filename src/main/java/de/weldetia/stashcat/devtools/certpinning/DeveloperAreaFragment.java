package de.weldetia.stashcat.devtools.certpinning;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.settings.NotificationSettingsFragment;
import de.weldetia.stashcat.gcm.PushLogExporter;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.StashPaths;
import de.weldetia.stashcat.utils.ComponentUtils;

/**
 * Developer settings screen with debugging tools.
 */

public class DeveloperAreaFragment extends BaseFragment {

    private LinearLayout createKeyLayout;
    private LinearLayout encryptLayout;
    private LinearLayout logExportLayout;
    private LinearLayout cloneDbLayout;
    private TextView createKeyText;
    private TextView pushStatusText;
    private SwitchCompat pushStatusSwitch;
    private SwitchCompat ignoreServerSwitch;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * One listener serves all four rows and picks the action by view identity, so each row field
     * must be assigned in onViewCreated before a click can match it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == createKeyLayout) {
                replaceFragment(new UserKeyTestFragment(), true, R.id.container);

            } else if (v == encryptLayout) {
                replaceFragment(new CertPinningFragment(), true, R.id.container);
            } else if (v == logExportLayout) {
                PushLogExporter.uploadPushLog(getActivity());
            } else if (v == cloneDbLayout) {
                ComponentUtils.copyDatabase(getActivity(), StashPaths.exportsDir);
            }
        }
    };

    /**
     * Created once and shared by both switches; the lambda tells them apart by comparing against
     * the switch fields.
     */
    private CompoundButton.OnCheckedChangeListener getCheckedListener() {
        if (checkedListener == null) {
            checkedListener = (compoundButton, checked) -> {
                if (compoundButton == pushStatusSwitch) {
                    updatePushStatus(checked);
                } else if (compoundButton == ignoreServerSwitch) {
                    setIgnoreServerSettings(checked);
                }
            };
        }
        return checkedListener;
    }

    private void setIgnoreServerSettings(boolean checked) {
        // The switch shows App.isLocked(), which is read when the view is created.
        App.setLocked(checked);
    }

    /**
     * True enables the push service and false disables it; the callbacks only update the status
     * text, its colour and the switch.
     */
    private void updatePushStatus(final boolean register) {

        if (register) {
            ComponentUtils.enablePushService(new PushEnableListener() {
                @Override
                public void onFinished() {
                    pushStatusText.setText(R.string.not_registered);
                    pushStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.state_danger));

                    // The switch listener is still attached, so if the switch was on, unchecking
                    // it here calls updatePushStatus(false) again.
                    pushStatusSwitch.setChecked(false);

                }
            });
        } else {
            ComponentUtils.disablePushService(new NotificationSettingsFragment.RegistrationListener() {
                @Override
                public void onUnregistered() {
                    pushStatusText.setText(R.string.not_registered);
                    pushStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.state_danger));
                }

                @Override
                public void onRegistered() {
                    pushStatusText.setText(R.string.registered);
                    pushStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.state_ok));
                    // Likewise, if the switch was off, checking it here calls
                    // updatePushStatus(true) through the attached listener.
                    pushStatusSwitch.setChecked(true);
                }
            });
        }
    }

    /**
     * Passed to ComponentUtils.enablePushService, which reports through onFinished when it is
     * done without registering.
     */
    public interface PushEnableListener {
        void onFinished();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preferences_devarea, container, false);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow is handled like the system back button.
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to {Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // The host must be a TopBarActivity; any other activity makes this cast throw
        // ClassCastException.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        // All view wiring sits inside this check, so without an action bar no rows or switches get
        // listeners and the fields stay null.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Top Secret Developer Area");
            actionBar.setDisplayShowCustomEnabled(false);

            createKeyLayout = (LinearLayout) findView(R.id.ll_create_key);
            createKeyLayout.setOnClickListener(clickListener);

            encryptLayout = (LinearLayout) findView(R.id.ll_encrypt);
            encryptLayout.setOnClickListener(clickListener);

            createKeyText = (TextView) findView(R.id.tv_create_key);
            logExportLayout = (LinearLayout) findView(R.id.ll_log_export);
            logExportLayout.setOnClickListener(clickListener);
            cloneDbLayout = (LinearLayout) findView(R.id.ll_clone_db);
            cloneDbLayout.setOnClickListener(clickListener);
            LinearLayout ll_exception = (LinearLayout) findView(R.id.ll_exception);
            // Deliberately crashes to test exception handling.
            ll_exception.setOnClickListener(v -> {
                String tmp = null;
                tmp.length();
            });

            ignoreServerSwitch = (SwitchCompat) findView(R.id.switch_ignore_server_settings);
            // The state is set before the listener is attached, so restoring it when the screen is
            // created does not call App.setLocked.
            ignoreServerSwitch.setChecked(App.isLocked());
            ignoreServerSwitch.setOnCheckedChangeListener(getCheckedListener());

            pushStatusSwitch = (SwitchCompat) findView(R.id.switch_push_status);
            // Same order here: attaching the listener first would enable or disable the push
            // service just by opening the screen.
            pushStatusSwitch.setChecked(App.getFileCache().isPushRegistered());
            pushStatusSwitch.setOnCheckedChangeListener(getCheckedListener());

            pushStatusText = (TextView) findView(R.id.tv_push_status);
            // Text and colour both follow the cached registration flag, matching what the push
            // callbacks set later.
            pushStatusText.setText(App.getFileCache().isPushRegistered() ? R.string.registered : R.string.not_registered);
            pushStatusText.setTextColor(App.getFileCache().isPushRegistered() ? ContextCompat.getColor(getContext(), R.color.state_ok) : ContextCompat.getColor(getContext(), R.color.state_danger));
        }
    }
}
