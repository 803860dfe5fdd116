/*
 * Persists channels and conversations in one chats table over the encrypted SQLite database from
 * the helper base class, and reads them back into model objects. Writes go through toContentValues
 * and upsertChat, which updates by chat id and type and inserts when nothing matched. Reads build
 * a SELECT over the fixed column list from buildColumns, run it in queryInTransaction, and
 * readChats splits the rows by their stored type into a ChatResult. Each public method opens the
 * database, checks it, works inside a transaction and closes it in finally, so callers never hold
 * a connection. Dates are stored as epoch milliseconds, with -1 standing for null.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatStore extends DatabaseHelper {

    /**
     * Stored chat_type values for the two kinds, taken from the RecipientType ordinals so they
     * match what toContentValues writes; they are spliced into the query strings as numbers.
     */
    private int channelType;
    private int conversationType;

    public ChatStore(Context context) {
        super(context);
        channelType = RecipientType.Channel.ordinal();
        conversationType = RecipientType.Conversation.ordinal();
    }

    /**
     * Store or update chat object
     * @param chat chat object
     * @return record ID of inserted chat object or -1 if object updated
     */
    private long upsertChat(SQLiteDatabase db, BaseChat chat) {
        // Stays -1 when an existing row was updated, which is what the documented return promises.
        long id = -1;
        ContentValues values = toContentValues(chat);

        // A chat is identified by id and type together, so a channel and a conversation with the
        // same numeric id occupy separate rows.
        int updRows = db.update(
                "tbl_chats",
                values, "chat_id=? AND chat_type=?",
                new String[] {Long.toString(chat.getId()), Integer.toString(chat.getChatInfo().ordinal())});

        // The chat is inserted only when no row matched. Members are written only on this insert
        // path, so an update leaves the stored member rows as they were.
        if (updRows <= 0) {
            id = db.insert("tbl_chats", null, values);
            if (chat.getUserIds().size() > 0) {
                ChatMemberStorage chatStorage = new ChatMemberStorage(context);
                chatStorage.addMembers(db, chat);
            }
        }

        return id;
    }

    /**
     * Maps a chat to the columns both kinds share, then adds the columns specific to its kind; it
     * is public so other code can build the same row. Each nullable date is written as epoch
     * milliseconds or -1; for example, a null muted-until date becomes muted = -1, which
     * readChatFields turns back into null.
     */
    public static ContentValues toContentValues(BaseChat chat) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.getId());
        values.put("chat_type", chat.getChatInfo().ordinal());
        // The value from getType goes into unread_messages, and readChatFields reads column 2 back
        // through setType, so the two stay paired.
        values.put("unread_messages", chat.getType());
        values.put("encrypted", chat.isEncrypted());

        Date lastAction = chat.getLastAction();
        values.put("last_action", (lastAction != null) ? lastAction.getTime() : -1);

        Date lastActivity = chat.getLastAction();
        values.put("last_activity", (lastActivity != null) ? lastActivity.getTime() : -1);

        values.put("name", chat.getName());

        // The archived, created and closed dates live in service_timestamp, change_time and
        // children_change_time; readChatFields reads these same columns back into the matching
        // setters.
        Date archivedDate = chat.getArchivedDate();
        values.put("service_timestamp", (archivedDate != null) ? archivedDate.getTime() : -1);

        Date mutedUntill = chat.getMutedUntil();
        values.put("muted", (mutedUntill != null) ? mutedUntill.getTime() : -1);

        values.put("key", chat.getEncryptionKey());

        Date createDate = chat.getCreatedDate();
        values.put("change_time", (createDate != null) ? createDate.getTime() : -1);

        Date closedDate = chat.getClosedDate();
        values.put("children_change_time", (closedDate != null) ? closedDate.getTime() : -1);

        // Conversations add only their own created date, while channels add company, request and
        // protection values. On update, columns not put here keep the value already stored; on
        // insert they get the table default.
        if (chat instanceof Conversation) {
            Date created = ((Conversation) chat).getCreated();
            values.put("created", (created != null) ? created.getTime() : -1);
        } else if (chat instanceof Channel) {
            Channel channel = (Channel) chat;
            values.put("company_id", channel.getCompany());
            // Written as 1 or 0, and readChannel treats only 1 as true.
            values.put("request_required", channel.isRequestRequired() ? 1 : 0);
            values.put("protected", channel.isProtectedChannel());
        }

        return values;
    }

    /**
     * Runs a raw query whose selected columns must follow the buildColumns order, because rows are
     * read by position. Column 1 holds the stored type ordinal and indexes RecipientType.values().
     * A Conversation row goes to the conversations list and any other type goes to channels. A
     * failure to open the database is logged and the rows gathered so far are still returned;
     * other exceptions pass to the caller.
     */
    private ChatResult readChats(SQLiteDatabase db, String sql) {
        Cursor cursor = null;

        ArrayList<Channel> channels = new ArrayList<>();
        ArrayList<Conversation> conversations = new ArrayList<>();

        try {
            cursor = db.rawQuery(sql, null);

            // moveToFirst is false on an empty result, which leaves both lists empty.
            if (cursor.moveToFirst()) {
                do {
                    RecipientType type = RecipientType.values()[cursor.getInt(1)];
                    if (type == RecipientType.Conversation) {
                        conversations.add(readConversation(db, cursor));
                    } else {
                        channels.add(readChannel(db, cursor));
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.e(FileDao.class.getSimpleName(), Log.getStackTraceString(e));
        } finally {
            // The cursor is closed in every case, including after a logged failure.
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ChatResult(channels, conversations);
    }

    /**
     * Reads the shared fields, then column 3 (created) and the member list from ChatMemberStorage,
     * so it queries the same database again while the outer cursor is still open.
     */
    private Conversation readConversation(SQLiteDatabase db, Cursor cursor) {
        Conversation chat = new Conversation();
        readChatFields(db, chat ,cursor);

        long dateCreated = cursor.getLong(3);
        Date created = dateCreated != -1 ? new Date(dateCreated) : null;
        chat.setCreated(created);

        chat.setUsers(new ChatMemberStorage(context).getMembers(db, chat));

        return chat;
    }

    /**
     * Column positions follow buildColumns: 0 chat_id, 2 unread_messages, 6 encrypted, 7
     * last_action, 11 service_timestamp, 13 muted, 15 key, 16 change_time, 17
     * children_change_time. Reordering that list without changing these indexes would feed values
     * into the wrong setters.
     */
    private void readChatFields(SQLiteDatabase db, BaseChat chat ,Cursor cursor) {
        chat.setId(cursor.getInt(0));
        chat.setType(cursor.getInt(2));
        // Counts as encrypted only when the stored value is exactly 1.
        chat.setEncrypted(cursor.getInt(6) == 1);

        long dateLastAction = cursor.getLong(7);
        // -1 is the null marker written by toContentValues; for example, 1500000000000 becomes a
        // Date and -1 becomes null.
        Date lastAction = dateLastAction != -1 ? new Date(dateLastAction) : null;
        chat.setLastAction(lastAction);
        // last_activity is read but not applied to the chat
        cursor.getLong(8);

        long dateServiceTimestamp = cursor.getLong(11);
        Date service = dateServiceTimestamp != -1 ? new Date(dateServiceTimestamp) : null;
        chat.setArchivedDate(service);

        long dateMuted = cursor.getLong(13);
        Date muted = dateMuted != -1 ? new Date(dateMuted) : null;
        chat.setMutedUntil(muted);

        chat.setEncryptionKey(cursor.getString(15));


        // Member ids come from a separate lookup through ChatMemberStorage for each chat read.
        chat.setUserIds(new ChatMemberStorage(context).getMemberIds(db, chat));

        long dateChangeTime = cursor.getLong(16);
        Date addedDate = null;
        if (dateChangeTime != -1) addedDate = new Date(dateChangeTime);
        chat.setCreatedDate(addedDate);

        long dateClosed = cursor.getLong(17);
        Date closedDate = null;
        if (dateClosed != -1) closedDate = new Date(dateClosed);
        chat.setClosedDate(closedDate);
    }

    /**
     * Adds the columns that only channels use: 4 company_id, 5 request_required, 9 name, 14
     * protected.
     */
    private Channel readChannel(SQLiteDatabase db, Cursor cursor) {
        Channel channel = new Channel();
        readChatFields(db, channel, cursor);
        channel.setCompany(cursor.getLong(4));
        channel.setRequestRequired(cursor.getInt(5) == 1);
        channel.setName(cursor.getString(9));
        channel.setProtectedChannel(cursor.getInt(14) == 1);
        return channel;
    }

    /**
     * Returns the comma-separated column list, prefixing each name with the table or alias and a
     * dot when one is given; for example, table "c" yields "c.chat_id, c.chat_type, ...". This
     * order is the index contract for every reader in this class.
     */
    private String buildColumns(@Nullable  String table) {
        String dot = "";
        if (table != null) {
            dot = table + ".";
        }

        return dot + "chat_id, "
                + dot + "chat_type, "
                + dot + "unread_messages, "
                + dot + "created, "
                + dot + "company_id, "
                + dot + "request_required, "
                + dot + "encrypted, "
                + dot + "last_action, "
                + dot + "last_activity, "
                + dot + "name, "
                + dot + "visible, "
                + dot + "service_timestamp, "
                + dot + "notificated, "
                + dot + "muted, "
                + dot + "protected, "
                + dot + "key, "
                + dot + "change_time, "
                + dot + "children_change_time";
    }

    /**
     * Opens the database, runs readChats inside a transaction and always closes the database
     * afterwards. Returns null when the database is unavailable or any exception escapes, after
     * logging the exception; callers treat null as no result.
     */
    @Nullable
    private  ChatResult queryInTransaction(String sql) {
        SQLiteDatabase db = null;
        ChatResult chats = null;

        try {
            db = openDatabase();
            if (!isDbAvailable(db)) {
                return null;
            }

            db.beginTransaction();
            try {
                chats = readChats(db, sql);
                // Marking success before endTransaction commits the transaction; a throw from
                // readChats skips this line, so the transaction is rolled back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return chats;
    }

    private String allColumns() {
        return buildColumns(null);
    }

    /**
     * Holds the two lists produced by one readChats call; the constructor replaces the field
     * initialisers with its arguments.
     */
    public class ChatResult {
        private ArrayList<Channel> channels = new ArrayList<>();
        private ArrayList<Conversation> conversations = new ArrayList<>();

        ChatResult(ArrayList<Channel> channels, ArrayList<Conversation> conversations) {
            this.channels = channels;
            this.conversations = conversations;
        }

        public ArrayList<Channel> getChannels() {
            return this.channels;
        }

        ArrayList<Conversation> getConversations() {
            return conversations;
        }
    }

    /**
     * @param companyId Company ID
     * @return List of available channels of specified company sorted by last action timestamp (most recent first)
     */
    public ArrayList<Channel> getChannelsByCompany(long companyId) {
        // Rows come back newest last_action first; an empty list is returned when the query yields
        // null.
        String sql = "SELECT " + allColumns() + " FROM tbl_chats WHERE chat_type=" + channelType + " AND company_id=" + companyId + " ORDER BY last_action DESC ";
        ArrayList<Channel> channels = new ArrayList<>();

        ChatResult result = queryInTransaction(sql);
        if (result != null) {
            channels = result.getChannels();
        }

        return channels;
    }

    /**
     * Removes the single row that matches both id and type, with the values bound as parameters.
     * Nothing happens when the database is unavailable, and failures are logged without being
     * reported to the caller.
     */
    public void deleteChat(RecipientType type, long chatId) {
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            if (!isDbAvailable(db)) return;

            db.beginTransaction();
            try {
                String deleteClause = "chat_id=? AND chat_type=?";
                String[] deleteParams = {Long.toString(chatId), Integer.toString(type.ordinal())};
                db.delete("tbl_chats", deleteClause, deleteParams);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     * Delete multiple chats of the same type (channels / conversations)
     * @param chats batch of chats to delete
     */
    public void deleteChats(ArrayList<BaseChat> chats) {

        // An empty batch returns before touching the database, which also keeps deleteCharAt below
        // from running on an empty builder.
        if (chats.size() == 0) {
            return;
        }

        // The type of the first chat is used for the whole batch, so every chat passed must be of
        // that kind.
        int type = chats.get(0).getChatInfo().ordinal();
        // args holds the type first and then one id per chat, matching the placeholder order in
        // the clause. For three chats, args = {type, id1, id2, id3}, and params ends as "?,?,?"
        // once the leading comma is removed.
        String[] args = new String[chats.size() + 1];
        args[0] = type + "";
        StringBuilder params = new StringBuilder("");
        for (int i = 0; i < chats.size(); i++) {
            args[i + 1] = chats.get(i).getId() + "";
            params.append(",").append("?");
        }
        params.deleteCharAt(0);

        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            if (!isDbAvailable(db)) return;

            db.beginTransaction();
            try {
                String deleteClause = "chat_type=? AND chat_id IN (" +  params.toString() + ")";
                db.delete("tbl_chats", deleteClause, args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
    }

    /**
     *
     * @param chats batch of chats to store or update
     * @return operation status: TRUE on success, FALSE otherwise
     */
    public boolean saveChats(Collection<BaseChat> chats) {
        // Upserts every chat in one transaction, so either all are stored or, on any exception,
        // none are and false is returned. Returns false without writing when the database is
        // unavailable. The per-chat insert ids are not used.
        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            if (!isDbAvailable(db)) return false;

            db.beginTransaction();
            try {
                for (BaseChat c : chats) {
                    upsertChat(db, c);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return true;
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
            return false;
        } finally {
            closeDatabase();
        }
    }

    /**
     * @param id Channel ID
     * @return Channel with specified ID, null otherwise
     */
    @Nullable
    public Channel getChannel(long id) {
        // Looks up by type and id and takes the first matching row. Logs a warning when nothing
        // matches, and returns null both then and when the query fails.
        String sql = "SELECT " + allColumns() + " FROM tbl_chats WHERE chat_type=" + channelType + " AND chat_id=" + id;
        StashLog.d(tag, sql);
        ChatResult result = queryInTransaction(sql);
        Channel channel = null;

        if (result != null) {
            ArrayList<Channel> channels = result.getChannels();
            if (channels.size() > 0) {
                channel = channels.get(0);
            } else {
                StashLog.w(tag, "no channel was found by id =" + id);
            }
        }

        return channel;
    }

    /**
     * Save or update chat objects
     * @param chat generic chat object
     * @return operation status: TRUE on success, FALSE otherwise
     */
    public boolean saveChat(BaseChat chat) {
        // Same flow as saveChats for a single chat; true is reached only after the transaction
        // ended without an exception.
        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            if (!isDbAvailable(db)) return false;

            db.beginTransaction();
            try {
                upsertChat(db, chat);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
            return false;
        } finally {
            closeDatabase();
        }

        return true;
    }

    /**
     * @param id Conversation ID
     * @return Conversation with specified ID, null otherwise
     */
    @Nullable
    public Conversation getConversation(long id) {
        // Mirrors getChannel with the conversation type and reads from the conversations list of
        // the result.
        String sql = "SELECT " + allColumns() + " FROM tbl_chats WHERE chat_type=" + conversationType + " AND chat_id=" + id;
        StashLog.d(tag, sql);
        ChatResult result = queryInTransaction(sql);

        Conversation conversation = null;

        if (result != null) {
            ArrayList<Conversation> conversations = result.getConversations();
            if (conversations.size() > 0) {
                conversation = conversations.get(0);
            } else {
                StashLog.w(tag, "no conversation was found by id =" + id);
            }
        }

        return conversation;
    }

    /**
     * @return List of available conversations sorted by last action timestamp (most recent first)
     */
    public ArrayList<Conversation> getConversations() {
        // Selects all conversations, newest last_action first; an empty list comes back when the
        // query yields null.
        String sql = "SELECT " + allColumns() + " FROM tbl_chats WHERE chat_type=" + conversationType + " ORDER BY last_action DESC ";
        ArrayList<Conversation> conversations = new ArrayList<>();

        ChatResult result = queryInTransaction(sql);

        if (result != null) {
            conversations = result.getConversations();
        }

        return conversations;
    }
}
