/*
 * Builds one summary notification that covers all stored notification items plus unhandled message
 * references, and shows it as soon as the object is created. buildInboxStyle turns the items into
 * inbox lines, or a single count line when censorship is on, and writes a summary of how many
 * notifications span how many distinct chats and channels. build picks a type and id for
 * NotificationGate from the first item or unhandled reference, prepares the title and the tap and
 * dismiss intents, and showSummary posts the result under the shared id only when the gate reports
 * it as shown.
 */
package de.weldetia.stashcat.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.controller.NotificationGate;
import de.weldetia.stashcat.database.NotificationDao.NotificationItem;
import de.weldetia.stashcat.model.ItemRef;
import de.weldetia.stashcat.other.CleanUpService;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;

public class SummaryNotification extends BaseNotification {

    /**
     * Read in the constructor and again in buildInboxStyle, so both reads reflect the current
     * setting.
     */
    private boolean censored;

    /**
     * Holds the same Context as the inherited field, which this declaration hides inside this
     * class.
     */
    private Context context;

    public SummaryNotification(Context context, ArrayList<NotificationItem> items,
                               ArrayList<ItemRef> unhandled) {
        super(context);
        this.context = context;

        censored = settings.isNotificationCensorshipEnabled();

        start(items, unhandled);
    }

    /**
     * Adds up unread counts, not items: two items with 3 and 4 unread give 7.
     */
    private int sumCounts(ArrayList<NotificationItem> items) {
        int counts = 0;
        for (NotificationItem item : items) {
            counts += item.getUnreadCount();
        }
        return counts;
    }

    /**
     * Counts distinct conversations and channels separately, because a conversation and a channel
     * can share the same numeric id.
     */
    private NotificationCompat.InboxStyle buildInboxStyle(Context context, ArrayList<NotificationItem> items,
                                       ArrayList<ItemRef> unhandledChatsIds) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        ArrayList<Long> differentChatIds = new ArrayList<>();
        ArrayList<Long> differentChannelIds = new ArrayList<>();
        censored = settings.isNotificationCensorshipEnabled();
        if (censored) {
            // The censored line shows a single total: the sum of unread counts plus one for each
            // unhandled reference.
            inboxStyle.addLine(context.getString(R.string.notification_censored_general, sumCounts(items) + unhandledChatsIds.size()));
        }
         for (NotificationItem item : items) {

            long id;
            // An id seen before adds nothing to the distinct lists but still gets its own line
            // below.
            if (item.getType() == RecipientType.Conversation && !differentChatIds.contains(item.getChatId())) {
                id = item.getChatId();
                differentChatIds.add(id);
            } else if (item.getType() == RecipientType.Channel && !differentChannelIds.contains(item.getChatId())) {
                id = item.getChatId();
                differentChannelIds.add(id);
            }
            // Uncensored mode adds one line per item; encrypted items show the placeholder string
            // in place of their text.
            if (!censored) {
                String fullText = item.isEncrypted() ?
                        context.getString(R.string.encrypted_content) : item.getName();

                inboxStyle.addLine(buildContent(item.getDisplayName(), item.getText(), fullText, item.getFiles(), item.getLocation().isValid(), censored));
            }
        }

        // Unhandled references count toward the distinct chats and channels but add no lines of
        // their own.
        for (ItemRef ref : unhandledChatsIds) {
            long id = ref.getId();
            RecipientType type = ref.getType();
            if (type == RecipientType.Conversation && !differentChatIds.contains(id)) {
                differentChatIds.add(id);
            } else if (type == RecipientType.Channel && !differentChannelIds.contains(id)) {
                differentChannelIds.add(id);
            }
        }

        // Counts entries, not unread messages, so it can differ from the censored line's total.
        int notificationSum = items.size() + unhandledChatsIds.size();

        String channelCount = context.getResources().getQuantityString(R.plurals.channel_count, differentChannelIds.size(), differentChannelIds.size());
        String chatCount = context.getResources().getQuantityString(R.plurals.chat_count, differentChatIds.size(), differentChatIds.size());
        String notificationCount = context.getResources().getQuantityString(R.plurals.notifications, notificationSum, notificationSum);

        // Quantity 2 selects the plural form for both chats and channels: items in conversations 5
        // and 7 plus an unhandled channel 9 give 2 chats, 1 channel, and quantity 2.
        int quantity = differentChannelIds.size() > 0 && differentChatIds.size() > 0 ? 2 : 1;
        inboxStyle.setSummaryText(context.getResources().getQuantityString(R.plurals.notification_count, quantity, notificationCount, differentChatIds.size() > 0 ? chatCount : channelCount, channelCount));
        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));

        return inboxStyle;
    }

    /**
     * Called only from the gate's shown callback; the channel follows the recipient type the gate
     * reports.
     */
    private void showSummary(String title, PendingIntent deletePendingIntent, PendingIntent contentPendingIntent, NotificationCompat.InboxStyle inboxStyle, int defaults, Uri uri, boolean enableVibrate, RecipientType notificationType) {

        String channelId = createChannel(context, notificationType);
        // Build the notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setDeleteIntent(deletePendingIntent)
                        .setContentIntent(contentPendingIntent);
        notificationBuilder.setStyle(inboxStyle);
        notificationBuilder.setDefaults(defaults);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }

        // A one-element pattern holds only the initial zero delay, so nothing vibrates even if the
        // defaults include vibration.
        if (!enableVibrate) {
            notificationBuilder.setVibrate(new long[]{0L});
        }

        if (uri != null) {
            notificationBuilder.setSound(uri);
        }

        // Deliver the notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the shared id, so this summary replaces any earlier one or a single-message
        // notification posted with it.
        notificationManager.notify(this.defaults, notificationBuilder.build());
    }

    private void start(ArrayList<NotificationItem> items,
                       ArrayList<ItemRef> unhandledIds) {
        build(items, unhandledIds);
    }


    /**
     * The inbox style is built before the gate answers, so its content reflects the items at
     * construction time.
     */
    private void build(final ArrayList<NotificationItem> items,
                       ArrayList<ItemRef> unhandledIds) {
        final NotificationCompat.InboxStyle inboxStyle = buildInboxStyle(context, items, unhandledIds);
        long id;
        RecipientType type;
        // The gate gets the first item's type and sender id, otherwise the first unhandled
        // reference's type and id, otherwise NONE with 0.
        if (items.size() > 0) {
            NotificationItem item = items.get(0);
            type = item.getType();
            id = item.getSenderId();
        } else if (unhandledIds.size() > 0) {
            ItemRef itemRef = unhandledIds.get(0);
            type = itemRef.getType();
            id = itemRef.getId();
        } else {
            type = RecipientType.NONE;
            id = 0L;
        }
        final int all = items.size() + unhandledIds.size();
        final String title = context.getResources().getQuantityString(R.plurals.new_notifications, all, all);

        Intent intent = new Intent(context, StartActivity.class);
        // Tapping starts StartActivity in a fresh task, clearing whatever task the app had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Intent cleanUpIntent = new Intent(context, CleanUpService.class);
        // Dismissing the notification starts CleanUpService.
        final PendingIntent deletePendingIntent = PendingIntent.getService(context, 0, cleanUpIntent, 0);

        new NotificationGate(context, type, id, new NotificationGate.NotificationListener() {
            @Override
            public void onNotificationShown(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {
                showSummary(title, deletePendingIntent, contentPendingIntent, inboxStyle, defaults, soundUri, vibrateEnabled, deliveredFor);
            }

            // Unlike MessageNotification, a silent outcome shows nothing here, nor does a
            // cancelled one.
            @Override
            public void onNotificationSilent(int defaults, Uri soundUri, boolean vibrateEnabled, RecipientType deliveredFor) {

            }

            @Override
            public void onNotificationCancelled() {

            }
        });

    }
}
