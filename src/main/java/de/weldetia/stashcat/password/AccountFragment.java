/*
 * Shows the account settings: the stored e-mail, an e-mail notification switch, rows that open
 * e-mail change, password change and the active device list, and a cloud storage usage bar.
 * setupViews binds the views, attaches the listeners and registers the fragment on the
 * FileDataManager event bus. restoreState and each QuotaChangedEvent then run updateCloudQuota,
 * which reads the current quota and animates the bar. onDestroyView unregisters from the bus, so
 * registration stays paired with the view's lifetime. Flipping the switch sends a toggle request,
 * and on error the switch is turned back without sending a second request.
 */
package de.weldetia.stashcat.password;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.customs.ProgressBarAnimation;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.CompanySettings;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.AccountApi;
import de.weldetia.stashcat_api.model.cloud.StorageInfo;
import de.weldetia.stashcat_api.request.user.BooleanStatusRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class AccountFragment extends BaseContentFragment {

    /**
     * The rows and the switch are matched by reference in the two listeners below, so these fields
     * must hold the same instances that setupViews attaches the listeners to.
     */
    private LinearLayout emailLayout;
    private LinearLayout passwordLayout;
    private LinearLayout activeDevicesLayout;
    private SwitchCompat emailSwitch;
    /**
     * Written only by updateCloudQuota, which may run many times while the view exists.
     */
    private TextView cloudUsageText;
    private ProgressBar cloudUsageBar;

    /**
     * Listener to handle clicks on the views
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view that matches none of the three rows is ignored.
            if (view == emailLayout) {
                openChangeEmail();
            } else if (view == passwordLayout) {
                openChangePassword();
            } else if (view == activeDevicesLayout) {
                openActiveDevices();
            }
        }
    };

    /**
     * Listener to handle changes on the checked {@link SwitchCompat}
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the e-mail switch is wired to this listener, so other switches never reach
            // toggleEmailNotifications.
            if (buttonView == emailSwitch) {
                toggleEmailNotifications();
            }
        }
    };

    /**
     * Set the state of the given {@link SwitchCompat} to the given isChecked value
     */
    private void setSwitchChecked(SwitchCompat switchCompat, boolean isChecked) {
        // The listener is detached around setChecked so that this programmatic change does not
        // call toggleEmailNotifications and send another toggle request.
        ViewUtils.runSafely(getActivity(), () -> {
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(isChecked);
            // Reattached at once so the user's later flips are handled again.
            switchCompat.setOnCheckedChangeListener(checkedChangeListener);
        });
    }

    @Override
    protected void initArguments(@NonNull Bundle arguments) {

    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        setHasOptionsMenu(true);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_account));
            actionBar.setDisplayShowCustomEnabled(false);
        }

    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context context) {
        emailLayout = (LinearLayout) findView(R.id.ll_email);
        emailLayout.setOnClickListener(clickListener);

        TextView email = (TextView) findView(R.id.tv_email);
        email.setText(App.getFileCache().getEmail());

        passwordLayout = (LinearLayout) findView(R.id.ll_password);
        passwordLayout.setOnClickListener(clickListener);

        emailSwitch = (SwitchCompat) findView(R.id.switch_email);
        // The cached state is applied before the listener is attached, so filling in the initial
        // value sends no request.
        emailSwitch.setChecked(App.getFileCache().isNotificationsEnabled());
        emailSwitch.setOnCheckedChangeListener(checkedChangeListener);

        activeDevicesLayout = (LinearLayout) view.findViewById(R.id.ll_active_devices);
        activeDevicesLayout.setOnClickListener(clickListener);

        if ("wu_drive".equals("edyou")) {
            activeDevicesLayout.setVisibility(View.GONE);
        }

        cloudUsageText = (TextView) findView(R.id.textView_cloud_space_used);
        cloudUsageBar = (ProgressBar) findView(R.id.progressBar_cloud_storage);
        // Delivers QuotaChangedEvent to quotaChanged; the matching unregister is in onDestroyView.
        FileDataManager.getEventBus().register(this);


        LinearLayout emailHeader = (LinearLayout) findView(R.id.ll_account_e_mail);

        if ("wu_drive".equals("wu_drive")) {
            emailHeader.setVisibility(View.GONE);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        updateCloudQuota();
    }

    /**
     * Reads the quota held by FileDataManager.INSTANCE and writes it into the text and the bar, or
     * shows a no-info text when there is none.
     */
    private void updateCloudQuota() {
        ViewUtils.runSafely(getActivity(), () -> {
            String logMsgTemplate = "quotaChanged -> AccountPreferenceFragment";

            StashLog.d("QuotaEvent", logMsgTemplate);
            StorageInfo storageInfo = FileDataManager.INSTANCE.getQuota();

            if (storageInfo != null) {
                // Value and unit text are joined without a space, e.g. a value of 2 with unit text
                // GB gives 2GB. The out-of and in-usage strings go around the two amounts,
                // separated by single spaces.
                String usageString = storageInfo.getUsed().getValue() + storageInfo.getUsed().getUnit().getText();
                String limitString = storageInfo.getAbsolute().getValue() + storageInfo.getAbsolute().getUnit().getText();
                String cloudSpaceText = usageString + " "
                        + getString(R.string.cloud_space_text_view_out_of) + " "
                        + limitString + " "
                        + getString(R.string.cloud_space_text_view_in_usage);

                cloudUsageText.setText(cloudSpaceText);
                // The animation starts from the bar's current progress, so a repeated update moves
                // the bar from where it was rather than from zero.
                int currentPercent = cloudUsageBar.getProgress();

                //the progress bar has 1000 steps for 100 %, so the percentage is scaled by 10
                int scaledToProgressBar = storageInfo.getUsed().getPercent() * 10;

                // The max is set again on each update to match the x10 scale, e.g. 37 percent
                // becomes a progress of 370 out of 1000.
                int upperLimit = 1000;

                cloudUsageBar.setMax(upperLimit);

                ProgressBarAnimation anim =
                        new ProgressBarAnimation(cloudUsageBar, currentPercent, scaledToProgressBar, 900);
                anim.setDuration(1000);
                cloudUsageBar.startAnimation(anim);

            } else {
                // no info
                String disabled = getString(R.string.cloud_offline_no_info);
                cloudUsageText.setText(disabled);
                // With no quota the bar animates from 0 to 0 and stays empty.
                ProgressBarAnimation anim = new ProgressBarAnimation(cloudUsageBar, 0, 0, 1);
                cloudUsageBar.startAnimation(anim);
            }
        });


    }

    /**
     * Toggle the user's notifications
     */
    private void toggleEmailNotifications() {
        // Runs from the checked listener after the user has flipped the switch, so this is already
        // the newly requested state, captured for both callbacks.
        boolean isChecked = emailSwitch.isChecked();

        AccountApi.OnToggleListener listener = success -> {
            if (success) {
                // On success the switch is set again without firing the listener, and the cache
                // takes the new state. When success is false, neither the switch nor the cache is
                // changed.
                setSwitchChecked(emailSwitch, isChecked);
                App.getFileCache().setNotifications(isChecked);
            }
        };

        BooleanStatusRequest req = new BooleanStatusRequest(isChecked);
        apiClient.getAccountApi().toggleNotifications(req, listener, error -> {
            ComponentUtils.handleApiError(error);
            // On error the switch goes back to its previous state without firing the listener, so
            // no second request is sent.
            setSwitchChecked(emailSwitch, !isChecked);
        });
    }

    /**
     * Open the list of devices, linked  with the user's account
     */
    private void openActiveDevices() {
        replaceFragment(new ActiveDevicesFragment(), true, R.id.container);
    }

    /**
     * Open password change activity
     */
    public void openChangePassword() {
        final CompanySettings companySettings = preferences.getCompanySettings();
        // The password screen opens only when the company id is not -1 and the company settings
        // allow password changes. Otherwise a dialog with a single OK button is shown, e.g. an id
        // of 42 with canChangePassword false gives the dialog.
        if (companySettings.getCompanyId() != -1L && companySettings.getCanChangePassword())
            replaceFragment(new PasswordChangeFragment(), true, R.id.container);
        else
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.change_password)
                    .setMessage(R.string.change_password_forbidden)
                    .setPositiveButton(getString(R.string.ok), null)
                    .create().show();
    }

    /**
     * Open e-mail change activity
     */
    public void openChangeEmail() {
        final CompanySettings companySettings = preferences.getCompanySettings();
        // Same rule as openChangePassword, checked against canChangeEmail and leading to
        // ChangeEmailFragment.
        if (companySettings.getCompanyId() != -1L && companySettings.getCanChangeEmail())
            replaceFragment(new ChangeEmailFragment(), true, R.id.container);
        else
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.change_email)
                    .setMessage(R.string.change_email_forbidden)
                    .setPositiveButton(getString(R.string.ok), null)
                    .create().show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preferences_account, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guava's EventBus keeps a reference to each registered subscriber. Without this,
        // quotaChanged would go on updating views of a destroyed layout.
        FileDataManager.getEventBus().unregister(this);
    }

    /**
     * Guava invokes this for each posted QuotaChangedEvent. The event's content is not read; the
     * quota is fetched again from FileDataManager.
     */
    @Subscribe
    public void quotaChanged(FileDataManager.QuotaChangedEvent event) {
        updateCloudQuota();
    }
}
