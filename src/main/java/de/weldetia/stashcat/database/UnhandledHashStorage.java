/*
 * Reads and deletes rows of the unhandled message hash table, where each row holds a hash, a chat
 * ID and a chat type. Each public method opens the database, checks that it is available, does its
 * work inside a transaction and closes the database in a finally block, so callers never hold a
 * handle. Loading selects every row and turns each into an ItemRef. Failures are logged, not
 * thrown: loading then returns an empty list, and removal returns false.
 */
package de.weldetia.stashcat.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.model.ItemRef;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class UnhandledHashStorage extends DatabaseHelper {

    public UnhandledHashStorage(Context context) {
        super(context);
    }

    /**
     * Relies on column order: index 0 is the hash, 1 the chat ID read as a long, and 2 the chat
     * type key resolved through RecipientType.findByKey, as columnList produces. Returns an empty
     * list when no rows exist.
     */
    private static ArrayList<ItemRef> queryUnhandled(SQLiteDatabase db, String query) {

        Cursor c = null;
        ArrayList<ItemRef> unhandledHashList = new ArrayList<>();

        try {
            c = db.rawQuery(query, null);

            if (c.moveToFirst()) {
                do {
                    String hash = c.getString(0);
                    long recipientId = c.getLong(1);
                    RecipientType type = RecipientType.findByKey(c.getString(2));
                    unhandledHashList.add(new ItemRef(hash, recipientId, type));
                } while (c.moveToNext());
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(FileDao.class.getSimpleName(), Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return unhandledHashList;
    }

    /**
     * Deletes every row carrying this hash, so duplicate rows all go, and returns how many were
     * deleted.
     */
    private int deleteHash(SQLiteDatabase db, String hash) {
        return db.delete("tbl_unhandled_message_hashes",
                "hash" + "=?",
                new String[]{hash});
    }

    private ArrayList<ItemRef> loadUnhandledMessages(SQLiteDatabase db) {
        String columns = columnList(null);
        String query = "SELECT " + columns + " FROM " + "tbl_unhandled_message_hashes";
        return queryUnhandled(db, query);
    }

    /**
     * With tableName "u" this yields "u.hash, u.chat_id, u.chat_type"; with null the names stay
     * unqualified.
     */
    private static String columnList(@Nullable String tableName) {
        String tableDIP = "";
        if (tableName != null) {
            tableDIP = tableName + ".";
        }

        return tableDIP + "hash" + ", "
                + tableDIP + "chat_id" + ", "
                + tableDIP + "chat_type";
    }

    public boolean removeUnhandledHash(String hash) {
        boolean result;

        SQLiteDatabase db;

        try {

            db = openDatabase();
            // Returning here still runs the finally block, so the database is closed.
            if (!isDbAvailable(db)) return false;

            db.beginTransaction();
            try {
            deleteHash(db, hash);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Set to true even when no row matched, because deleteHash's count is ignored.
            result = true;
        } catch (Exception ex) {
            StashLog.error(tag, Log.getStackTraceString(ex));
            result = false;
        } finally {
            closeDatabase();
        }
        return result;
    }


    public ArrayList<ItemRef> getUnhandledMessages() {
        SQLiteDatabase db;
        ArrayList<ItemRef> unhandledHashes = new ArrayList<>();
        try {

            db = openDatabase();
            if (!isDbAvailable(db)) return unhandledHashes;
            db.beginTransaction();
            try {
            unhandledHashes = loadUnhandledMessages(db);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception ex) {
            StashLog.error(tag, Log.getStackTraceString(ex));
        } finally {
            closeDatabase();
        }
        return unhandledHashes;
    }

}
