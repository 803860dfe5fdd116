/*
 * Keeps three account privacy flags in the "settings_account" preferences file, each mirrored in a
 * field so that getters read memory instead of disk. The constructor loads every flag with true as
 * the fallback, and each setter commits to disk before it updates its field.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

public class AccountSettings extends SettingsStore {

    private boolean emailNotifications = true;

    private boolean showOnlineStatus = true;

    private boolean showReadStatus = true;

    /**
     * The true values on the fields are replaced here by whatever is stored, so a fresh install
     * reads true for all three flags.
     */
    AccountSettings(Context context) {
        super(context, "settings_account");
        emailNotifications = preferences.getBoolean("setting_account_email_notifications", true);
        showOnlineStatus = preferences.getBoolean("setting_account_show_online_status", true);
        showReadStatus = preferences.getBoolean("setting_account_show_read_status", true);
    }

    /**
     * resetAll is ignored, so partial and full resets both write true for all three flags.
     */
    public void reset(boolean resetAll) {
        setEmailNotifications(true);
        setShowOnlineStatus(true);
        setShowReadStatus(true);
    }

    public boolean getEmailNotifications() {
        return emailNotifications;
    }

    public void setEmailNotifications(boolean enabled) {
        editor.putBoolean("setting_account_email_notifications", enabled);
        editor.commit();
        emailNotifications = enabled;
    }

    public boolean getShowOnlineStatus() {
        return showOnlineStatus;
    }

    public void setShowOnlineStatus(boolean enabled) {
        editor.putBoolean("setting_account_show_online_status", enabled);
        editor.commit();
        showOnlineStatus = enabled;
    }

    public boolean getShowReadStatus() {
        return showReadStatus;
    }

    public void setShowReadStatus(boolean enabled) {
        editor.putBoolean("setting_account_show_read_status", enabled);
        editor.commit();
        showReadStatus = enabled;
    }
}
