/*
 * Keeps the app-lock and privacy choices (PIN code, auto-lock delay, PIN and fingerprint flags,
 * location sending) and a random device string in the "settings_privacy" store, caching each value
 * in a field. The constructor reads every value once. Each setter writes its key to the editor and
 * commits before updating its field, so the getters never touch storage. The device string is
 * created on first construction and replaced by reset, and SettingsManager hands it out as the
 * keystore password.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat.utils.RandomStrings;

public class PrivacySettings extends SettingsStore {

    private String pinCode = "";
    private int pinDelay = -1;
    private boolean pinEnabled = false;
    private boolean fingerprintEnabled = true;
    private boolean sendLocation = false;
    private String deviceString = "";
    /**
     * Length passed to RandomStrings.generate whenever a new device string is made.
     */
    private int deviceStringLength = 30;

    PrivacySettings(Context context) {
        super(context, "settings_privacy");
        this.pinCode = preferences.getString("setting_privacy_pin_code", "");
        // -1 means no delay has been chosen; SettingsManager.getEffectivePinDelay replaces values
        // of zero or below with the company maximum when one is set.
        this.pinDelay = preferences.getInt("setting_privacy_pin_delay", -1);
        this.pinEnabled = preferences.getBoolean("setting_privacy_pin_enabled", false);
        this.fingerprintEnabled = preferences.getBoolean("setting_privacy_fingerprint_enabled", true);
        this.sendLocation = preferences.getBoolean("setting_privacy_send_location", false);
        this.deviceString = preferences.getString("setting_privacy_random_device_string", "");
        // An empty stored value means no string was ever generated, so one is created and
        // persisted here; later constructions read that stored string back unchanged.
        if (this.deviceString.isEmpty()) {
            this.storeDeviceString(RandomStrings.generate(deviceStringLength));
        }
    }

    public int getPinDelay() {
        return pinDelay;
    }

    public void setPinDelay(int delay) {
        editor.putInt("setting_privacy_pin_delay", delay);
        editor.commit();
        pinDelay = delay;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String code) {
        editor.putString("setting_privacy_pin_code", code);
        editor.commit();
        pinCode = code;
    }

    @Override
    public void reset(boolean fullReset) {
        // The fullReset flag is not consulted: every value returns to the same default the
        // constructor uses. The device string is regenerated, which changes the password
        // SettingsManager.getKeystorePassword returns from then on.
        setPinCode("");
        setPinDelay(-1);
        setPinEnabled(false);
        setFingerprintEnabled(true);
        setSendLocation(false);
        storeDeviceString(RandomStrings.generate(deviceStringLength));
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public void setPinEnabled(boolean enabled) {
        editor.putBoolean("setting_privacy_pin_enabled", enabled);
        editor.commit();
        pinEnabled = enabled;
    }

    public boolean isFingerprintEnabled() {
        return fingerprintEnabled;
    }

    public void setFingerprintEnabled(boolean enabled) {
        editor.putBoolean("setting_privacy_fingerprint_enabled", enabled);
        editor.commit();
        fingerprintEnabled = enabled;
    }

    public boolean isSendLocation() {
        return sendLocation;
    }

    public void setSendLocation(boolean enabled) {
        editor.putBoolean("setting_privacy_send_location", enabled);
        editor.commit();
        sendLocation = enabled;
    }

    public String getDeviceString() {
        return deviceString;
    }

    private void storeDeviceString(String deviceString) {
        editor.putString("setting_privacy_random_device_string", deviceString);
        editor.commit();
        this.deviceString = deviceString;
    }
}
