/*
 * Base for every settings group: opens a private SharedPreferences file named by the subclass and
 * keeps one editor that all writes go through. saveLong and saveString each put one value and
 * commit it before returning.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsStore {

    protected SharedPreferences preferences;
    protected SharedPreferences.Editor editor;

    public SettingsStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Writes the store's defaults back. A full reset also clears what survives a logout.
     */
    public abstract void reset(boolean fullReset);


    void saveLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    void saveString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

}
