/*
 * Reads and updates whether chats have been notified, using the notificated flag in the local
 * chats and messages tables. getNotifications runs one UNION query over conversations and channels
 * whose flag is 0, joining each chat to its newest message of kind 'message' and to that sender's
 * user row. It then builds one NotificationItem per row, adding the message files through
 * MessageFileDao and the member count through ChatMemberStorage on the same open database.
 * resetNotification and markAllNotified return at once and write the flag on the AsyncTask thread
 * pool, opening and closing the database through the DatabaseManager singleton instead of this
 * instance.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.model.user.User;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class NotificationDao extends DatabaseHelper {
    /**
     * CONSTRUCTOR
     *
     * @param context the context of the application
     */
    public NotificationDao(Context context) {
        super(context);
    }

    /**
     * The asynchronous task to reset the notified value to 0
     */
    private static class ResetChatNotificationTask extends AsyncTask<ChatNotificationParams, Void, Void> {

        /**
         * Executes the given task
         *
         * @param params the needed parameters to execute the task
         * @return the result
         */
        @Override
        protected Void doInBackground(ChatNotificationParams... params) {
            // Only the first parameter is read; resetNotification always passes exactly one.
            ChatNotificationParams chatParams = params[0];
            ContentValues fileCV = new ContentValues();
            // A flag of 0 makes the chat show up again in the result of getNotifications.
            fileCV.put("notificated", 0);

            try {
                // This nested class is static and has no NotificationDao instance, so it goes
                // through the DatabaseManager singleton and the static isDbAvailable.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Returning here skips the transaction, but the finally block below still closes
                // the database.
                if (!isDbAvailable(db)) return null;

                db.beginTransaction();
                try {
                    // The chat type is matched by enum ordinal, the same encoding getNotifications
                    // writes into its SQL, so reordering the RecipientType constants would stop
                    // stored rows from matching.
                    db.update("tbl_chats", fileCV, "chat_id = ? AND chat_type=?",
                            new String[]{Long.toString(chatParams.chatId), Integer.toString(chatParams.getChatType().ordinal())});
                    db.setTransactionSuccessful();
                } finally {
                    // endTransaction rolls the update back unless setTransactionSuccessful was
                    // reached first.
                    db.endTransaction();
                }
            } catch (Exception e) {
                // The tag comes from the DAO that queued the task, so errors are logged under that
                // DAO's tag.
                StashLog.error(chatParams.getTag(), Log.getStackTraceString(e));
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            return null;
        }
    }

    /**
     * Private class to keep the chat parameters of the specified chat
     */
    private class ChatNotificationParams {
        private RecipientType chatType;
        private String tag;
        private long chatId;

        ChatNotificationParams(String tag, RecipientType chatType, long chatId) {
            this.tag = tag;
            this.chatType = chatType;
            this.chatId = chatId;
        }

        public String getTag() {
            return tag;
        }

        public RecipientType getChatType() {
            return chatType;
        }
    }

    /**
     * Sets the notified value of the given chat to 0
     * inside the chat table values
     *
     * @param chatType the type of chat to reset the notification
     * @param chatId   the id of the chat to reset the notification
     */
    public void resetNotification(RecipientType chatType, long chatId) {
        // execute in background
        new ResetChatNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChatNotificationParams(tag, chatType, chatId));
    }

    /**
     * Asynchronous task that marks all messages and chats as notified
     */
    private static class MarkAllNotifiedTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return updateNotified(params);
        }

        protected Void updateNotified(String... params) {
            // params[0] is the tag passed in by markAllNotified.
            final String tag = params[0];
            SQLiteDatabase db = null;
            try {
                db = DatabaseManager.getInstance().openDatabase();
                // Both UPDATE statements below run inside this one transaction.
                db.beginTransaction();
                if (!isDbAvailable(db)) return null;


                //Update all unread messages from all chats: set notification = 1
                String query = "UPDATE tbl_messages SET notificated = 1";
                StashLog.info(tag, query);
                db.execSQL(query);

                //Update all unread chats: set notification = 1
                query = "UPDATE tbl_chats SET notificated = 1";
                StashLog.info(tag, query);
                db.execSQL(query);

            } catch (Exception e) {
                StashLog.error(tag, Log.getStackTraceString(e));
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
            return null;
        }
    }

    /**
     * @return the list of all chats which have not been notified yet, <br>
     * containing their last message, the sender name, the unread counter and the member count
     */
    public ArrayList<NotificationItem> getNotifications() {
        // Stays empty and is returned as is when no chat is unnotified or when the query fails.
        ArrayList<NotificationItem> notifiedChatList = new ArrayList<>();

        SQLiteDatabase db = null;
        // The column order fixes the cursor indices read below: chatId 0, mType 1, then message_id
        // 2, text 3, sender_id 4, kind 5, last_action 6, first_name 7, last_name 8,
        // unread_messages 9, latitude 10, longitude 11, encrypted 12, then name 13 and chat_type
        // 14.
        StringBuilder columnBuilder = new StringBuilder();
        columnBuilder.append("a.").append("message_id");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("text");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("sender_id");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("kind");
        columnBuilder.append(",");
        columnBuilder.append("b.").append("last_action");
        columnBuilder.append(",");
        columnBuilder.append("c.").append("first_name");
        columnBuilder.append(",");
        columnBuilder.append("c.").append("last_name");
        columnBuilder.append(",");
        columnBuilder.append("b.").append("unread_messages");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("latitude");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("longitude");
        columnBuilder.append(",");
        columnBuilder.append("a.").append("encrypted");

        // The ordinals are concatenated into the SQL as literal numbers, not bound as arguments.
        int channelType = RecipientType.Channel.ordinal();
        int conversationType = RecipientType.Conversation.ordinal();
        // Each half of the UNION picks chats of one type with notificated = 0; its subquery takes
        // the highest message_id of kind 'message' in that chat (conversation_id for
        // conversations, chan_id for channels). The LEFT OUTER JOINs keep chats that have no such
        // message, leaving the message and user columns null. Conversations get 'c' and an empty
        // name, channels get 's' and their chat name. The final ORDER BY sorts the whole union by
        // the chat's last_action, newest first.
        String query =
                //select conversation
                "SELECT b.chat_id as chatId , 'c' as mType, " + columnBuilder.toString() + ", '' as name, b.chat_type FROM tbl_chats AS b " +
                        " LEFT OUTER JOIN tbl_messages AS a "  // Only use the last_action time value from tbl_Chats
                        +
                        "ON a.message_id =  " +
                        " (SELECT message_id FROM tbl_messages WHERE conversation_id=b.chat_id " + "AND b.chat_type=" + conversationType + " AND kind= 'message' " +
                        " ORDER BY message_id DESC LIMIT 1) " +
                        " LEFT OUTER JOIN tbl_users " +
                        "c ON a.sender_id=c.user_id WHERE b.notificated= 0 " +
                        "AND chat_type=" + conversationType + " " +
                        "UNION " +
                        //select channel
                        " SELECT b.chat_id as chatId , 's' as mType, " + columnBuilder.toString() + ", b.name, b.chat_type FROM tbl_chats AS b " +
                        " LEFT OUTER JOIN tbl_messages AS a " // Only use the last_action time value from tbl_Chats
                        +
                        "ON a.message_id = " +
                        " (SELECT message_id FROM tbl_messages WHERE chan_id=b.chat_id " +
                        "AND b.chat_type=" + channelType + " AND kind= 'message' " +
                        " ORDER BY message_id DESC LIMIT 1) " +
                        " LEFT OUTER JOIN tbl_users " +
                        "c ON a.sender_id=c.user_id WHERE b.notificated= 0 " +
                        "AND chat_type=" + channelType +

                        " ORDER BY b.last_action DESC";
        Cursor cursor = null;
        try {
            db = openDatabase();
            cursor = db.rawQuery(query, null);
            StashLog.info(tag, "Query: %s", query);
            // Returns the empty list when no chat matched.
            if (!cursor.moveToFirst()) return notifiedChatList;

            StashLog.info(tag, "NotificationQuery count: %d", cursor.getCount());
            // The loop runs by row count and moves the cursor only at the end of the body, so a
            // continue added inside would read the same row again.
            for (int i = 0; i < cursor.getCount(); i++) {
                NotificationItem message = new NotificationItem();
                long chatId = cursor.getLong(0);
                message.setChatId(chatId);
                long messageId = cursor.getLong(2);
                message.setMessageId(messageId);
                message.setText(cursor.getString(3));

                RecipientType type;
                // The 's' marker is set only by the channel half of the query; any other value is
                // treated as a conversation.
                if (cursor.getString(1).equalsIgnoreCase("s")) {
                    type = RecipientType.Channel;
                } else {
                    type = RecipientType.Conversation;
                }
                message.setType(type);

                String firstName = cursor.getString(7);
                String lastName = cursor.getString(8);
                // Falls back to the UserManager user when either name part is null, empty or the
                // literal text "null". Both parts are then replaced, even if one came from the
                // join.
                if ((firstName == null || firstName.equals("null") || firstName.isEmpty()) || (lastName == null || lastName.equals("null") || lastName.isEmpty())) {
                    Long senderId = cursor.getLong(4);
                    User user = UserManager.INSTANCE.getUser(senderId);
                    if (user != null) {
                        firstName = user.getFirstName();
                        lastName = user.getLastName();
                    }
                }

                // If no user was found, a null part is printed as the text null, for example "null
                // Smith".
                String fullName = String.format("%s %s", firstName, lastName);
                message.setDisplayName(fullName);
                message.setSenderId(cursor.getLong(4));

                // Index 13 holds the empty string for conversations and the chat name for
                // channels.
                message.setName(cursor.getString(13));
                int unreadMsg = cursor.getInt(9);
                message.setUnreadCount(unreadMsg);
                MessageFileDao messageFileDao = new MessageFileDao(context);
                // Runs on the database that is already open, finding the files linked to this
                // message id through the reference table.
                ArrayList<File> files = messageFileDao.getMessageFiles(db, messageId);
                message.setFiles(files);
                // NaN marks a coordinate that is stored as null.
                double lat = cursor.isNull(10) ? Double.NaN : cursor.getDouble(10);
                double lon = cursor.isNull(11) ? Double.NaN : cursor.getDouble(11);
                Location l = new Location(lat, lon);
                message.setLocation(l);

                // A null value counts as not encrypted, the same as 0.
                boolean encrypted = !cursor.isNull(12) && (cursor.getInt(12) != 0);
                message.setEncrypted(encrypted);

                // last_action comes from the chats table; -1 is treated as having no time.
                long lastAction = cursor.getLong(6);
                message.setLastAction((lastAction != -1) ? new Date(lastAction) : null);

                ChatMemberStorage chatMemberStorage = new ChatMemberStorage(context);
                // Counts members for the chat id and type of this row, using the same open
                // database.
                message.setMemberCount(chatMemberStorage.countMembers(db, type, chatId));

                notifiedChatList.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            // The cursor is closed before the database, both on success and on error.
            if (cursor != null) cursor.close();
            closeDatabase();
        }
        return notifiedChatList;
    }

    /**
     * Returns as soon as the task is queued, so callers cannot tell when the flags have been
     * written.
     */
    public void markAllNotified() {
        new MarkAllNotifiedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag);
    }

    /**
     * Filled only by getNotifications; the constructor is package-private, and each instance keeps
     * a reference to its NotificationDao.
     */
    public class NotificationItem {
        private long messageId;
        private RecipientType type;
        private String displayName;
        private String text;
        private int memberCount;
        private int unreadCount;
        private String name;
        /**
         * Starts empty, but getNotifications replaces it with the query result.
         */
        private ArrayList<File> files = new ArrayList<>();
        private Location location;
        private Date lastAction;
        /**
         * Stays false unless the encrypted column holds a non-zero value.
         */
        private boolean encrypted = false;
        private long chatId;
        private long senderId;

        NotificationItem() { }

        public long getMessageId() {
            return messageId;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }

        public void setMessageId(long messageId) {
            this.messageId = messageId;
        }

        public void setType(RecipientType type) {
            this.type = type;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setFiles(ArrayList<File> files) {
            this.files = files;
        }

        public void setLastAction(Date lastAction) {
            this.lastAction = lastAction;
        }

        public void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }

        public long getSenderId() {
            return senderId;
        }

        public void setSenderId(long senderId) {
            this.senderId = senderId;
        }

        public long getChatId() {
            return chatId;
        }

        public void setMemberCount(int memberCount) {
            this.memberCount = memberCount;
        }

        public void setChatId(long chatId) {
            this.chatId = chatId;
        }

        public void setText(String text) {
            this.text = text;
        }

        public RecipientType getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getText() {
            return text;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public String getName() {
            return name;
        }

        public ArrayList<File> getFiles() {
            return files;
        }

        public Location getLocation() {
            return location;
        }

        public boolean isEncrypted() {
            return encrypted;
        }
    }
}
