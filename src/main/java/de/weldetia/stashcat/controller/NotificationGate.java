package de.weldetia.stashcat.controller;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.model.DoNotDisturbStore;
import de.weldetia.stashcat.model.NotificationSettings;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat_api.model.f.RecipientType;

/**
 * Decides whether and how a notification for a chat of the given type is delivered, from the
 * user's notification settings and do-not-disturb times, and tells the listener at once:
 * cancelled when the type is switched off (or, with the app open, in-app notifications are);
 * silent for the in-app notification while the app is in the foreground; shown otherwise.
 * During do-not-disturb times neither sound nor vibration is passed on.
 */
public class NotificationGate {

    public interface NotificationListener {
        void onNotificationShown(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor);

        void onNotificationSilent(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor);

        void onNotificationCancelled();
    }

    public NotificationGate(Context context, RecipientType type, long id, NotificationListener listener) {
        NotificationSettings settings = new NotificationSettings(context);
        boolean notify;
        int soundId;
        boolean vibrate;
        if (type == RecipientType.Channel) {
            notify = settings.getChannelsNotify();
            soundId = settings.getChannelSound();
            vibrate = settings.getChannelVibrate();
        } else {
            notify = settings.getChatsNotify();
            soundId = settings.getChatSound();
            vibrate = settings.getChatVibrate();
        }
        boolean foreground = AppLockWatcher.isForeground();
        if (!notify || (foreground && !settings.getInAppEnabled())) {
            listener.onNotificationCancelled();
            return;
        }

        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        Uri soundUri = null;
        if (new DoNotDisturbStore(context).isQuietMode()) {
            vibrate = false;
        } else if (soundId != -1) {
            soundUri = ReportUtils.getRingtoneUri(context, soundId);
        } else {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (vibrate) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }

        if (foreground) {
            listener.onNotificationSilent(defaults, soundUri, vibrate, type);
        } else {
            listener.onNotificationShown(defaults, soundUri, vibrate, type);
        }
    }
}
