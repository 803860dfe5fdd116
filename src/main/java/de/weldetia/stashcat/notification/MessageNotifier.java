/*
 * Decides, for each incoming message, whether a notification is due, and batches due notifications
 * into one summary. process logs the message, stops at once for read messages, and otherwise loads
 * the chat locally or from the server before handleChatUpdate decrypts the message if possible,
 * updates the chat and moves on to postNotification. The listener, context and app-running flag
 * passed to process are stored in fields and read later by the delayed runnable, so each call
 * overwrites the state a pending summary will use. Work ends with
 * OnFinishListener.onFinished(true) on each path that calls it.
 */
package de.weldetia.stashcat.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.customs.UnreadBadgeManager;
import de.weldetia.stashcat.database.NotificationDao;
import de.weldetia.stashcat.database.NotificationDao.NotificationItem;
import de.weldetia.stashcat.database.UnhandledHashStorage;
import de.weldetia.stashcat.gcm.PushLogExporter;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.ItemRef;
import de.weldetia.stashcat.settings2.NotificationSettings;
import de.weldetia.stashcat.settings2.UserSettings;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

public class MessageNotifier {

    private String tag = getClass().getSimpleName();

    private OnFinishListener listener;
    private Context context;
    private boolean isAppRunning;

    /**
     * Posted on the main looper by scheduleNotify, but hands the database reads to the AsyncTask
     * thread pool so they stay off the main thread.
     */
    private Runnable notifyRunnable =
            () -> AsyncTask.THREAD_POOL_EXECUTOR.execute(
                    () -> {
                        ArrayList<NotificationItem> notifications =
                                new NotificationDao(context).getNotifications();

                        ArrayList<ItemRef> unhandledMessages =
                                new UnhandledHashStorage(context).getUnhandledMessages();
                        // No summary is shown while the app is running or when both the stored
                        // notifications and the unhandled messages are empty; the listener is only
                        // called on the summary path.
                        if ((notifications.size() == 0 && unhandledMessages.size() == 0) ||
                                isAppRunning) {
                            String msg = "kein Notification --> notifications.size == " +
                                    notifications.size() + " isAppRunning = " + isAppRunning;
                            StashLog.d(tag, msg);
                            PushLogExporter.appendLog(context, tag, msg);
                        } else {
                            StashLog.d(tag, "showNotifications");
                            PushLogExporter.appendLog(context, tag, "showNotifications");
                            // SummaryNotification builds and shows itself in its constructor; the
                            // object is not kept.
                            new SummaryNotification(context, notifications, unhandledMessages);
                            if (listener != null) {
                                listener.onFinished(true);
                            }
                        }
                    }
            );

    private Handler handler;

    public MessageNotifier(Context context) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Each call replaces the stored listener, context and app-running flag, which a pending
     * delayed summary will then read.
     */
    public void process(Message msg, OnFinishListener listener, Context context,
                        boolean isAppRunning) {
        this.listener = listener;
        this.context = context;
        this.isAppRunning = isAppRunning;
        String msgStr = "\n\tChat ID = " + msg.getTargetId() + "\n\tChat Type = " +
                msg.getTargetType().getText() + "\n\tMessage-ID: " + msg.getId() +
                "\n\tMessage-Date: " + DateFormatter.formatDateTime(App.getAppContext(),
                msg.getSentDate()) + "\n\tUnread: " + msg.isUnread();

        StashLog.info(tag, msgStr);
        PushLogExporter.appendLog(context, tag, msgStr);

        // Read messages need no notification, so the listener is told at once that processing
        // finished.
        if (!msg.isUnread()) {
            if (this.listener != null) {
                this.listener.onFinished(true);
            }
            return;
        }
        // A locally known chat is handled directly; otherwise the chat is fetched from the server
        // and handled in the callback, with inDB false.
        BaseChat chat = ChatManager.INSTANCE.getChatLocal(msg.getTargetId(), msg.getTargetType());
        UnreadBadgeManager unreadBadgeManager = UnreadBadgeManager.INSTANCE;
        if (chat != null) {
            handleChatUpdate(chat, msg, true);
        } else {
            ChatManager.INSTANCE.updateChatFromServer(msg.getTargetType(),
                    msg.getTargetId(),
                    chat1 ->
                            handleChatUpdate(chat1, msg, false));
        }
    }

    /**
     * The chat may be null when the server lookup returns nothing; decryption then relies only on
     * a key cached in ChatManager.
     */
    private void handleChatUpdate(@Nullable BaseChat chat, Message msg,
                                  boolean inDB) {
        StashLog.d(tag, "Channel Data updated");

        long targetId = msg.getTargetId();
        RecipientType targetType = msg.getTargetType();

        //entschlüsseln
        if (msg.isEncrypted()) {
            String key = ChatManager.INSTANCE.getEncryptionKey(targetType, targetId);
            // Without a cached key, the chat's key is decrypted with the user's private key, and
            // on success ChatManager is asked to store it asynchronously.
            if ((key == null || key.isEmpty()) && chat != null) {
                key = chat.getDecryptedKey(App.getFileCache().getPrivateKey());
                if (key != null && !key.isEmpty()) {
                    ChatManager.INSTANCE.updateEncryptionKeyAsync(chat);
                }
            }
            if (key != null && !key.isEmpty()) {
                msg.decrypt(key);
                // Only a decrypted message is re-inserted, replacing the stored copy with readable
                // content.
                MessageDataManager.INSTANCE.insertMessage(msg);
            }
        }

        // The local chat is updated from the message when the chat came from the database or could
        // not be loaded at all.
        if (inDB || chat == null) {
            ChatManager.INSTANCE.updateChat(msg);
        }
        if (msg.isUnread()) {
            postNotification(msg);
        } else if (listener != null) {
            listener.onFinished(true);
        }
    }

    private void postNotification(Message msg) {
        // A notification is scheduled only when push is enabled, the sender is not the logged-in
        // user and the app is not running; otherwise the listener finishes.
        if (new NotificationSettings(context).getPushEnabled() && isFromOtherUser(msg) && !isAppRunning) {
            // Resets the stored notification state for this chat before the summary is rebuilt.
            new NotificationDao(context)
                    .resetNotification(msg.getTargetType(), msg.getTargetId());
            scheduleNotify();
        } else if (listener != null) {
            listener.onFinished(true);
        }
    }

    private boolean isFromOtherUser(Message msg) {
        return msg.getSenderId() != new UserSettings(context).getUserId();
    }

    /**
     * Debounces: each call cancels the pending runnable and reposts it 500 ms later, so messages
     * arriving at 0, 300 and 600 ms produce one summary at 1100 ms.
     */
    private void scheduleNotify() {
        handler.removeCallbacks(notifyRunnable);
        handler.postDelayed(notifyRunnable, 500);
    }

    public interface OnFinishListener {
        void onFinished(boolean success);
    }
}
