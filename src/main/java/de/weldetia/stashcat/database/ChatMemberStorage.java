package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Rows are keyed by chat_id, chat_type and member_id, where chat_type is the ordinal of the chat's
 * RecipientType, so reordering that enum would stop stored rows from matching.
 */
public class ChatMemberStorage extends DatabaseHelper
{
    ChatMemberStorage(Context context)
    {
        super(context);
    }

    /**
     * Trägt einen Member für den Chat ein, falls er noch nicht vorhanden ist.
     *
     * @param db      die Datenbank
     * @param type    Typ der Gruppe
     * @param groupId die ID der Gruppe
     * @param userId  die ID des Members
     *
     * @return ID der eingefügten Zeile, sonst -1
     */
    private long insertChatMember(final SQLiteDatabase db,
                                  final int type,
                                  final long groupId,
                                  final long userId)
    {
        final ContentValues values = new ContentValues();

        values.put("chat_id", groupId);
        values.put("chat_type", type);
        values.put("member_id", userId);

        // The update writes the same values back and only tests for existence: 0 changed rows
        // means the member is new. An existing member and a failed insert both return -1.
        final int updated = db.update("tbl_chat_members", values,
                                      "chat_id=? AND chat_type=? AND member_id=?",
                                      new String[] {Long.toString(groupId), Long.toString(type),
                                                    Long.toString(userId)});

        return updated == 0 ? db.insert("tbl_chat_members", null, values) : -1;
    }

    /**
     * @param type    Typ der Gruppe
     * @param groupId die ID der Gruppe
     *
     * @return {@link String}
     */
    private String buildMembersQuery(final long groupId, final int type)
    {
        // The LEFT JOIN keeps members without a tbl_users row, with null user columns. GROUP BY
        // user_id merges duplicates, so all such unknown members collapse into one row.
        return
                "SELECT " + UserStore.defaultColumns() +
                " FROM tbl_chat_members AS a  LEFT OUTER JOIN tbl_users AS b  ON b.user_id=member_id WHERE a.chat_id=" +
                groupId + " AND a.chat_type=" + type + " GROUP BY b.user_id";
    }

    /**
     * @param db       SQLiteData
     * @param infoType Typ der Gruppe
     * @param groupId  die ID der Gruppe
     *
     * @return int anzahl der Member. 0 wenn 'keine' vorhanden
     */
    public int countMembers(final SQLiteDatabase db, final RecipientType infoType,
                            final long groupId)
    {
        Cursor cursor = null;

        int users = 0;

        // DISTINCT has no effect on the single count row; duplicate member rows are each counted.
        final String query = "SELECT DISTINCT COUNT(*) FROM tbl_chat_members WHERE chat_id=" + groupId +
                             " AND chat_type=" + infoType.ordinal();

        StashLog.verbose(tag, query);

        try {
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                users = cursor.getInt(0);
                return users;
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        return users;
    }

    void addMembers(final SQLiteDatabase db, final BaseChat groupInfo)
    {
        long status = 0;
        final ArrayList<Long> ids = groupInfo.getUserIds();
        for (int i = 0; i < ids.size(); i++) {
            // Null IDs are skipped, and status counts only new inserts, not members that were
            // already stored.
            if (ids.get(i) == null) { continue; }
            status += insertChatMember(db, groupInfo.getChatInfo().ordinal(), groupInfo.getId(),
                                       ids.get(i)) != -1 ? 1 : 0;
        }
        StashLog.debug(tag, " %d neue Member für Chat: %s - %s wurden hinzugefügt.", status,
                   groupInfo.getChatInfo(), groupInfo.getName());
    }

    /**
     * Lädt die User eines Chats.
     *
     * @param db        SQliteDatabase
     * @param groupInfo der Gruppe
     *
     * @return User Liste
     */
    public ArrayList<User> getMembers(final SQLiteDatabase db, final BaseChat groupInfo)
    {
        Cursor cursor = null;

        ArrayList<User> users = new ArrayList<>();

        // The ordinal must match the one that addMembers stored as chat_type.
        final String query = buildMembersQuery(groupInfo.getId(), groupInfo.getChatInfo().ordinal());

        StashLog.verbose(tag, query);

        try {
            cursor = db.rawQuery(query, null);
            users = new UserStore(context).readUsers(cursor);
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) { cursor.close(); }
        }

        return users;
    }

    /**
     * Lade alle User-IDs des Chats.
     *
     * @param db        SQliteDatabase
     * @param groupInfo der Gruppe
     *
     * @return Liste der User-IDs
     */
    ArrayList<Long> getMemberIds(final SQLiteDatabase db, final BaseChat groupInfo)
    {
        Cursor cursor = null;

        ArrayList<Long> ids = new ArrayList<>();

        final String query = "SELECT member_id FROM tbl_chat_members WHERE chat_type=" +
                             groupInfo.getChatInfo().ordinal() + " AND chat_id=" + groupInfo.getId();

        StashLog.verbose(tag, query);

        try {
            cursor = db.rawQuery(query, null);
            // Rows come back in table order; the list is empty when there are no members or an
            // error occurs.
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) { cursor.close(); }
        }

        return ids;
    }
}
