/*
 * Three public static helpers read the notification the app posts under App.requestCode, through
 * Robolectric's shadow of the NotificationManager. The notification and other test classes import
 * them. Each test sends a message as another user through a Peer, polls posted() until it is
 * non-null, and checks the title and text extras.
 */
package de.weldetia.stashcat.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;

/**
 * A message another user sends reaches the app over the socket ("notification") and
 * MessageDataManager posts the in-app notification (MessageNotification through NotificationGate).
 */
public class MessageNotificationTest extends AppHarness {

    /** The app's message notification (id App.requestCode), or null. */
    public static Notification posted() {
        // Returns null until a notification with this id is posted, which is why callers poll it
        // with waitFor.
        return shadowOf(manager()).getNotification(App.requestCode);
    }

    public static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static String text(Notification n, String key) {
        // A missing extra becomes the text "null" through String.valueOf. trim drops surrounding
        // whitespace so that assertions compare plain text.
        return String.valueOf(n.extras.getCharSequence(key)).trim();
    }

    @Test
    public void messageOfAnotherUserIsNotified() throws Exception {
        logIn(ANNA_KEY);
        // The message reaches the app only over the socket, so the send waits for the connection.
        waitUntil("socket", SocketManager::isConnected);
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "Lunch at noon?");

        Notification n = waitFor("message notification", MessageNotificationTest::posted);
        // The title joins the sender's display name and the channel name, followed by a colon.
        assertEquals("Bernd Brandt @ General:", text(n, Notification.EXTRA_TITLE));
        assertEquals("Lunch at noon?", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void messageArrivingInTheBackgroundIsNotified() throws Exception {
        logIn(ANNA_KEY);
        waitUntil("socket", SocketManager::isConnected);
        // Moving the app to the background before sending checks that a notification is still
        // posted when no screen is in front.
        toBackground();
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "Still there?");

        Notification n = waitFor("message notification", MessageNotificationTest::posted);
        assertEquals("Still there?", text(n, Notification.EXTRA_TEXT));
    }
}
