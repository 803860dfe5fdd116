/*
 * Persists one flag in the "settings_socket_service" store, whether the socket service is in use.
 * SettingsManager.isSocketServiceRunning reads it through the package-private getter, and reset
 * turns it off.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

public class SocketServiceSettings extends SettingsStore {

    private boolean usingService;

    SocketServiceSettings(Context context) {
        super(context, "settings_socket_service");
        usingService = this.preferences.getBoolean("settings_socket_service_is_using_service",  false);
    }

    boolean isUsingService() {
        return usingService;
    }

    public void setUsingService(boolean usingService) {
        editor.putBoolean("settings_socket_service_is_using_service", usingService);
        editor.commit();
        this.usingService = usingService;
    }

    @Override
    public void reset(boolean fullReset) {
        setUsingService(false);
    }
}
