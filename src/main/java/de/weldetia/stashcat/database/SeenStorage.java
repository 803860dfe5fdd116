package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.messages.Seen;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * {@link DatabaseHelper} subclass, which can handle SQL statements to load and store {@link Seen}
 * elements.
 */
public class SeenStorage extends DatabaseHelper {

    /**
     * Each instance opens and closes the database through DatabaseHelper; the methods here work on
     * a database handle passed in by the caller.
     */
    public SeenStorage(Context ctx) {
        super(ctx);
    }

    /**
     * Saves or updates a {@link Seen} element into the database.
     *
     * @param db  - the SQLiteDatabase to use
     * @param se  -- <code>Seen</code> which should be saved
     * @param mid - ID of corresponding {@link Message} to store the <code>Seen</code>
     * @return number of updated rows, or the row ID of the newly inserted row, or -1 if an error occurred
     */
    private long saveSeen(SQLiteDatabase db, Seen se, long mid) {

        ContentValues cVal = new ContentValues();

        cVal.put("user_id", se.getUserId());
        cVal.put("message_id", mid);
        cVal.put("first_name", se.getFirstName());
        cVal.put("last_name", se.getLastName());
        // -1 stands for a missing last-seen time; loadSeen turns -1 back into null.
        cVal.put("timestamp", se.getLastSeen() != null ? se.getLastSeen().getTime() : -1);
        cVal.put("change_time", se.getCreatedDate() != null ? se.getCreatedDate().getTime() : -1);

        // Update first, matched on message and user, so a pair already stored keeps one row. The
        // result is then the number of updated rows, for example 1.
        long result = db.update("tbl_seen", cVal,
                "message_id" + "=? AND " + "user_id" + "=? ",
                new String[]{Long.toString(mid), Long.toString(se.getUserId())});
        // Insert only when no row matched and the database is still available.
        if (result == 0 && isDbAvailable(db))
            result = db.insert("tbl_seen", null, cVal);

        return result;
    }

    /**
     * Deletes all {@link Seen} elements of a {@link Message}.
     *
     * @param db  - the SQLiteDatabase to use
     * @param mid - ID of corresponding {@link Message} to delete all {@link Seen} elements of
     */
    private void deleteSeen(SQLiteDatabase db, long mid) {
        if (isDbAvailable(db)) {
            db.delete("tbl_seen",
                    "message_id" + "=?",
                    new String[]{Long.toString(mid)});
        }
    }

    /**
     * Replaces ALL {@link Seen} elements for a {@link Message} into the database.
     *
     * @param db                   - SQLiteDatabase to use
     * @param messageId            - ID of corresponding {@link Message} to store the <code>Seen</code>
     * @param newSeenWhoHaveDidIt - <code>Seen</code> which should be saved
     * @return number of <code>Seen</code> replaced
     */
    long replaceSeen(SQLiteDatabase db, long messageId, ArrayList<Seen> newSeenWhoHaveDidIt) {
        // All rows of the message are removed first, so what remains is exactly the given list. An
        // empty list leaves the message with no Seen rows.
        deleteSeen(db, messageId);
        long replaced = 0;

        for (Seen s : newSeenWhoHaveDidIt) {
            // Counts every save whose result is not -1, whether it was an update or an insert.
            replaced = saveSeen(db, s, messageId) != -1 ? replaced + 1 : replaced;
        }

        return replaced;
    }


    /**
     * Helper to load all {@link Seen} elements from a {@link Message}.
     *
     * @param db        - SQLiteDatabase to use
     * @param messageId - ID of the {@link Message} to query all {@link Seen} elements for
     * @return a list of all {@link Seen} elements of the {@link Message}
     */
    public ArrayList<Seen> loadSeen(SQLiteDatabase db, long messageId) {
        ArrayList<Seen> seenList = new ArrayList<>();
        String coloums = "a." + "user_id" + ", " +
                "b." + "first_name" + ", " +
                "b." + "last_name" + ", " +
                "a." + "timestamp" + ", " +
                "b." + "preview" + ", " +
                "a." + "change_time";

        // The LEFT OUTER JOIN keeps seen rows whose user has no tbl_users row; their names and
        // preview come back null. GROUP BY gives one row per user, keyed on the seen row's user ID,
        // so unmatched users keep separate rows.
        String query = "SELECT " + coloums +
                " FROM " + "tbl_seen" + " AS a " +
                " LEFT OUTER JOIN " + "tbl_users" + " AS b " +
                " ON a." + "user_id" + "=b." + "user_id" +
                " WHERE " +
                "message_id" + "=?" +
                " GROUP BY a." + "user_id";

        String args[] = new String[]{Long.toString(messageId)};
        StashLog.debug(tag, query);
        Cursor c = null;

        try {
            c = db.rawQuery(query, args);
            while (c.moveToNext()) {
                Seen seen = new Seen();
                seen.setUserId(c.getLong(0));
                seen.setFirstName(c.getString(1));
                seen.setLastName(c.getString(2));
                long time = c.getLong(3);
                seen.setLastSeen(time == -1L ? null : new Date(time));
                seen.setExtraInfo(c.getString(4));
                long createdTime = c.getLong(5);
                // -1 marks a missing change time and becomes null.
                seen.setCreatedDate(createdTime == -1L ? null : new Date(createdTime));

                seenList.add(seen);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (null != c) {
                c.close();
            }
        }

        return seenList;
    }

}
