package de.weldetia.stashcat.controller;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import de.weldetia.stashcat.utils.ReportUtils;

import java.util.Map;

/**
 * Lists the device's notification sounds and plays one as a preview.
 */
public class RingtonePlayer {

    private final Context context;
    private Ringtone playing;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    /**
     * Ringtone id to title, notification sounds only.
     */
    public Map<Integer, String> getRingtoneNames() {
        return ReportUtils.getRingtones(context);
    }

    /**
     * Stops the preview playing so far and plays the sound with this id; -1 plays the default
     * notification sound.
     */
    public void play(int ringtoneId) {
        stop();
        Uri uri = ringtoneId != -1 ? ReportUtils.getRingtoneUri(context, ringtoneId)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri != null) {
            playing = RingtoneManager.getRingtone(context, uri);
            if (playing != null) {
                playing.play();
            }
        }
    }

    public void stop() {
        if (playing != null) {
            playing.stop();
            playing = null;
        }
    }
}
