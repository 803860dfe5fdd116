package de.weldetia.stashcat.other;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.database.NotificationDao;

/**
 * Started when the user dismisses the summary notification: every pending message counts as
 * notified, so the next summary shows only newer ones.
 */
public class CleanUpService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new NotificationDao(getApplicationContext()).markAllNotified();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
