/*
 * Stores and reads chat messages in an SQLCipher database, using tbl_messages for messages with a
 * positive id and for locally pending ones, and tbl_chat_activity for entries whose id is not
 * positive. Public methods that take no SQLiteDatabase open it through the inherited helper, run
 * their writes in a transaction, log and swallow exceptions, and mostly close it again. Methods
 * that take a db expect the caller to hold it open and to own the transaction. The paged,
 * date-based, full and latest listings build their SELECT from buildColumns and decode rows in
 * readMessages, so that column order and the cursor indices must change together. A message still
 * being sent is tracked by its send timestamp, kept in the message's read time, until
 * replaceSentMessage swaps it for the server copy or markMessageFailed flags it.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The helpers called here without a local definition (openDatabase, closeDatabase, isDbAvailable,
 * updateRow, findIdByValues, tag, context) are inherited from DatabaseHelper or its supertypes.
 */
public class MessageDatabase extends DatabaseHelper {
    public MessageDatabase(Context context) {
        super(context);
    }

    /**
     * Finds the pending row by send_timestamp, matched against the message's read time, which is
     * where pending messages keep their send time. Returns the number of rows changed, so 0 means
     * no pending row had that timestamp.
     */
    private int updateSendStateFailed(SQLiteDatabase db, Message m) {
        ContentValues values = new ContentValues();
        values.put("send_state", DeliveryStatus.FAILED.getIndex());

        // updating row
        return db.update("tbl_messages", values, "send_timestamp=?", new String[]{Long.toString(m.getReadTime())});
    }

    /**
     * Maps a recipient type to the column holding its chat id. Callers paste the result straight
     * into SQL; any type other than Channel or Conversation yields the empty string.
     */
    private String getChatIdColumn(RecipientType recipientType) {
        String targetIdKey = "";
        switch (recipientType) {
            case Channel:
                targetIdKey = "chan_id";
                break;
            case Conversation:
                targetIdKey = "conversation_id";
                break;
        }

        return targetIdKey;
    }

    /**
     * Cursor indices 0 to 18 follow the column order produced by buildColumns, so a query built
     * any other way cannot be passed here. The cursor is always closed here, so callers hand over
     * ownership. If an exception occurs, it is logged and the rows read so far are returned.
     */
    private ArrayList<Message> readMessages(SQLiteDatabase db, Cursor cursor) {
        ArrayList<Message> messages = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                Message m = new Message();
                m.setId(cursor.getLong(0));
                m.setText(cursor.getString(1));
                long date = cursor.getLong(2);
                // -1 is the stored marker for a message without a sent date.
                m.setSentDate((date == -1L) ? null : new Date(date));
                m.setSenderId(cursor.getLong(3));
                m.setKind(cursor.getString(4));
                m.setReadState(DeliveryStatus.findByKey(cursor.getInt(5)));
                m.setHash(cursor.getString(6));

                // A location needs both coordinates; if either is NULL, the message gets a NaN
                // location rather than null, so later code can call isValid on it.
                boolean location = !cursor.isNull(7) && !cursor.isNull(8);
                m.setLocation(location
                        ? new Location(cursor.getDouble(7), cursor.getDouble(8))
                        : new Location(Double.NaN, Double.NaN));

                m.setEncrypted((cursor.getInt(9) == 1));
                m.setLiked((cursor.getInt(10) == 1));
                m.setLikes(cursor.getInt(11));

                long chan_id = cursor.getLong(12);
                long conv_id = cursor.getLong(13);

                // Channel takes precedence. If both ids are -1, no target is set.
                if (chan_id != -1L) {
                    m.setTarget(RecipientType.Channel, chan_id);
                } else if (conv_id != -1L) {
                    m.setTarget(RecipientType.Conversation, conv_id);
                }

                m.setMessageType(ContentType.findByKey(cursor.getString(14)));
                m.setReadTime(cursor.getLong(15));

                m.setIv(cursor.getString(16));
                m.setUnread(cursor.getInt(17) == 1);
                m.setMicroTime(cursor.getDouble(18));

                // A pending or failed message has no server id yet, so its attachments are looked
                // up by send timestamp (the read time) through FileDao. Delivered messages load
                // files by message_id through MessageFileDao. Tags and seen entries are always
                // keyed by message_id.
                m.setFiles(m.getReadState() == DeliveryStatus.SENDING || m.getReadState() == DeliveryStatus.FAILED ? new FileDao(this.context).getChildFiles(db, m.getReadTime()) : new MessageFileDao(this.context).getMessageFiles(db, cursor.getLong(0)));
                m.setTags(new TagStorage(this.context).loadMessageTags(db, cursor.getLong(0)));
                m.setSeen(new SeenStorage(this.context).loadSeen(db, cursor.getLong(0)));

                messages.add(m);
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Builds the column list, optionally qualified by a table alias. With null, the result is
     * "message_id,text,...,microtime". With "t1", the prefix becomes "t1." and the separator
     * ",t1.", giving "t1.message_id,t1.text,...,t1.microtime". The order must match the indices in
     * readMessages.
     */
    private String buildColumns(@Nullable String preColumn) {
        if (preColumn != null) preColumn += ".";
        else preColumn = "";

        String sep = ",";
        if (!preColumn.isEmpty()) sep += preColumn;
        return preColumn + "message_id" + sep + "text" + sep + "timestamp" + sep + "sender_id" + sep
                + "kind" + sep + "send_state" + sep + "hash" + sep
                + "latitude" + sep + "longitude" + sep + "encrypted" + sep + "liked" + sep
                + "liked_id" + sep + "chan_id" + sep + "conversation_id" + sep + "content_type" + sep
                + "send_timestamp" + sep + "iv" + sep + "unread" + sep + "microtime";
    }

    private String getColumns() {
        return buildColumns((String) null);
    }

    /**
     * Messages with a non-positive id are routed to tbl_chat_activity. Positive-id messages in
     * SENDING or FAILED state are skipped and -1 is returned, because their row is owned by
     * insertMessage and replaceSentMessage. Tags and seen entries are written before the row
     * itself. The caller supplies the open database and the transaction.
     */
    public long saveMessage(SQLiteDatabase db, Message m, boolean notificated) {
        long id = -1;
        if (m.getId() <= 0) {
            id = insertChatActivity(db, m, notificated);
        } else if (m.getReadState() != DeliveryStatus.SENDING && m.getReadState() != DeliveryStatus.FAILED) {
            // insert Row or Update
            RecipientType recipientType = m.getTargetType();
            long targetId = m.getTargetId();

            // Exactly one of the two chat columns holds the target id; the other holds -1, which
            // readMessages uses to tell channels from conversations.
            long conv_id = recipientType == RecipientType.Conversation ? targetId : -1L;
            long chan_id = recipientType == RecipientType.Channel ? targetId : -1L;

            ContentValues values = new ContentValues();
            values.put("message_id", m.getId());
            values.put("conversation_id", conv_id);
            values.put("kind", m.getKind());
            values.put("hash", m.getHash());
            values.put("chan_id", chan_id);
            values.put("timestamp", m.getSentDate() != null ? m.getSentDate().getTime() : null);
            values.put("text", m.getText());
            values.put("sender_id", m.getSenderId());
            values.put("iv", m.getIv());
            // The stored flag is the inverse of the parameter.
            values.put("notificated", notificated ? 0 : 1);

            Location coordinates = m.getLocation();
            values.put("latitude", coordinates.isValid() ? coordinates.getLatitude() : null);
            values.put("longitude", coordinates.isValid() ? coordinates.getLongitude() : null);
            values.put("encrypted", m.isEncrypted() ? 1 : 0);
            values.put("liked", m.isLiked() ? 1 : 0);
            values.put("liked_id", m.getLikes());
            values.put("content_type", m.getMessageType().getText());
            values.put("send_state", m.getReadState().getIndex());
            values.put("unread", m.isUnread() ? 1 : 0);
            values.put("microtime", m.getMicroTime());

            TagStorage tagStorage = new TagStorage(this.context);
            tagStorage.saveMessageTags(db, m.getId(), m.getTags());

            // Seen entries are replaced only when the list is non-empty, so an empty list keeps
            // what is already stored.
            if (m.getSeen().size() > 0) {
                SeenStorage seenStorage = new SeenStorage(this.context);
                seenStorage.replaceSeen(db, m.getId(), m.getSeen());
            }

            // insert only, if the row did not exist before; otherwise -1 is returned
            id = (m.getId() != 0 ? updateRow(db, "tbl_messages", "message_id", Long.toString(m.getId()), values) : findIdByValues(db, "tbl_messages", new String[]{"message_id", "timestamp"}, values)) == -1
                    ? db.insert("tbl_messages", null, values) : -1;

            // Attachments are saved whether the row was inserted or updated.
            MessageFileDao dao = new MessageFileDao(this.context);
            dao.saveMessageFiles(db, m);
        }
        return id;
    }

    /**
     * The argument is forwarded as the chat id, so the result is the latest regular message of
     * that chat. It is null only if opening the database throws, because loadLastMessage handles
     * its own errors.
     */
    public Message loadMessage(long message_id, RecipientType recipientType) {
        Message message = null;

        try {
            SQLiteDatabase db = openDatabase();
            message = loadLastMessage(db, message_id, recipientType);
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return message;
    }

    /**
     * Returns an empty Message, never null, when the chat has no row of kind 'message' or the
     * query fails. "Latest" means the highest message_id, not the newest timestamp. Only
     * tbl_messages is searched, so chat activity entries are never returned.
     */
    public Message loadLastMessage(SQLiteDatabase db, long chat_id, RecipientType recipientType) {
        Cursor cursor = null;

        Message message = new Message();
        // get the latest message
        String selectQuery = "SELECT tbl_messages.message_id,sender_id, text, timestamp, latitude, longitude, iv, microtime FROM tbl_messages WHERE "
                + getChatIdColumn(recipientType) + "=" + chat_id + " AND kind= 'message'  ORDER BY tbl_messages.message_id DESC LIMIT 1";

        try {

            // execute the query
            cursor = db.rawQuery(selectQuery, null);
            String text = "";

            if (cursor.moveToFirst()) {
                message.setId(cursor.getLong(0));
                message.setSenderId(cursor.getLong(1));

                text = cursor.getString(2);
                // A NULL text becomes the empty string, so callers can use the text without a null
                // check.
                message.setText(text == null ? "" : text);
                message.setSentDate((cursor.getLong(3) != -1L) ? new Date(cursor.getLong(3)) : null);
                message.setLocation(new Location(cursor.getDouble(4), cursor.getDouble(5)));
                message.setTarget(recipientType, chat_id);
                message.setKind("message");
                message.setIv(cursor.getString(6));
                message.setMicroTime(cursor.getDouble(7));
                message.setFiles(new MessageFileDao(this.context).getMessageFiles(db, message.getId()));
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Merges regular messages and chat activity of one chat, newest first, then pages with LIMIT
     * and OFFSET. For example, limit 20 and position 40 return the 41st to 60th newest rows. UNION
     * also drops rows that are identical in every selected column.
     */
    public ArrayList<Message> getMessagesPage(long chat_id, RecipientType type, long limit, long position) {
        ArrayList<Message> messages = new ArrayList<>();
        StashLog.debug(tag, "pos: " + Long.toString(position + limit));

        try {
            SQLiteDatabase db = openDatabase();
            String targetIdKey = getChatIdColumn(type);

            String sQuery1 = "SELECT " + getColumns() + " FROM tbl_messages WHERE " + targetIdKey + "=" + chat_id;
            String sQuery2 = "SELECT " + getColumns() + " FROM tbl_chat_activity WHERE " + targetIdKey + "=" + chat_id;
            String sQuery = sQuery1 + " UNION " + sQuery2 + " ORDER BY timestamp DESC LIMIT " + limit + " OFFSET " + position;

            StashLog.debug(tag, "sQuery: " + sQuery);

            return readMessages(db, db.rawQuery(sQuery, null));
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return messages;
    }

    /**
     * Returns up to five entries before the date, followed by every entry at or after it, all in
     * ascending time order. For example, with seven messages from 11:00 to 11:58 and a date of
     * 12:00, the 11:20 to 11:58 ones come first, then everything from 12:00 on. If a query fails,
     * whatever was collected before the failure is returned.
     */
    public ArrayList<Message> getMessagesAroundDate(long chat_id, RecipientType type, Date date, boolean only_after) {
        ArrayList<Message> messages = new ArrayList<>();
        StashLog.debug(tag, "sQuery: " + "");

        try {
            SQLiteDatabase db = openDatabase();
            String targetIdKey = getChatIdColumn(type);

            // The first part holds rows before the date, ascending, at most the latest five of them. It is
            // only read when only_after is false.
            String sQuery1 = "SELECT " + getColumns() + " FROM tbl_messages WHERE " + targetIdKey + "=" + chat_id + " AND timestamp < " + date.getTime();
            String sQuery2 = "SELECT " + getColumns() + " FROM tbl_chat_activity WHERE " + targetIdKey + "=" + chat_id + " AND timestamp < " + date.getTime();
            String sQuery = "SELECT * FROM (" + sQuery1 + " UNION " + sQuery2 + " ORDER BY timestamp DESC LIMIT 5) ORDER BY timestamp ASC";

            StashLog.debug(tag, "sQuery: " + sQuery);

            if (!only_after) {
                messages = readMessages(db, db.rawQuery(sQuery, null));
            }

            // Second part: every row at or after the date, with no limit, ascending so it
            // continues the first part.
            sQuery1 = "SELECT " + getColumns() + " FROM tbl_messages WHERE " + targetIdKey + "=" + chat_id + " AND timestamp >= " + date.getTime();
            sQuery2 = "SELECT " + getColumns() + " FROM tbl_chat_activity WHERE " + targetIdKey + "=" + chat_id + " AND timestamp >= " + date.getTime();
            sQuery = sQuery1 + " UNION " + sQuery2 + " ORDER BY timestamp ASC";

            StashLog.debug(tag, "sQuery: " + sQuery);

            messages.addAll(readMessages(db, db.rawQuery(sQuery, null)));
            return messages;

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return messages;
    }

    /**
     * Removes a pending message, identified by its send timestamp rather than an id, since a
     * pending row has no server id.
     */
    public void deleteMessage(long resend_timestamp) {
        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) {
                return;
            }

            db.beginTransaction();
            try {
            db.delete("tbl_messages", "send_timestamp=?", new String[]{Long.toString(resend_timestamp)});
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     * The message's kind picks the table: "message", in any letter case, selects tbl_messages and
     * anything else selects tbl_chat_activity. A null kind throws inside the try and is only
     * logged.
     */
    public void markMessageRead(Message m) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);

        try {
            SQLiteDatabase db = openDatabase();
            db.beginTransaction();
            try {
            db.update(m.getKind().equalsIgnoreCase("message") ? "tbl_messages" : "tbl_chat_activity", values, "message_id=?", new String[]{Long.toString(m.getId())});
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        }
    }

    /**
     * Swaps a pending row for the server's copy inside one transaction. The delete, the save and
     * the file writes commit together or not at all.
     */
    public void replaceSentMessage(Message oldMessage, Message newMessage) {
        ContentValues values = new ContentValues();
        values.put("send_state", DeliveryStatus.TRANSMITTED.getIndex());
        values.put("message_id", newMessage.getId());

        Date date = newMessage.getSentDate();
        values.put("timestamp", date != null ? date.getTime() : -1L);

        values.put("text", newMessage.getText());
        values.put("sender_id", newMessage.getSenderId());

        try {
            SQLiteDatabase db = openDatabase();

            if (!isDbAvailable(db)) return;

            db.beginTransaction();
            try {

            // Only a row that is still SENDING and has the old send timestamp is removed, so a
            // message already marked FAILED is not matched here.
            int results = db.delete("tbl_messages", "send_timestamp=? AND send_state=?", new String[]{Long.toString(oldMessage.getReadTime()), Long.toString(DeliveryStatus.SENDING.getIndex())});
            // newMessage should carry its server id and a state other than SENDING or FAILED;
            // otherwise saveMessage stores nothing.
            saveMessage(db, newMessage, false);

            MessageFileDao dao = new MessageFileDao(this.context);
            dao.saveMessageFiles(db, newMessage);

            // If no pending row matched, the attachment records kept under the old send timestamp
            // are removed so they do not remain behind.
            if (results == 0) {
                new SendFileStorage(this.context).deleteSendFiles(db, oldMessage.getReadTime());

                StashLog.warn(tag, "SendTimestamp: " + oldMessage.getReadTime());
                StashLog.warn(tag, "ContentValues: " + values.toString());
                StashLog.warn(tag, "setMessageSent - results: " + results);
                StashLog.warn(tag, "setMessageSent - message was deleted, because update was blocked, e.g. because message_id was same");
            }
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

    }

    /**
     * Opens the database, runs saveMessage in its own transaction, and closes it again. The
     * notificated flag is passed through unchanged.
     */
    public void saveMessageWithFlag(Message m, boolean notificated) {
        try {
            // Insert message to database
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) return;
            db.beginTransaction();
            try {
            saveMessage(db, m, notificated);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));

        } finally {
            closeDatabase();
        }
    }

    /**
     * Returns at once and saves on AsyncTask's shared thread pool, so the caller must not change
     * the collection afterwards. The whole batch is one transaction: an exception from any
     * saveMessage call stops the loop before setTransactionSuccessful, and none of the batch is
     * committed.
     */
    public void saveMessages(Collection<Message> messages) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // Insert message to database
                SQLiteDatabase db = openDatabase();
                if (!isDbAvailable(db)) return;

                db.beginTransaction();
                try {
                for (Message m : messages) {
                    saveMessage(db, m, false);
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            } catch (Exception e) {
                StashLog.error(tag, Log.getStackTraceString(e));
            } finally {
                closeDatabase();
            }
        });

    }

    /**
     * Deletes regular messages older than the date that have no row in tbl_messages_tag. Tagged
     * messages and tbl_chat_activity are left alone. deleteTaggedMessagesBefore removes the
     * complement.
     */
    public void deleteMessagesBefore(Date date) {
        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) {
                return;
            }

            String sqlQuery = "DELETE FROM tbl_messages WHERE timestamp < " + date.getTime()
                    + " AND (SELECT COUNT(*) FROM tbl_messages_tag WHERE tbl_messages.message_id=tbl_messages_tag.message_id) = 0";

            StashLog.debug(tag, sqlQuery);
            db.beginTransaction();
            try {
            db.execSQL(sqlQuery);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     * Writes one activity entry and returns either the new row id after an insert or the number of
     * rows updated. The unread flag is always stored as 0. The caller supplies the open database.
     */
    public long insertChatActivity(SQLiteDatabase db, Message m, boolean notificated) {
        // insert Row or Update
        RecipientType recipientType = m.getTargetType();
        long targetId = m.getTargetId();

        long conv_id = (recipientType == RecipientType.Conversation ? targetId : -1);
        long chan_id = (recipientType == RecipientType.Channel ? targetId : -1);

        ContentValues values = new ContentValues();
        values.put("message_id", m.getId());
        values.put("conversation_id", conv_id);
        values.put("kind", m.getKind());
        values.put("hash", m.getHash());
        values.put("chan_id", chan_id);
        values.put("timestamp", m.getSentDate() != null ? m.getSentDate().getTime() : null);
        values.put("text", m.getText());
        values.put("sender_id", m.getSenderId());
        values.put("notificated", notificated ? 0 : 1);
        Location coordinates = m.getLocation();
        values.put("latitude", coordinates.isValid() ? coordinates.getLatitude() : null);
        values.put("longitude", coordinates.isValid() ? coordinates.getLongitude() : null);
        values.put("encrypted", m.isEncrypted() ? 1 : 0);
        values.put("liked", m.isLiked() ? 1 : 0);
        values.put("liked_id", m.getLikes());
        values.put("unread", 0);
        values.put("microtime", m.getMicroTime());

        // A missing content type leaves the column out of the write, so an update keeps the stored
        // value.
        if (m.getMessageType() != null) {
            values.put("content_type", m.getMessageType().getText());
        }

        // An existing entry is matched by chat column, timestamp and kind. The chat column is
        // conversation_id when the conversation id is set, otherwise chan_id.
        long id = findIdByValues(db, "tbl_chat_activity", new String[]{conv_id != -1 ? "conversation_id" : "chan_id", "timestamp", "kind"}, values);

        if (!isDbAvailable(db)) return -1;

        if (id == -1) {
            StashLog.debug(tag, "Activity inserted");
            id = db.insert("tbl_chat_activity", null, values);
        } else {
            // returns the number of updated rows
            id = db.update("tbl_chat_activity", values, "message_id=?", new String[]{Long.toString(id)});
        }
        return id;
    }

    /**
     * Clears both tables for one chat in a single transaction, so the chat never ends up with only
     * one of the two tables emptied.
     */
    public void deleteChatMessages(long chat_id, RecipientType type) {
        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) {
                return;
            }

            final String[] whereArgs = new String[]{Long.toString(chat_id)};
            final String whereClause = getChatIdColumn(type) + "=?";

            db.beginTransaction();
            try {
            db.delete("tbl_chat_activity", whereClause, whereArgs);
            db.delete("tbl_messages", whereClause, whereArgs);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     * Stores a locally composed message as pending before it is sent. Both timestamp columns get
     * the read time, which later calls use to find this row. The unused chat column gets -1.
     * Afterwards the new id is read back into the message object.
     */
    public void insertMessage(Message message) {
        Cursor cursor = null;
        long location = -1;
        boolean isConversation = message.getTargetType() == RecipientType.Conversation;
        // a pending message gets a temporary negative message_id below the current minimum
        String sql = "INSERT INTO tbl_messages"
                + "(text, sender_id, conversation_id, chan_id, send_timestamp, timestamp, send_state, kind, message_id, longitude, latitude, iv, content_type, encrypted) "
                + " VALUES(?,?,?,?,?,?,?,?, ((SELECT CASE  WHEN MIN(message_id) IS NULL THEN 0  ELSE MIN(message_id) END  FROM tbl_messages) - 1), ?, ?, ?, ?, ?)";

        Object[] params = new Object[]{message.getText(),
                message.getSenderId(),
                isConversation ? message.getTargetId() : location,
                !isConversation ? message.getTargetId() : location,
                message.getReadTime(),
                message.getReadTime(),
                message.getReadState().getIndex(),
                "message",
                message.getLocation() != null ? message.getLocation().getLongitude() : " Null ",
                message.getLocation() != null ? message.getLocation().getLatitude() : " Null ",
                message.getIv(),
                message.getMessageType().getText(),
                message.isEncrypted() ? 1 : 0};

        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) return;

            db.beginTransaction();
            try {
            db.execSQL(sql, params);

            // Attachments of the pending message are stored by send timestamp, matching how
            // readMessages and getUnsentMessages look them up.
            if (message.getFiles().size() > 0) {
                SendFileStorage dao = new SendFileStorage(this.context);
                dao.saveSendFiles(db, message.getReadTime(), message.getFiles());
            }

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Runs after the commit. The query looks for rows whose timestamp equals their
            // send_timestamp and the read time, and takes the largest matching message_id.
            String query = "SELECT tbl_messages.message_id FROM tbl_messages WHERE timestamp=send_timestamp AND timestamp= ? ORDER BY message_id DESC LIMIT 1";
            cursor = db.rawQuery(query, new Object[]{message.getReadTime()});

            if (cursor.moveToFirst()) {
                message.setId(cursor.getLong(0));
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes all messages and activity of several chats. The ids are grouped by recipient type so
     * that each table needs one DELETE per type. An empty collection returns before the database
     * is opened.
     */
    public void deleteChats(Collection<? extends BaseChat> chats) {
        if (chats.size() == 0) return;

        Map<RecipientType, ArrayList<String>> typeMap = new HashMap<>();
        Map<RecipientType, String> sqlInsertStrings = new HashMap<>();

        for (BaseChat c : chats) {
            RecipientType type = c.getChatInfo();

            ArrayList<String> idsList = typeMap.get(type);
            if (idsList == null) {
                idsList = new ArrayList<>();
                typeMap.put(type, idsList);
            }

            // Ids are bound as strings, and for each type the placeholder list grows by one "?".
            // For example, two channels and one conversation give "chan_id IN (?,?)" and
            // "conversation_id IN (?)".
            idsList.add(Long.toString(c.getId()));

            String insertionString = sqlInsertStrings.get(type);
            sqlInsertStrings.put(type, insertionString == null ?
                    "?" : insertionString + ",?");
        }

        try {
            SQLiteDatabase db = openDatabase();

            if (!isDbAvailable(db)) return;
            db.beginTransaction();
            try {

            for (Map.Entry<RecipientType, ArrayList<String>> typeListEntry : typeMap.entrySet()) {
                RecipientType type = typeListEntry.getKey();
                String[] whereArgs = typeListEntry.getValue().toArray(new String[typeListEntry.getValue().size()]);
                String whereClause = getChatIdColumn(type) + " IN (" + sqlInsertStrings.get(type) + ")";

                db.delete("tbl_messages", whereClause, whereArgs);
                db.delete("tbl_chat_activity", whereClause, whereArgs);
            }

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     * The complement of deleteMessagesBefore: it deletes only messages older than the date that
     * have at least one row in tbl_messages_tag.
     */
    public void deleteTaggedMessagesBefore(Date date_before) {
        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) {
                return;
            }

            String sqlQuery = "DELETE FROM tbl_messages WHERE timestamp < " + date_before.getTime()
                    + " AND (SELECT COUNT(*) FROM tbl_messages_tag WHERE tbl_messages.message_id=tbl_messages_tag.message_id) > 0";

            StashLog.debug(tag, sqlQuery);
            db.beginTransaction();
            try {
            db.execSQL(sqlQuery);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

    }

    /**
     * Marks the pending row with the message's send timestamp as FAILED. The in-memory state
     * changes only if a row was actually updated. The same object is returned, or null when no
     * database is available.
     */
    public Message markMessageFailed(Message m) {
        int updated = 0;

        ContentValues values = new ContentValues();
        values.put("send_state", DeliveryStatus.FAILED.getIndex());

        try {
            SQLiteDatabase db = openDatabase();

            // keine DB vorhanden - Abbruch
            if (!isDbAvailable(db)) return null;

            db.beginTransaction();
            try {
            updated = updateSendStateFailed(db, m);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        if (updated > 0) {
            m.setReadState(DeliveryStatus.FAILED);
        }

        return m;
    }

    /**
     * Returns every row of tbl_messages, oldest first. Chat activity entries are not included.
     */
    public ArrayList<Message> getAllMessages() {
        Cursor cursor = null;
        ArrayList<Message> messages = new ArrayList<>();
        String selectQuery = "SELECT " + getColumns() + " FROM tbl_messages ORDER BY timestamp ASC ";

        StashLog.debug(tag, selectQuery);

        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.rawQuery(selectQuery, null);
            messages = readMessages(db, cursor);
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return messages;
    }

    /**
     * Returns the newest regular message of each chat. In the CTE, SQLite takes the bare
     * message_id from the row holding MAX(timestamp) in each chan_id and conversation_id group.
     * The join then keeps only those rows whose kind is 'message'. A chat whose newest row has
     * another kind therefore does not appear at all.
     */
    public ArrayList<Message> getLatestMessages() {
        String $maxIdTable = "MaxDates";
        ArrayList<Message> messages = new ArrayList<>();

        try {
            SQLiteDatabase db = openDatabase();

            String query = "With " + $maxIdTable + " as(\n" +
                    "\tSELECT message_id, MAX(timestamp) MaxDate\n" +
                    "\tFROM tbl_messages\n" +
                    "\tGROUP BY chan_id, conversation_id\n)";
            // The t1 alias qualifies every column so the join with MaxDates stays unambiguous.
            query += "\n" + "SELECT " + buildColumns("t1") + " from tbl_messages t1  \nINNER JOIN " + $maxIdTable + " as t2 on t1.message_id = t2.message_id\nWHERE t1.kind='message'\nGroup By t1.chan_id, t1.conversation_id";

            StashLog.debug(tag, query);
            return readMessages(db, db.rawQuery(query, null));
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return messages;
    }

    /**
     * Loads the oldest pending message, by send_timestamp, as a one-element list, or an empty list
     * if none is pending. Because of LIMIT 1 the loop below runs at most once. Cursor indices
     * follow this method's own column list, not buildColumns.
     */
    public ArrayList<Message> getUnsentMessages() {
        Cursor cursor = null;
        ArrayList<Message> messages = new ArrayList<>();

        String columns = "conversation_id" + "," + "chan_id" + "," + "text" + "," + "send_state" + "," + "send_timestamp" + "," + "latitude" + "," + "longitude" + "," + "iv" + "," + "content_type" + "," + "encrypted";
        String selectQuery = "SELECT " + columns + " FROM tbl_messages WHERE send_state=" + DeliveryStatus.SENDING.getIndex() + " ORDER BY send_timestamp ASC LIMIT 1";

        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                StashLog.debug(tag, "Cursor - Count: " + cursor.getCount());

                for (int i = 0; i < cursor.getCount(); i++) {
                    Message message = new Message();

                    long chan_id = cursor.getLong(1);
                    long conv_id = cursor.getLong(0);

                    if (chan_id != -1L) {
                        message.setTarget(RecipientType.Channel, chan_id);
                    } else if (conv_id != -1L) {
                        message.setTarget(RecipientType.Conversation, conv_id);
                    }

                    message.setText(cursor.getString(2));
                    message.setReadState(DeliveryStatus.findByKey(cursor.getInt(3)));
                    // The send timestamp serves as both the sent date and the read time; the read
                    // time is the key for files and for later updates.
                    message.setSentDate((cursor.getLong(4) != -1L) ? new Date(cursor.getLong(4)) : null);
                    message.setReadTime(cursor.getLong(4));

                    boolean location = !cursor.isNull(5) && !cursor.isNull(6);
                    Double latitude = location ? cursor.getDouble(5) : Double.NaN;
                    Double longitude = location ? cursor.getDouble(6) : Double.NaN;
                    Location coordinates = new Location(cursor.getDouble(5), cursor.getDouble(6));

                    // A location is set only when both columns are present and non-zero; otherwise
                    // the message keeps its default location.
                    if (location && latitude != 0.0 && longitude != 0.0) {
                        message.setLocation(coordinates);
                    }

                    message.setIv(cursor.getString(7));
                    message.setMessageType(ContentType.findByKey(cursor.getString(8)));

                    // Attachments are looked up by send timestamp, because a pending message has
                    // no server id.
                    message.setFiles(new FileDao(this.context).getChildFiles(db, message.getReadTime()));
                    message.setEncrypted((cursor.getInt(9) == 1));
                    messages.add(message);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return messages;
    }
}
