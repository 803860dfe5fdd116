/*
 * Builds the notification preferences screen. It reads state from App.getFileCache() and a
 * NotificationSettings instance, and writes each switch or sound change back at once.
 * onViewCreated sets up the action bar, creates notificationSettings and resolves the two status
 * colours. Only then does it call the setup methods, which depend on all three. Each setup method
 * first sets the initial checked state and only then attaches its listeners, so loading values
 * does not write them back. Turning push on starts ComponentUtils.enablePushService, and its
 * callback turns the switch off again and shows the socket service dialog.
 */
package de.weldetia.stashcat.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.dialogs.PushTokenDialog;
import de.weldetia.stashcat.dialogs.SoundPickerDialog;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.NotificationSettings;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class NotificationSettingsFragment extends BaseFragment {

    /**
     * Created in onViewCreated; every setup method and change handler reads or writes through it.
     */
    NotificationSettings notificationSettings;
    /**
     * Resolved before setupSwitches, which colours the status texts with these values.
     */
    private int colorOk;
    private int colorDanger;

    private TextView channelsSoundText;
    private TextView groupChatsSoundText;
    private TextView chatsSoundText;
    private TextView gcmPushStatusText;
    private TextView socketPushStatusText;

    private SwitchCompat socketPushSwitch;
    private SwitchCompat gcmPushSwitch;
    private SwitchCompat pushSwitch;

    /**
     * Evaluated per instance as the runtime class's simple name and used as the log tag.
     */
    private String logTag = getClass().getSimpleName();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preferences_notification, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Assumes the host activity is a TopBarActivity. Without an action bar the method returns
        // early and none of the switches are set up.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getText(R.string.notification));
        actionBar.setDisplayShowCustomEnabled(false);

        // Must exist before the setup calls below, which all read from it.
        notificationSettings = new NotificationSettings(getActivity());
        colorOk = ContextCompat.getColor(getContext(), R.color.state_ok);
        colorDanger = ContextCompat.getColor(getContext(), R.color.state_danger);

        setupSwitches();
        setupChatNotifications();
        setupGroupChatNotifications();
        setupChannelNotifications();

        // Push management
        boolean registered = App.getFileCache().isPushRegistered();
        // Only logs the registration state; the status text and switch reflect it in
        // setupSwitches.
        StashLog.d(logTag, "#### Push registration status: %s ####", registered ? "Ok" : "Failed");
    }

    /**
     * Sets every switch from its stored value before attaching listeners, so the initial
     * setChecked calls do not fire the handlers.
     */
    private void setupSwitches() {
        LinearLayout doNotDisturbLayout = this.findView(R.id.ll_do_not_disturb);

        SwitchCompat onlyNameSwitch = this.findView(R.id.switch_notification_censorship);
        // When censorship is unavailable the switch is disabled but still shows the stored value.
        onlyNameSwitch.setEnabled(App.getFileCache().isNotificationCensorshipAvailable());
        onlyNameSwitch.setChecked(App.getFileCache().isNotificationCensorshipEnabled());

        pushSwitch = this.findView(R.id.switch_push);
        pushSwitch.setChecked(App.getFileCache().isPushEnabled());

        SwitchCompat activeDeviceSwitch = this.findView(R.id.switch_notification_active_device);
        activeDeviceSwitch.setChecked(notificationSettings.getSync());

        SwitchCompat inAppSwitch = this.findView(R.id.switch_noti_in_app);
        inAppSwitch.setChecked(notificationSettings.getInAppEnabled());

        // The push registration and socket service switches and texts show status only; no change
        // listener is attached to them here.
        gcmPushSwitch = this.findView(R.id.switch_gcm_push_status);
        gcmPushSwitch.setChecked(App.getFileCache().isPushRegistered());
        socketPushSwitch = this.findView(R.id.switch_socket_push_status);
        socketPushSwitch.setChecked(App.getFileCache().isSocketServiceRunning());

        gcmPushStatusText = this.findView(R.id.tv_gcm_push_status);
        gcmPushStatusText.setText(App.getFileCache().isPushRegistered()
                ? R.string.registered : R.string.not_registered);
        gcmPushStatusText.setTextColor(App.getFileCache().isPushRegistered() ? colorOk : colorDanger);

        ImageView refreshImageView = this.findView(R.id.iv_token);
        refreshImageView.setOnClickListener(view -> showPushToken());

        socketPushStatusText = this.findView(R.id.tv_socket_push_status);
        socketPushStatusText.setText(App.getFileCache().isSocketServiceRunning()
                ? R.string.socket_service_running : R.string.socket_service_not_running);
        socketPushStatusText.setTextColor(App.getFileCache().isSocketServiceRunning() ? colorOk : colorDanger);

        doNotDisturbLayout.setOnClickListener(v -> openDoNotDisturb());
        onlyNameSwitch.setOnCheckedChangeListener((compoundButton, b) -> onCensorshipChanged(b));
        pushSwitch.setOnCheckedChangeListener((compoundButton, b) -> onPushChanged(b));
        activeDeviceSwitch.setOnCheckedChangeListener((compoundButton, b) -> onActiveDeviceChanged(b));
        inAppSwitch.setOnCheckedChangeListener((compoundButton, b) -> onInAppChanged(b));

    }

    /**
     * Enabling push starts the service asynchronously; the stored flag always takes the switch
     * state at the moment this runs.
     */
    private void onPushChanged(boolean isChecked) {
        if (isChecked) {
            DeveloperAreaFragment.PushEnableListener callback = new DeveloperAreaFragment.PushEnableListener() {
                @Override
                public void onFinished() {
                    ViewUtils.runSafely(getActivity(), () -> {
                        // Setting the switch to false fires its listener again, so this method
                        // re-enters with false and stores push as disabled.
                        pushSwitch.setChecked(false);
                        showSocketEnableDialog();
                    });
                }
            };
            ComponentUtils.enablePushService(callback);
        }
        // Reads the switch rather than isChecked, so the value stored is whatever the switch shows
        // after the branch above.
        App.getFileCache().setPushEnabled(pushSwitch.isChecked());
    }

    private void onCensorshipChanged(boolean isChecked) {
        App.getFileCache().setNotificationCensorshipEnabled(isChecked);
    }

    private void onActiveDeviceChanged(boolean isChecked) {
        notificationSettings.setSync(isChecked);
    }

    private void onInAppChanged(boolean isChecked) {
        notificationSettings.setInAppEnabled(isChecked);
    }

    /**
     * Each chat row has three controls: notify, sound and vibrate. The sound subtitle shows the
     * ringtone title resolved from the stored sound.
     */
    private void setupChatNotifications() {
        SwitchCompat chatsNoti = this.findView(R.id.switch_noti_chats);
        chatsNoti.setChecked(notificationSettings.getChatsNotify());

        LinearLayout chatsSound = this.findView(R.id.ll_sound_chats);
        chatsSoundText = this.findView(R.id.tv_subtitle_chats_sound);
        chatsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), notificationSettings.getChatSound()));

        SwitchCompat chatsVibra = this.findView(R.id.switch_vibra_chats);
        chatsVibra.setChecked(notificationSettings.getChatVibrate());

        // Attached after the initial values are set, so filling the form does not write back to
        // notificationSettings.
        chatsNoti.setOnCheckedChangeListener((compoundButton, b) -> onChatsNotiChanged(b));
        chatsSound.setOnClickListener(v -> pickChatsSound());
        chatsVibra.setOnCheckedChangeListener((compoundButton, b) -> onChatsVibraChanged(b));
    }

    private void onChatsNotiChanged(boolean isChecked) {
        notificationSettings.setChatsNotify(isChecked);
    }

    private void setupGroupChatNotifications() {
        SwitchCompat groupChatsNoti = this.findView(R.id.switch_noti_groupchats);
        groupChatsNoti.setChecked(notificationSettings.getGroupChatsNotify());

        LinearLayout groupChatsSound = this.findView(R.id.ll_sound_groupchats);
        groupChatsSoundText = this.findView(R.id.tv_subtitle_groupchats_sound);
        groupChatsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), notificationSettings.getGroupChatSound()));

        SwitchCompat groupChatsVibra = this.findView(R.id.switch_vibra_groupchats);
        groupChatsVibra.setChecked(notificationSettings.getGroupChatVibrate());

        groupChatsNoti.setOnCheckedChangeListener((compoundButton, b) -> onGroupChatsNotiChanged(b));
        groupChatsSound.setOnClickListener(v -> pickGroupChatsSound());
        groupChatsVibra.setOnCheckedChangeListener((compoundButton, b) -> onGroupChatsVibraChanged(b));
    }

    private void onChatsVibraChanged(boolean isChecked) {
        notificationSettings.setChatVibrate(isChecked);
    }

    private void setupChannelNotifications() {
        SwitchCompat channelsNoti = this.findView(R.id.switch_noti_channels);
        channelsNoti.setChecked(notificationSettings.getChannelsNotify());

        LinearLayout channelsSound = this.findView(R.id.ll_sound_channels);
        channelsSoundText = this.findView(R.id.tv_subtitle_channels_sound);
        channelsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), notificationSettings.getChannelSound()));

        SwitchCompat channelsVibra = this.findView(R.id.switch_vibra_channels);
        channelsVibra.setChecked(notificationSettings.getChannelVibrate());

        channelsNoti.setOnCheckedChangeListener((compoundButton, b) -> onChannelsNotiChanged(b));
        channelsSound.setOnClickListener(v -> pickChannelsSound());
        channelsVibra.setOnCheckedChangeListener((compoundButton, b) -> onChannelsVibraChanged(b));
    }

    private void onGroupChatsNotiChanged(boolean isChecked) {
        notificationSettings.setGroupChatsNotify(isChecked);
    }

    /**
     * Shows the own push token
     */
    private void showPushToken() {
        // An empty token is shown as the literal text "null" instead of an empty dialog.
        PushTokenDialog.newInstance(App.getFileCache().getPushToken().isEmpty() ? "null" : App.getFileCache().getPushToken())
                .show(getActivity().getFragmentManager(), "PushDialog");
    }

    private void onGroupChatsVibraChanged(boolean isChecked) {
        notificationSettings.setGroupChatVibrate(isChecked);
    }

    private void openDoNotDisturb() {
        // Hands a new DoNotDisturbFragment and R.id.container to replaceFragment.
        replaceFragment(new DoNotDisturbFragment(), true, R.id.container);
    }

    private void onChannelsNotiChanged(boolean isChecked) {
        notificationSettings.setChannelsNotify(isChecked);
    }

    private void pickChannelsSound() {
        // The dialog receives the current channel sound; its callback stores the chosen sound and
        // updates the subtitle.
        new SoundPickerDialog(getContext(), notificationSettings.getChannelSound(), sound -> {
            notificationSettings.setChannelSound(sound);
            channelsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), sound));
        });
    }

    private void onChannelsVibraChanged(boolean isChecked) {
        notificationSettings.setChannelVibrate(isChecked);
    }

    private void pickChatsSound() {
        new SoundPickerDialog(getContext(), notificationSettings.getChatSound(), sound -> {
            notificationSettings.setChatSound(sound);
            chatsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), sound));
        });
    }

    private void pickGroupChatsSound() {
        new SoundPickerDialog(getContext(), notificationSettings.getGroupChatSound(), sound -> {
            notificationSettings.setGroupChatSound(sound);
            groupChatsSoundText.setText(ReportUtils.getRingtoneTitle(getContext(), sound));
        });
    }

    /**
     * Uses the platform AlertDialog, not the support one; the OK button only dismisses it.
     */
    private void showSocketEnableDialog() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.socket_service_enable_dialog_title)
                .setMessage(R.string.socket_service_enable_dialog_message).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Callbacks passed to ComponentUtils.revokePush and registerPush for both outcomes.
     */
    public interface RegistrationListener {
        void onUnregistered();

        void onRegistered();
    }
}
