/*
 * Tracks push notification state in the "settings_notification" file: whether push is enabled,
 * registered and censored, and whether the push info was shown. Cached fields are loaded in the
 * constructor, and each setter commits before it updates the cache.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

public class NotificationSettings extends SettingsStore {


    /**
     * These initial values match the stored fallbacks; the constructor overwrites them with stored
     * values where they exist.
     */
    private boolean pushEnabled = true;

    private boolean pushRegistered = false;

    private boolean pushCensored = false;

    private boolean pushInfoShown = false;

    public NotificationSettings(Context context) {
        super(context, "settings_notification");

        pushEnabled = preferences.getBoolean("setting_notification_push_enabled", true);
        pushRegistered = preferences.getBoolean("setting_notification_push_registered", false);
        pushCensored = preferences.getBoolean("setting_notification_push_censored", false);
        pushInfoShown = preferences.getBoolean("setting_notification_was_push_info_shown", false);
    }

    /**
     * A partial reset enables push and clears the censored and registered flags. Only a full reset
     * also clears pushInfoShown, so that flag survives a partial reset.
     */
    public void reset(boolean resetAll) {
        setPushEnabled(true);
        setPushCensored(false);
        setPushRegistered(false);

        if (resetAll) {
            setPushInfoShown(false);
        }
    }

    public boolean getPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        editor.putBoolean("setting_notification_push_enabled", pushEnabled);
        editor.commit();
        this.pushEnabled = pushEnabled;
    }

    public boolean getPushRegistered() {
        return pushRegistered;
    }

    public void setPushRegistered(boolean pushRegistered) {
        editor.putBoolean("setting_notification_push_registered", pushRegistered);
        editor.commit();
        this.pushRegistered = pushRegistered;
    }

    public boolean getPushCensored() {
        return pushCensored;
    }

    public void setPushCensored(boolean pushCensored) {
        editor.putBoolean("setting_notification_push_censored", pushCensored);
        editor.commit();
        this.pushCensored = pushCensored;
    }

    public boolean getPushInfoShown() {
        return pushInfoShown;
    }

    public void setPushInfoShown(boolean pushInfoShown) {
        editor.putBoolean("setting_notification_was_push_info_shown", pushInfoShown);
        editor.commit();
        this.pushInfoShown = pushInfoShown;
    }

}
