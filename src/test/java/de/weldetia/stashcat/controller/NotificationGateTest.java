/*
 * Checks NotificationGate's choice between cancelling, showing and silently delivering a chat
 * notification, by recording which listener callback fires. decide builds a gate and reads the
 * recorded outcome right after the constructor returns, so the gate must make its choice
 * synchronously there. The tests change NotificationSettings and start or stop a Robolectric
 * activity, which switches the app between foreground and background before each decision.
 */
package de.weldetia.stashcat.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.weldetia.stashcat.model.NotificationSettings;
import de.weldetia.stashcat_api.model.f.RecipientType;

/**
 * The gate's rules: a switched-off chat type is cancelled, the in-app notification is silent
 * while the app is in the foreground, a notification in the background is shown with the
 * configured vibration.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationGateTest {

    /** The callback the gate chose, with its vibration flag. */
    private static String decide(RecipientType type) {
        // The gate reads its settings from the application context, so the settings written in the
        // tests take effect here.
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder outcome = new StringBuilder();
        // The outcome is read right after construction, so the listener must have been called
        // during the constructor; an asynchronous decision would leave the string empty.
        new NotificationGate(context, type, -1L, new NotificationGate.NotificationListener() {
            @Override
            public void onNotificationShown(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {
                outcome.append("shown vibrate=").append(vibrateEnabled);
            }

            @Override
            public void onNotificationSilent(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {
                outcome.append("silent");
            }

            @Override
            public void onNotificationCancelled() {
                outcome.append("cancelled");
            }
        });
        return outcome.toString();
    }

    @Test
    public void switchedOffTypeIsCancelled() {
        // Switching off channel notifications affects only channels: a conversation is still
        // shown, and vibration is on by default.
        new NotificationSettings(RuntimeEnvironment.getApplication()).setChannelsNotify(false);
        assertEquals("cancelled", decide(RecipientType.Channel));
        assertEquals("shown vibrate=true", decide(RecipientType.Conversation));
    }

    @Test
    public void backgroundIsShownAndForegroundIsSilent() {
        NotificationSettings settings = new NotificationSettings(RuntimeEnvironment.getApplication());
        settings.setChatVibrate(false);
        // With no activity started the app counts as in the background, so the notification is
        // shown, and it carries the vibration flag set to false.
        assertEquals("shown vibrate=false", decide(RecipientType.Conversation));

        // A created and started activity puts the app in the foreground, so the same conversation
        // is now delivered silently.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals("silent", decide(RecipientType.Conversation));
        settings.setInAppEnabled(false);
        // With in-app notifications disabled, a foreground notification is cancelled instead of
        // silent.
        assertEquals("cancelled", decide(RecipientType.Conversation));
        activity.stop();
        // Stopping the activity returns the app to the background, so the notification is shown
        // again.
        assertEquals("shown vibrate=false", decide(RecipientType.Conversation));
    }
}
