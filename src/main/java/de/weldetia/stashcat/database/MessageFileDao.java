package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import de.weldetia.stashcat.model.enums.ItemCategory;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Message;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Links files to messages through tbl_files_reference. Every row written or read here carries
 * object_type equal to the message category id, which keeps message links apart from other object
 * types in the same table.
 */
public class MessageFileDao extends DatabaseHelper {

    /**
     * In this variable, the id of the object type is stored.
     */
    private int messageType = ItemCategory.MESSAGE.getTypeId();

    /**
     * CONSTRUCTOR
     *
     * @param context the context of the calling activity
     */
    public MessageFileDao(Context context) {
        super(context);
    }

    /**
     * Saves a reference to a message content (foreign).
     *
     * @param db       the opened database
     * @param objectId the id of the message which has the files
     * @param file     the file to be inserted
     * @return the id of the inserted reference, or -1 if it already existed
     */
    public long saveReference(SQLiteDatabase db, long objectId, File file) {
        // Stays -1 when the reference already exists, so callers count only new links.
        long msgId = -1L;

        ContentValues relationCV = new ContentValues();
        relationCV.put("object_id", objectId);
        relationCV.put("object_type", messageType);
        relationCV.put("file_id", file.getId());

        //relation does not exist
        if (db.update("tbl_files_reference", relationCV, "object_id=? AND file_id=? AND object_type=? ",
                new String[]{Long.toString(objectId), Long.toString(file.getId()), Integer.toString(messageType)}) <= 0) {
            msgId = db.insert("tbl_files_reference", null, relationCV);
        }

        return msgId;
    }

    /**
     * Inserts the list of files for a message to the database.
     *
     * @param db  opened database
     * @param msg the msg
     * @return a count of the inserted references
     */
    public long saveMessageFiles(SQLiteDatabase db, Message msg) {
        // The files are saved to tbl_files before their references are added. Any exception,
        // including a message with no file list, is logged and ends the loop. The method then
        // returns the number of references added up to that point.
        long count = 0;
        try {
            long msgId = msg.getId();
            ArrayList<File> msgFiles = msg.getFiles();
            FileDao fileDao = new FileDao(context);
            fileDao.saveFiles(db, msgFiles);

            for (File file : msgFiles) {

                long msgRelationId = saveReference(db, msgId, file);
                if (msgRelationId != -1L)
                    count++;

            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        }

        return count;
    }


    /**
     * Uses a LEFT JOIN, so a reference whose file row is missing produces a row with an empty
     * file_id. queryFiles drops that row.
     */
    public ArrayList<File> getMessageFiles(SQLiteDatabase db, long msgId) {
        // query the foreign table for all files to the message
        String query =
                "SELECT " + FileDao.buildColumns("f") + " FROM tbl_files_reference mf " +
                        "LEFT JOIN tbl_files f " +
                        " ON mf.file_id=f.file_id WHERE object_id=? AND object_type=?";
        return FileDao.queryFiles(db, query, new String[]{Long.toString(msgId), Integer.toString(messageType)});
    }

}
