/*
 * Builds and posts a single notification for one incoming message event. The constructor resolves
 * the chat id and display name (for a channel, from the local ChatStore), the sender name, the
 * text or an encrypted-content placeholder, the attachments and whether content must be hidden,
 * then shows the notification right away. Showing goes through NotificationGate, which supplies
 * defaults, sound, vibration and the recipient type whose channel is used; buildAndShow then
 * assembles the notification with BaseNotification helpers and posts it under the shared id.
 */
package de.weldetia.stashcat.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.controller.NotificationGate;
import de.weldetia.stashcat.database.ChatStore;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.NotiService;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.registration.MessageEvent;

import java.util.ArrayList;

public class MessageNotification extends BaseNotification {

    private final RecipientType chatType;
    private final String senderName;
    private final String text;

    private final String chatName;
    private final long chatId;
    /**
     * Stays false unless censorship is enabled and the app is in the background when the event
     * arrives.
     */
    private boolean hideContent = false;
    private ArrayList<File> attachments = new ArrayList<>();
    private boolean hasFiles = false;

    public MessageNotification(final Context context, final MessageEvent messageEvent) {
        super(context);
        chatType = messageEvent.getType();
        Message messageResponse = messageEvent.getMessage();
        // Only channels get a name; conversations use an empty chat name, so buildContent falls
        // back to its sender-only layout.
        if (chatType == RecipientType.Channel) {
            chatId = messageResponse.getChannelId();
            ChatStore chatStore = new ChatStore(context);
            Channel channel = chatStore.getChannel(chatId);
            chatName = channel != null ? channel.getName() : context.getString(R.string.unknown);
        } else {
            chatId = messageResponse.getConversationId();
            chatName = "";
        }
        senderName = RandomStrings.getUserName(messageResponse.getSenderId());

        // Encrypted messages never show their text; a fixed placeholder string takes its place.
        if (!messageResponse.isEncrypted()) {
            text = messageResponse.getText();
        } else {
            text = context.getString(R.string.encrypted_content);
        }
        attachments = messageResponse.getFiles();
        // Passed to buildContent as its additionalText flag, and taken from whether the message
        // location is valid.
        hasFiles = messageEvent.getMessage().getLocation().isValid();
        // Content is hidden only when notifications are censored and the app is in the background;
        // otherwise hideContent stays false.
        if (settings.isNotificationCensorshipEnabled()) {
            hideContent = App.isInBackground();
        }

        // Creating the object is enough to trigger the notification; no separate call is needed.
        loadSoundAndShow();
    }

    private void loadSoundAndShow() {
        // Both shown and silent outcomes post the notification; the gate's parameters decide how
        // loud it is.
        new NotificationGate(context, chatType, -1L, new NotificationGate.NotificationListener() {
            @Override
            public void onNotificationShown(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {
                buildAndShow(defaults, soundUri, vibrateEnabled, deliveredFor);
            }

            @Override
            public void onNotificationSilent(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {
                buildAndShow(defaults, soundUri, vibrateEnabled, deliveredFor);
            }

            // A cancelled outcome posts nothing.
            @Override
            public void onNotificationCancelled() {

            }
        });
    }

    private void buildAndShow(int defaults, Uri uri, boolean enableVibrate, RecipientType notificationType) {
        Intent notifyIntent = new Intent(context, NotiService.class);
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);
        bundle.putString("type", chatType.getText());
        notifyIntent.putExtra("openInfo", bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every such intent share one slot, so the
        // extras from the latest message replace earlier ones.
        PendingIntent notifyPendingIntent =
                PendingIntent.getService(
                        context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = createChannel(context, notificationType);

        // The title passes hideContent as censored to get the censored name layout; the text
        // passes censored=true with empty names purely to reach buildContent's branch that returns
        // the plain merged message text.
        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(context,channelId)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(buildContent(senderName, chatName, "", null, false, hideContent))
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setContentText(hideContent ? "" : buildContent("", "", text, attachments, hasFiles, true))
                        .setAutoCancel(true)
                        .setContentIntent(notifyPendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            notifyBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }

        notifyBuilder.setDefaults(defaults);

        // A one-element pattern holds only the initial zero delay, so nothing vibrates even if the
        // defaults include vibration.
        if (!enableVibrate) {
            notifyBuilder.setVibrate(new long[]{0L});
        }

        if (uri != null) {
            notifyBuilder.setSound(uri);
        }

        // Deliver the notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the shared BaseNotification id, so this notification replaces any earlier
        // message or summary notification posted with it.
        notificationManager.notify(this.defaults, notifyBuilder.build());

    }
}
