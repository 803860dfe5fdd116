/*
 * Records the last automatic update times of files, conversations and channels in the
 * "time_storage" store as epoch milliseconds. The values are loaded once into Date fields, and
 * each setter commits before it replaces its field.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import java.util.Date;

public class TimeStorageSettings extends SettingsStore {

    private Date filesUpdateTime;
    private Date conversationsUpdateTime;
    private Date channelsUpdateTime;

    TimeStorageSettings(Context context) {
        super(context, "time_storage");
        // A missing key yields 0, that is new Date(0) at the epoch, the same value reset writes,
        // so a list that was never updated and one that was reset look alike.
        filesUpdateTime = new Date(preferences.getLong("time_storage_auto_update_files_time", 0));
        conversationsUpdateTime = new Date(preferences.getLong("time_storage_auto_update_conversations_time", 0));
        channelsUpdateTime = new Date(preferences.getLong("time_storage_auto_update_channels_time", 0));
    }

    /**
     * Returns the files timestamp, the one setFilesUpdateTime writes.
     */
    public Date getLastUpdate() {
        return filesUpdateTime;
    }

    public void setFilesUpdateTime(Date time) {
        // time must not be null, because getTime() is called before anything is stored; the other
        // two setters have the same requirement.
        editor.putLong("time_storage_auto_update_files_time", time.getTime());
        editor.commit();
        filesUpdateTime = time;
    }

    @Override
    public void reset(boolean fullReset) {
        Date resetTime = new Date(0);
        setFilesUpdateTime(resetTime);
        setLastConversationUpdate(resetTime);
        setChannelsUpdateTime(resetTime);
    }

    public Date getLastConversationUpdate() {
        return conversationsUpdateTime;
    }

    public void setLastConversationUpdate(Date time) {
        editor.putLong("time_storage_auto_update_conversations_time", time.getTime());
        editor.commit();
        conversationsUpdateTime = time;
    }

    public void setChannelsUpdateTime(Date time) {
        editor.putLong("time_storage_auto_update_channels_time", time.getTime());
        editor.commit();
        channelsUpdateTime = time;
    }
}
