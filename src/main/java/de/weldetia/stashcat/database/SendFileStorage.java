package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * SendFileStorage provides a way to store a list of {@link File} elements related to a unique
 * timestamp. It only stores the IDs of the {@link File} elements.
 */
public class SendFileStorage extends DatabaseHelper {

    public SendFileStorage(Context ctx) {
        super(ctx);
    }


    /**
     * Saves the given <code>File</code> into the database.
     *
     * @param db           - the SQLiteDatabase to use
     * @param timestamp    - unique ID that is associated to the specified {@link File}
     * @param file         - File which should be saved
     * @return row ID of inserted <code>File</code> or -1 if something went wrong
     */
    private long saveSendFile(SQLiteDatabase db, long timestamp, File file) {

        ContentValues cVal = new ContentValues();

        // Only the file ID is stored, so loaded File objects carry nothing but their ID.
        cVal.put("send_timestamp", timestamp);
        cVal.put("file_id", file.getId());

        // Plain insert with no update. Saving the same file twice under one timestamp stores two
        // rows, and loadSendFiles then returns that ID twice.
        long result = db.insert("tbl_doto_send_files", null, cVal);
        return result;
    }

    /**
     * Saves the given list of <code>File</code>s into the database
     *
     * @param db        - the SQLiteDatabase to use
     * @param timestamp - unique ID the files will be associated to
     * @param files     - files to associate with the given ID
     * @return number of saved files
     */
    long saveSendFiles(SQLiteDatabase db, long timestamp, ArrayList<File> files) {
        long counter = 0;
        // Counts inserts that did not return -1; an empty list returns 0.
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            counter = saveSendFile(db, timestamp, f) != -1 ? counter + 1 : counter;
        }
        return counter;
    }

    /**
     * Helper to load all {@link File} from the database that are associated with the given unique ID
     *
     * @param db        - the SQLiteDatabase to use
     * @param timestamp - unique ID the files are associated to
     * @return a List of {@link File}-elements , that are associated with the given unique ID or an empty file list
     */
    protected ArrayList<File> loadSendFiles(SQLiteDatabase db, long timestamp) {
        ArrayList<File> result = new ArrayList<>();

        String query = "SELECT " +
                "file_id" +
                " FROM " + "tbl_doto_send_files" +
                " WHERE " +
                "send_timestamp" + "=?";
        String[] args = new String[]{Long.toString(timestamp)};

        Cursor c = null;

        try {
            c = db.rawQuery(query, args);
            if (c.moveToFirst()) {
                // Runs getCount() times from the first row, so each row is read once. The final
                // moveToNext only steps past the end.
                for (int i = 0; i < c.getCount() ; i++) {
                    File f = new File();
                    f.setId(c.getLong(0));
                    result.add(f);
                    c.moveToNext();
                }
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Deletes all <code>File</code>s , that are associated to given unique ID.
     *
     * @param db        - the SQLiteDatabase to use
     * @param timestamp - unique ID the files are associated to
     * @return number of deleted files
     */
    int deleteSendFiles(SQLiteDatabase db, long timestamp) {
        // Returns the number of deleted rows, which is 0 when nothing was stored for the
        // timestamp.
        return db.delete("tbl_doto_send_files",
                "send_timestamp" + "=?",
                new String[]{Long.toString(timestamp)});
    }


}
