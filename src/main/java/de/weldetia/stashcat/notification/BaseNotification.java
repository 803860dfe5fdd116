/*
 * Turns a chat message into styled notification text and registers the system notification channel
 * it is posted on, for use by the message and summary notifications. buildContent first merges
 * attachment file names into the message text, then picks a layout from which of sender and chat
 * name are present and whether content is censored, bolding the names with StyleSpans.
 * createChannel maps a recipient type to a channel id and, on Android O and later, registers that
 * channel with NotificationManager before returning its id. Subclasses share the notification id
 * in defaults and the settings read once in the constructor.
 */
package de.weldetia.stashcat.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;

class BaseNotification {


    protected Context context;
    protected SettingsManager settings;
    /**
     * Used by subclasses as the id for NotificationManager.notify, so each notification posted
     * through it replaces the previous one with the same id.
     */
    final int defaults = App.requestCode;
    /**
     * One span object can be reused across different SpannableStrings, but on a single spannable,
     * setting it again only moves it.
     */
    private final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    BaseNotification(Context context) {
        this.context = context;
        // Settings come from the app-wide cache, so subclasses read censorship flags from here
        // instead of building their own settings object.
        settings = App.getFileCache();
    }

    SpannableString buildContent(String senderName, String chatName, String fullText,
                                 ArrayList<File> attachments, boolean additionalText,
                                 boolean censored) {

        String fileNames = RandomStrings.joinFileNames(attachments, additionalText);
        String attachmentText = RandomStrings.formatFileSummary(context, attachments, additionalText);

        // Merges attachment names into the text: text "hi" with names "a.jpg" becomes "a.jpg hi";
        // empty text with names becomes names plus the formatted file summary; with no names the
        // text is left as is.
        if (fullText != null && !fullText.isEmpty() || fileNames.isEmpty()) {
            if (!fileNames.isEmpty()) {
                fullText = String.format("%s %s", fileNames, fullText);
            }
        } else {
            fullText = String.format("%s %s", fileNames, attachmentText);
        }

        // text to stylize
        SpannableString ss;
        // Picks a layout from which names are non-empty: sender and chat, sender only, or neither.
        if (senderName != null && !senderName.isEmpty() && chatName != null && !chatName.isEmpty()) {
            if (censored) {
                // The censored form comes from a string resource, so the names' positions are
                // found with indexOf rather than assumed to be at the start.
                String finalText = context.getString(R.string.notification_censored_channel, senderName, chatName);
                int sstart1 = finalText.indexOf(senderName);
                int send1 = sstart1 + senderName.length();
                int sstart2 = finalText.indexOf(chatName);
                int send2 = sstart2 + chatName.length();

                // A second span instance is needed, because setting boldSpan twice on the same
                // spannable would move it instead of adding a second bold range.
                StyleSpan chatSpan = new StyleSpan(Typeface.BOLD);

                ss = new SpannableString(finalText);
                ss.setSpan(boldSpan, sstart1, send1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(chatSpan, sstart2, send2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                ss = new SpannableString(String.format("%s @ %s:  %s", senderName, chatName, fullText));
                // Bolds "sender @ chat" and leaves the colon plain: sender "Ann" and chat "Dev"
                // give end 3 + 3 + 3 = 9, covering exactly "Ann @ Dev".
                int end = senderName.length() + chatName.length() + 3;
                ss.setSpan(boldSpan, 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (senderName != null && !senderName.isEmpty()) {
            if (censored) {
                String finalText = context.getString(R.string.notification_censored, senderName);
                int sstart1 = finalText.indexOf(senderName);
                int send1 = sstart1 + senderName.length();

                ss = new SpannableString(finalText);
                ss.setSpan(boldSpan, sstart1, send1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss = new SpannableString(String.format("%s:  %s", senderName, fullText));
                ss.setSpan(boldSpan, 0, senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // With no sender, the censored flag returns the plain merged text and the uncensored
            // case returns an empty string; callers use the first to get bare message content.
            if (censored) {
                ss = new SpannableString(fullText);
            } else {
                ss = new SpannableString("");
            }
        }
        return ss;
    }

    /**
     * Returns the id the notification must be built with; Channel and Conversation map to
     * high-importance, badge-showing channels, and every other type maps to "other".
     */
    String createChannel(Context context, RecipientType notificationType) {
        int importance;
        CharSequence name;
        String description;
        String channelId;
        boolean showBadge;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // Before Android O there are no notification channels, so nothing is registered and an
            // empty id is returned.
            channelId = "";
        } else {
            switch (notificationType) {
                case Channel:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    name = context.getString(R.string.channels);
                    description = context.getString(R.string.notification_channel_channel_description);
                    channelId = "channels";
                    showBadge = true;
                    break;
                case Conversation:
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    name = context.getString(R.string.chats);
                    description = context.getString(R.string.notification_channel_conversation_description);
                    channelId = "conversations";
                    showBadge = true;
                    break;
                default:
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    name = context.getString(R.string.other);
                    description = context.getString(R.string.notification_channel_other_description);
                    channelId = "other";
                    showBadge = false;
                    break;
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(showBadge);
            // Runs on every call; for an id that already exists, Android keeps the channel and the
            // user's settings for it.
            notificationManager.createNotificationChannel(mChannel);
        }

        return channelId;
    }

}
