/*
 * Moves chats and their members from four legacy tables into tbl_chats and tbl_chat_members, then
 * drops the legacy tables. The constructor does all of this. If all four legacy tables exist, it
 * calls migrate. migrate reads channels, conversations and both member lists into memory through
 * the query builders and cursor readers, inserts them with the insert helpers, logs the counts,
 * drops the old tables and notifies the callback. The shared database field is the only state. The
 * cursor readers depend on the column order fixed by the query builders.
 */
package de.weldetia.stashcat.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.util.Log;

import de.weldetia.stashcat.database.ChatStore;
import de.weldetia.stashcat.database.DatabaseStub;
import de.weldetia.stashcat.database.FileDao;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseMigration extends DatabaseStub {

  private final String logTag = this.getClass().getSimpleName();

  private MigrationCallback callback;
  private SQLiteDatabase database;
  /**
   * Joins column names inside the SELECT lists; the last column gets no separator so that " FROM"
   * follows it directly.
   */
  private String separator = ", ";

  /**
   * All work runs synchronously inside the constructor, so onDone fires before the constructor
   * returns, on both the migrate path and the missing-tables path; code inside onDone cannot rely
   * on a reference to this instance having been stored yet.
   */
  public DatabaseMigration(SQLiteDatabase database, MigrationCallback callback) {
    this.database = database;
    this.callback = callback;

    if (tablesAvailable()) {
      StashLog.debug(logTag, "Beginne Migration");
      migrate();
    } else {
      callback.onDone();
      StashLog.debug(logTag, "Tabellen für Migration nicht verfügbar");
    }


  }

  /**
   * Returns 1 when insert yields a row id (0 or more) and 0 when it yields -1, so callers can add
   * up successful rows; a failed row is not retried.
   */
  private int insertChatMember(int chatType, ChatMemberPair member) {
    ContentValues values = new ContentValues();
    values.put("chat_id", member.getChatId());
      values.put("member_id", member.getMemberId());
    values.put("chat_type", chatType);

    long insertReturnCode = database.insert("tbl_chat_members", null, values);
    if (insertReturnCode>=0) {
      return 1;
    }
    return 0;
  }

  /**
   * ChatStore builds the column values, so conversations and channels land in tbl_chats with the
   * same mapping; the return value follows the same 1 or 0 rule as insertChatMember.
   */
  private int insertChat(BaseChat chat) {
    ContentValues values = ChatStore.toContentValues(chat);
    long insertReturnCode = database.insert("tbl_chats", null, values);
    if (insertReturnCode>=0) {
      return 1;
    }
    return 0;
  }

  /**
   * The enum ordinal is what gets stored as chat_type, so reordering the RecipientType constants
   * changes the codes written here.
   */
  private int insertMembers(RecipientType chatType, ArrayList<ChatMemberPair> memberArrayList) {
    int result = 0;
    int chatTypeCode = chatType.ordinal();

    for (ChatMemberPair chatMember: memberArrayList) {
      result += insertChatMember(chatTypeCode, chatMember );
    }
    return result;
  }

  private int insertConversations(ArrayList<Conversation> conversations) {
    int result = 0;
    for (BaseChat chat: conversations) {
      result += insertChat(chat);
    }
    return result;
  }

  /**
   * Reads the seven leading columns shared by both chat queries, so conversationsQuery and
   * channelsQuery must keep indexes 0 to 6 in this order. A stored -1 in a time column becomes
   * null; any other value is read as epoch milliseconds, for example 1000 becomes one second after
   * the epoch.
   */
  private void fillChat(BaseChat chat, Cursor cursor) {
    chat.setId((long) cursor.getInt(0));
    chat.setType(cursor.getInt(1));
    long l;
    l = cursor.getLong(2);
    chat.setLastAction(l != -1 ? new Date(l) : null);
    l = cursor.getLong(3);
    chat.setArchivedDate(l != -1 ? new Date(l) : null);
    l = cursor.getLong(4);
    chat.setMutedUntil(l != -1 ? new Date(l) : null);
    chat.setEncryptionKey(cursor.getString(5));
    // Only the value 1 counts as encrypted; 0, 2 or any other value gives false.
    chat.setEncrypted(cursor.getInt(6) == 1);
  }

  /**
   * Migration needs all four legacy tables; if even one is missing, the constructor skips
   * migration and only calls onDone.
   */
  private boolean tablesAvailable() {
    boolean membersOfChannelsExists = tableExists( "tbl_members_of_channels");
    boolean membersOfConversationExists = tableExists( "tbl_members_of_conversation");
    boolean conversationExists = tableExists( "tbl_conversation");
    boolean subscriptedExists = tableExists( "tbl_subscripted");

    return membersOfChannelsExists && membersOfConversationExists
        && conversationExists && subscriptedExists;

  }

  private boolean tableExists(String tableName) {
    boolean result = false;
    // The table name is bound as a query parameter, and one or more matching rows in sqlite_master
    // means the name exists; a null cursor is treated as absent.
    Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[]{tableName});
    if (cursor != null) {
      if(cursor.getCount() > 0) {
        result = true;
      }
      cursor.close();
    }
    return result;
  }

  private int insertChannels(ArrayList<Channel> channels) {
    int result = 0;
    for (BaseChat chat: channels) {
      result += insertChat(chat);
    }
    return result;
  }

  /**
   * Only SQLiteCantOpenDatabaseException is caught and logged, with FileDao's simple name as the
   * tag, and whatever was collected is returned. Any other exception propagates out of the
   * constructor. An empty table gives an empty list, and the finally block closes the cursor on
   * every path.
   */
  private ArrayList<Conversation> queryConversations(String query) {
    ArrayList<Conversation> conversations = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = database.rawQuery(query, null) ;

      if (cursor.moveToFirst()) {
        do {
          Conversation newConversation = new Conversation();
          fillChat(newConversation, cursor);

          // Index 7 exists only in conversationsQuery, so this reader must not be given the
          // channel query.
          long l = cursor.getLong(7);
          newConversation.setCreated(l != -1 ? new Date(l) : null);

          conversations.add(newConversation);
        } while (cursor.moveToNext());
      }
    } catch (SQLiteCantOpenDatabaseException e) {
      StashLog.error(FileDao.class.getSimpleName(), Log.getStackTraceString(e));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return conversations;
  }

  /**
   * All four reads finish before the first insert. The four counts are only logged; dropOldTables
   * and onDone run whatever the counts are.
   */
  private void migrate() {
    ArrayList<Channel> channels = queryChannels(channelsQuery());
    ArrayList<Conversation> conversations = queryConversations(conversationsQuery());
    ArrayList<ChatMemberPair> conversationMembers = queryMembers(conversationMembersQuery());
    ArrayList<ChatMemberPair> channelMembers = queryMembers(channelMembersQuery());

    int insertedConversations = insertConversations(conversations);
    int insertedChannels = insertChannels(channels);
    int addedConversationMembers = insertMembers(RecipientType.Conversation, conversationMembers);
    int addedChannelMembers = insertMembers(RecipientType.Channel, channelMembers);

    StringBuilder message = new StringBuilder("Migration erfolgreich - Datensätze wurde übertragen:");
    message.append("\n\tConversation: ").append(insertedConversations);
    message.append("\n\t - Users: ").append(addedConversationMembers);
    message.append("\n\tChannel: ").append(insertedChannels);
    message.append("\n\t - Users:").append(addedChannelMembers);

    StashLog.debug(logTag, message.toString());

    // Dropping before onDone means that, unless the drop failed, a later DatabaseMigration finds
    // the tables missing and skips straight to onDone.
    dropOldTables();
    callback.onDone();
  }

  private ArrayList<Channel> queryChannels(String query) {
    Cursor cursor = null;
    ArrayList<Channel> chats = new ArrayList<Channel>();

    try {
      cursor = database.rawQuery(query, null) ;

      if (cursor.moveToFirst()) {
        do {
          Channel newChannel = new Channel();
          fillChat(newChannel, cursor);
          // Indexes 7 to 10 come only from channelsQuery; request_required and protected are true
          // only for the value 1.
          newChannel.setCompany(cursor.getLong(7));
          newChannel.setRequestRequired(cursor.getInt(8) == 1);
          newChannel.setName(cursor.getString(9));
          newChannel.setProtectedChannel(cursor.getInt(10) == 1);
          chats.add(newChannel);
        } while (cursor.moveToNext());
      }
    } catch (SQLiteCantOpenDatabaseException e) {
      // Same handling as in queryConversations: a cannot-open failure is logged under FileDao's
      // name, and a partial or empty list is returned.
      StashLog.error(FileDao.class.getSimpleName(), Log.getStackTraceString(e));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return chats;
  }

  /**
   * IF EXISTS makes each drop a no-op for a missing table. An exception skips the remaining drops,
   * is logged and is swallowed, so migrate still reaches onDone.
   */
  private void dropOldTables() {
    try {
      database.execSQL("DROP TABLE IF EXISTS tbl_members_of_conversation");
      database.execSQL("DROP TABLE IF EXISTS tbl_members_of_channels");
      database.execSQL("DROP TABLE IF EXISTS tbl_conversation");
      database.execSQL("DROP TABLE IF EXISTS tbl_subscripted");
      StashLog.debug(logTag, "Tabellen wurden gelöscht");
    } catch (Exception e ) {
      StashLog.error(logTag, "Tabellen konnten nicht gelöscht werden");
      StashLog.error(logTag, Log.getStackTraceString(e));
    }

  }

  /**
   * Builds "SELECT conversation_id, unread_messages, last_action, service_timestamp, muted, key,
   * encrypted, created FROM tbl_conversation"; positions must stay aligned with fillChat and
   * queryConversations.
   */
  private String conversationsQuery() {
    StringBuilder query = new StringBuilder();
    query.append("SELECT conversation_id").append(separator);                 // index 0
    query.append("unread_messages").append(separator);                        // index 1
    query.append("last_action").append(separator);                            // index 2
    query.append("service_timestamp").append(separator);                      // index 3
    query.append("muted").append(separator);                                  // index 4
    query.append("key").append(separator);                                    // index 5
    query.append("encrypted").append(separator);                              // index 6
    query.append("created");                                                  // index 7
    query.append(" FROM tbl_conversation");

    return query.toString();
  }

  /**
   * Each row becomes a pair of column 0 as chat id and column 1 as member id. Both member queries
   * put the chat id first, so either can be passed here.
   */
  private ArrayList<ChatMemberPair> queryMembers(String query) {
    Cursor cursor = null;
    ArrayList<ChatMemberPair> chatMember = new ArrayList<ChatMemberPair>();

    try {
      cursor = database.rawQuery(query, null) ;

      if (cursor.moveToFirst()) {
        do {
          chatMember.add(new ChatMemberPair(cursor.getLong(0), cursor.getLong(1)));
        } while (cursor.moveToNext());
      }
    } catch (SQLiteCantOpenDatabaseException e) {
      StashLog.error(FileDao.class.getSimpleName() , Log.getStackTraceString(e));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return chatMember;
  }

  /**
   * The column positions in this list must stay aligned with fillChat for indexes 0 to 6 and with
   * queryChannels for indexes 7 to 10.
   */
  private String channelsQuery() {
    StringBuilder query = new StringBuilder();
    query.append("SELECT chan_id").append(separator);             // index 0
    query.append("unread_messages").append(separator);            // index 1
    query.append("last_action").append(separator);                // index 2
    query.append("service_timestamp").append(separator);          // index 3
    query.append("muted").append(separator);                      // index 4
    query.append("key").append(separator);                        // index 5
    query.append("encrypted").append(separator);                  // index 6
    query.append("company_id").append(separator);                 // index 7
    query.append("request_required").append(separator);           // index 8
    query.append("name").append(separator);                       // index 9
    query.append("protected");                                    // index 10
    query.append(" FROM tbl_subscripted");

    return query.toString();
  }

  /**
   * Builds "SELECT conversation_id, member_id FROM tbl_members_of_conversation".
   */
  private String conversationMembersQuery() {
    StringBuilder query = new StringBuilder();
    query.append("SELECT conversation_id").append(separator);                 // index 0
    query.append("member_id");                                                // index 1
    query.append(" FROM tbl_members_of_conversation");

    return query.toString();
  }

  /**
   * Builds "SELECT chan_id, member_id FROM tbl_members_of_channels", with the chat id first as
   * queryMembers expects.
   */
  private String channelMembersQuery() {
    StringBuilder query = new StringBuilder();
    query.append("SELECT chan_id").append(separator);                 // index 0
    query.append("member_id");                                        // index 1
    query.append(" FROM tbl_members_of_channels");

    return query.toString();
  }

  /**
   * Carries one legacy membership row from queryMembers to insertChatMember; the constructor
   * always replaces the -1 defaults.
   */
  private class ChatMemberPair {
    private long chatId = -1;

    public long getMemberId() {
      return memberId;
    }

    private long memberId = -1;

    public ChatMemberPair(long chatId, long memberId) {
      this.chatId = chatId;
      this.memberId = memberId;
    }

    public long getChatId() {
      return chatId;
    }
  }

  /**
   * Notified exactly once per constructed DatabaseMigration, either after migration and the table
   * drop or right away when the legacy tables are missing.
   */
  public interface MigrationCallback {
    void onDone();
  }

}
