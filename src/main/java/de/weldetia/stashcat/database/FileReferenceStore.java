/*
 * Links cloud files to the object that contains them through a reference table, with the file rows
 * themselves stored through FileDao. saveFiles replaces every reference of the cloud category in
 * one transaction. It deletes them all, then saveReferences writes the files and one reference per
 * file, keyed by parent id, file id and category. getFiles joins the reference table to the file
 * table to list the files of one object.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat.model.enums.ItemCategory;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.ArrayList;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class FileReferenceStore extends DatabaseHelper {

    /**
     * Every reference this class writes, deletes or reads carries this category id.
     */
    private int objectType = ItemCategory.CLOUD.getTypeId();

    public FileReferenceStore(Context context) {
        super(context);
    }

    /**
     * Returns the number of references newly inserted, or -1 when the database is unavailable or
     * an exception escapes before saveReferences returns. Deleting first means that, after the
     * commit, references to files absent from the map are gone.
     */
    public long saveFiles(Map<Long, File> files) {
        long id = -1;
        ArrayList<File> fileList = new ArrayList<>(files.values());
        SQLiteDatabase db = null;

        try {
            db = openDatabase();

            if (!isDbAvailable(db)) return id;

            db.beginTransaction();
            try {
            String delWhere = "object_type=?";
            String[] delParams = {Integer.toString(objectType)};
            db.delete("tbl_files_reference", delWhere, delParams);
            id = saveReferences(db, fileList);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return id;
    }


    /**
     * Create a record in DB linking object and file
     *
     * @param db Database instance
     * @param file File object
     * @return Record ID or -1 if the record already exists
     */
    public long saveReference(SQLiteDatabase db, File file) {
        ContentValues values = new ContentValues();
        values.put("object_id", file.getParentId());
        values.put("object_type", objectType);
        values.put("file_id", file.getId());
        // The update writes the same key values it matches on, so it only detects an existing row;
        // if none matched, a new one is inserted.
        int updRows = db.update("tbl_files_reference", values, "object_id=? AND file_id=? AND object_type=? ", new String[]{Long.toString(file.getParentId()), Long.toString(file.getId()), Integer.toString(objectType)});
        long id = -1;

        if (updRows <= 0) {
            id = db.insert("tbl_files_reference", null, values);
        }

        return id;
    }

    /**
     * Store files and reference them
     * Method must be wrapped with transaction
     *
     * @param db Database instance
     * @param files List of file items
     * @return Number of successfully created objects
     */
    public long saveReferences(SQLiteDatabase db, ArrayList<File> files) {
        // Writes the files first, then each reference. Exceptions are caught here, logged, and the
        // count so far is returned, so the caller still marks its transaction successful.
        long successfullyStored = 0;
        try {
            FileDao fileDao = new FileDao(context);

            fileDao.saveFiles(db, files);

            for (File f : files) {
                if (saveReference(db, f) != -1) {
                    successfullyStored++;
                }
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        }
        return successfullyStored;
    }

    /**
     * Read all files referenced by the given object
     *
     * @return List of associated files
     */
    public ArrayList<File> getFiles(long objectId) {
        // Columns are qualified with the file table alias f, which keeps them apart from the
        // file_id column of the reference table in the join.
        String columns = FileDao.buildColumns("f") + "";
        String sql = "SELECT " + columns + " FROM tbl_files_reference mf LEFT JOIN tbl_files f  ON mf.file_id=f.file_id WHERE object_id=? AND object_type=?";
        StashLog.d(tag, sql);
        String[] args = {Long.toString(objectId), Integer.toString(objectType)};
        SQLiteDatabase db = null;
        ArrayList<File> files = new ArrayList<>();

        try {
            db = openDatabase();
            db.beginTransaction();
            try {
            files = FileDao.queryFiles(db, sql, args);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return files;
    }
}
