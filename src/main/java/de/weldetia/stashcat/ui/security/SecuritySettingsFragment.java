/*
 * Shows the security preferences: a PIN switch, the set-PIN and auto-lock items it gates, and a
 * fingerprint switch. Toggling the PIN switch opens PinLockFragment in set mode or in disable
 * mode. The two items open PinLockFragment or AutoLockFragment, and the fingerprint switch writes
 * straight to the privacy settings. A touch flag shared by both switches tells user toggles apart
 * from the setChecked calls made in onResume.
 */
package de.weldetia.stashcat.ui.security;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.PrivacySettings;
import de.weldetia.stashcat.utils.FingerprintUtils;

public class SecuritySettingsFragment extends BaseFragment {

    private SwitchCompat pinSwitch, fingerprintSwitch;
    private LinearLayout setPinCodeItem, autoLockItem, fingerprintItem;
    private TextView autoLockLabel, pinLabel, autoLockValue;

    /**
     * Raised by either switch's touch listener and cleared after one handled change, so a
     * setChecked made while it is false is ignored.
     */
    private boolean userTouched = false;

    private int enabledTextColor;

    /**
     * Maps the effective delay in seconds to its label: -1 and 0 read "never", and any value not
     * listed keeps the default, which is also "never". It runs only from onViewCreated.
     */
    private void updateAutoLockText() {
        int pinDelay = App.getFileCache().getEffectivePinDelay();
        String text = getString(R.string.item_auto_lock_never);

        switch (pinDelay) {
            case -1:
            case 0:
                text = getString(R.string.item_auto_lock_never);
                break;
            case 30:
                text = getString(R.string.item_auto_lock_seconds, Integer.toString(30));
                break;
            case 60:
                text = getString(R.string.item_auto_lock_minutes, Integer.toString(1));
                break;
            case 120:
                text = getString(R.string.item_auto_lock_minutes, Integer.toString(2));
                break;
            case 180:
                text = getString(R.string.item_auto_lock_minutes, Integer.toString(3));
                break;
            case 240:
                text = getString(R.string.item_auto_lock_minutes, Integer.toString(4));
                break;
            case 300:
                text = getString(R.string.item_auto_lock_minutes, Integer.toString(5));
                break;
        }
        autoLockValue.setText(text);
    }

    /**
     * Disabled labels take the background_link_share color, and enabled ones the color saved in
     * enabledTextColor. The fingerprint item is only ever made visible here; disabling leaves its
     * visibility as it is.
     */
    private void setSecurityOptionsEnabled(boolean isEnabled) {
        setPinCodeItem.setEnabled(isEnabled);
        autoLockItem.setEnabled(isEnabled);

        int textColor = (isEnabled ? enabledTextColor : ContextCompat.getColor(getContext(), R.color.background_link_share));
        pinLabel.setTextColor(textColor);
        autoLockLabel.setTextColor(textColor);
        if (isEnabled && FingerprintUtils.isFingerprintAvailable()) {
            fingerprintItem.setVisibility(View.VISIBLE);
        }
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //react only to changes made by the user, not to programmatic ones
            if (userTouched) {
                // The options are enabled or disabled at once. Turning the switch off opens the
                // disable instance, which asks for the current PIN; turning it on opens set mode
                // to create a PIN.
                if (buttonView == pinSwitch) {
                    setSecurityOptionsEnabled(isChecked);

                    if (!isChecked) {
                        replaceFragment(PinLockFragment.newDisableInstance(), true, R.id.container);
                    } else {
                        replaceFragment(PinLockFragment.newInstance(true), true, R.id.container);
                    }
                } else if (buttonView == fingerprintSwitch) {
                    App.getFileCache().getPrivacySettings().setFingerprintEnabled(isChecked);
                }
                // The flag is reset so the next programmatic change is ignored.
                userTouched = false;
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == setPinCodeItem) {
                replaceFragment(PinLockFragment.newInstance(true), true, R.id.container);
            } else if (view == autoLockItem) {
                replaceFragment(new AutoLockFragment(), true, R.id.container);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preference_security, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncs the switch with the lock flag, for example after PinLockFragment saved or removed
        // the lock. userTouched is normally false here, so the listener does not navigate again.
        pinSwitch.setChecked(App.getFileCache().isLocked());
        setSecurityOptionsEnabled(pinSwitch.isChecked());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        // The host must be a TopBarActivity. All views and listeners below are bound only when it
        // has an action bar.
        ActionBar ab = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getText(R.string.pref_security));
            ab.setDisplayShowCustomEnabled(false);

            PrivacySettings privacySettings = App.getFileCache().getPrivacySettings();

            setPinCodeItem = view.findViewById(R.id.ll_set_pin_code);
            setPinCodeItem.setOnClickListener(clickListener);
            // Both items start disabled; setSecurityOptionsEnabled at the end of this method
            // enables them from the switch state.
            setPinCodeItem.setEnabled(false);

            autoLockItem = view.findViewById(R.id.ll_auto_lock);
            autoLockItem.setOnClickListener(clickListener);
            autoLockItem.setEnabled(false);

            autoLockLabel = view.findViewById(R.id.tv_set_auto_lock);
            autoLockValue = view.findViewById(R.id.tv_timer);
            updateAutoLockText();

            pinSwitch = view.findViewById(R.id.switch_use_pin_code);
            // The PIN switch can be toggled only when the cache reports auto-lock enabled.
            pinSwitch.setEnabled(App.getFileCache().isAutoLockEnabled());
            pinSwitch.setOnTouchListener((v, event) -> {
                userTouched = true;
                // Returning false lets the switch still handle the touch and toggle.
                return false;
            });
            pinSwitch.setOnCheckedChangeListener(checkedListener);

            pinLabel = findView(R.id.tv_set_pin_code);
            // Captured before setSecurityOptionsEnabled first runs. That method may turn the label
            // gray, and this is the color it restores.
            enabledTextColor = pinLabel.getCurrentTextColor();

            fingerprintItem = view.findViewById(R.id.ll_fingerprint);
            fingerprintSwitch = view.findViewById(R.id.switch_use_fingerprint);
            fingerprintSwitch.setChecked(privacySettings.isFingerprintEnabled());
            fingerprintSwitch.setOnTouchListener((v, event) -> {
                userTouched = true;
                return false;
            });
            fingerprintSwitch.setOnCheckedChangeListener(checkedListener);

            setSecurityOptionsEnabled(pinSwitch.isChecked());
        }
    }
}
