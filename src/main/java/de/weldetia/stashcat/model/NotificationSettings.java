/*
 * Reads and writes notification preferences in the app-private SharedPreferences file
 * SettingsNotification. Each setter puts one key and commits it at once through the single editor
 * created in the constructor, so the value is stored before the setter returns. The keys cover
 * three conversation kinds (chats, group chats, channels), each with a notify flag, a sound int
 * and a vibrate flag, plus sync and in-app flags. A getter and its setter must use the same key
 * string, since nothing else links them.
 */
package de.weldetia.stashcat.model;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationSettings {

    private SharedPreferences prefs;
    /**
     * Created once and reused by every setter; the boolean result of commit is ignored.
     */
    private SharedPreferences.Editor editor;

    private int mode = Context.MODE_PRIVATE;
    private Context context;

    public NotificationSettings(Context context) {
        this.context = context;
        // The same file name gives every instance the same stored values.
        prefs = context.getSharedPreferences("SettingsNotification", mode);
        editor = prefs.edit();
    }

    public Boolean getSync() {
        // Returns a boxed Boolean. Like every boolean getter here, it yields true when the key was
        // never written.
        return prefs.getBoolean("setting_noti_sync", true);
    }

    public void setChatSound(int sound) {
        editor.putInt("setting_sound_chats", sound);
        editor.commit();
    }

    public void setSync(boolean enabled) {
        editor.putBoolean("setting_noti_sync", enabled);
        editor.commit();
    }

    public void setGroupChatSound(int sound) {
        editor.putInt("setting_sound_groupchats", sound);
        editor.commit();
    }

    public void setInAppEnabled(boolean enabled) {
        editor.putBoolean("setting_noti_in_app", enabled);
        editor.commit();
    }

    public boolean getInAppEnabled() {
        return prefs.getBoolean("setting_noti_in_app", true);
    }

    public void setChannelSound(int sound) {
        editor.putInt("setting_sound_channels", sound);
        editor.commit();
    }

    public void setChatsNotify(boolean enabled) {
        editor.putBoolean("setting_noti_chats", enabled);
        editor.commit();
    }

    public boolean getChatsNotify() {
        return prefs.getBoolean("setting_noti_chats", true);
    }

    public void setGroupChatsNotify(boolean enabled) {
        editor.putBoolean("setting_noti_groupchats", enabled);
        editor.commit();
    }

    public boolean getGroupChatsNotify() {
        return prefs.getBoolean("setting_noti_groupchats", true);
    }

    public void setChannelsNotify(boolean enabled) {
        editor.putBoolean("setting_noti_channels", enabled);
        editor.commit();
    }

    public boolean getChannelsNotify() {
        return prefs.getBoolean("setting_noti_channels", true);
    }

    public int getChatSound() {
        // Each sound getter returns -1 until a sound has been stored for its key.
        return prefs.getInt("setting_sound_chats", -1);
    }

    public void setChatVibrate(boolean enabled) {
        editor.putBoolean("setting_vibrate_chats", enabled);
        editor.commit();
    }

    public int getGroupChatSound() {
        return prefs.getInt("setting_sound_groupchats", -1);
    }

    public void setGroupChatVibrate(boolean enabled) {
        editor.putBoolean("setting_vibrate_groupchats", enabled);
        editor.commit();
    }

    public int getChannelSound() {
        return prefs.getInt("setting_sound_channels", -1);
    }

    public void setChannelVibrate(boolean enabled) {
        editor.putBoolean("setting_vibrate_channels", enabled);
        editor.commit();
    }

    public boolean getChatVibrate() {
        return prefs.getBoolean("setting_vibrate_chats", true);
    }

    public boolean getGroupChatVibrate() {
        return prefs.getBoolean("setting_vibrate_groupchats", true);
    }

    public boolean getChannelVibrate() {
        return prefs.getBoolean("setting_vibrate_channels", true);
    }

}
