package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.cloud.Permission;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.ResultStatus;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Data access for tbl_files. The column order built by buildColumns is the order queryFiles reads
 * by index, so the two must change together.
 */
public class FileDao extends DatabaseHelper {

    /**
     * CONSTRUCTOR
     *
     * @param context the context of the application
     */
    public FileDao(Context context) {
        super(context);
    }


//========================================== Generic file data functions ===========================================/

    private ContentValues toContentValues(File f) {
        ContentValues fileCV = new ContentValues();
        fileCV.put("file_id", f.getId());
        fileCV.put("preview_base64", f.getPreviewBase64());
        fileCV.put("preview", f.getPreview());
        fileCV.put("ext", f.getExtension());
        Date lastDownload = f.getLastDownload();
        fileCV.put("last_download", (lastDownload != null ? lastDownload.getTime() : -1));
        fileCV.put("md5", f.getMd5());
        fileCV.put("mime", f.getMime());
        fileCV.put("name", f.getName());
        fileCV.put("owner_id", f.getOwnerId());
        fileCV.put("type_id", f.getTypeId());
        fileCV.put("type", f.getType().getText());
        fileCV.put("permission", f.getPermission().toLetters());
        fileCV.put("size", f.getSize());
        fileCV.put("size_string", f.getSizeString());
        fileCV.put("status", f.getStatus().getText());
        fileCV.put("times_downloaded", f.getTimesDownloaded());
        Date uploadedTime = f.getUploadedTime();
        fileCV.put("uploaded_time", (uploadedTime != null ? uploadedTime.getTime() : -1));
        // Booleans are stored as 1 or 0, which is why queryFiles compares is_folder and deleted
        // with 1.
        fileCV.put("is_folder", f.isFolder());
        fileCV.put("parent_id", f.getParentId());
        fileCV.put("deleted", f.isDeleted());
        Date changeTime = f.getChangeTime();
        fileCV.put("change_time", (changeTime != null ? changeTime.getTime() : null));
        Date childrenChangeTime = f.getChildrenChangeTime();
        fileCV.put("children_change_time", (childrenChangeTime != null ? childrenChangeTime.getTime() : null));
        return fileCV;
    }


    /**
     * Runs the given query and reads the resulting rows as files.
     *
     * @param db            the database
     * @param query         the query to be called
     * @param selectionArgs the arguments of the query
     * @return the files read from the result
     */
    public static ArrayList<File> queryFiles(SQLiteDatabase db, String query, String[] selectionArgs) {
        // Reads columns by position, so the query must select exactly the columns of buildColumns
        // in that order. Returns an empty list when there are no rows or the database cannot be
        // opened.
        ArrayList<File> fileList = new ArrayList<>();
        Cursor fileCursor = null;

        try {
            fileCursor = db.rawQuery(query, selectionArgs);
            if (fileCursor.moveToFirst()) {
                do {
                    long id = fileCursor.getLong(0); //file_id
                    // In a do-while, continue still runs moveToNext(), so a skipped row does not
                    // stop the loop. The skipped rows include LEFT JOIN rows from getMessageFiles
                    // whose file is not in tbl_files.
                    if (id == 0) continue; //skip rows without a valid file id
                    File f = new File();

                    f.setId(id);
                    f.setPreviewBase64(fileCursor.getString(1)); //preview_base_64
                    f.setPreview(fileCursor.getString(2)); //preview
                    f.setExtension(nullToEmpty(fileCursor.getString(3))); //extension
                    long lastDownload = fileCursor.getLong(4); //last_download
                    f.setLastDownload((lastDownload == -1) ? null : new Date(lastDownload));
                    f.setMd5(fileCursor.getString(5)); //md5
                    f.setMime(fileCursor.getString(6)); //mime_type
                    f.setName(nullToEmpty(fileCursor.getString(7))); //name
                    f.setOwnerId(fileCursor.getLong(8)); //owner_id
                    f.setTypeId(fileCursor.getLong(9)); //type_id
                    String ct = fileCursor.getString(10);
                    ContextType contextType = ContextType.findByKey(ct);
                    f.setType(contextType);

                    String permissionValue = fileCursor.getString(11); //permission
                    // Permission is always built from a string, with an empty string standing in
                    // for a NULL column.
                    if (permissionValue == null) permissionValue = "";
                    f.setPermission(new Permission(permissionValue));
                    f.setSize(fileCursor.getInt(12)); //size
                    f.setSizeString(nullToEmpty(fileCursor.getString(13))); //size_string
                    String s = fileCursor.getString(14);
                    ResultStatus status = ResultStatus.findByKey(s);
                    f.setStatus(status);

                    f.setTimesDownloaded(fileCursor.getLong(15)); //times_downloaded
                    long uploadedTime = fileCursor.getLong(16); //uploaded_time
                    f.setUploadedTime((uploadedTime == -1) ? null : new Date(uploadedTime));

                    f.setFolder((fileCursor.getInt(17) == 1)); //is_folder
                    f.setParentId(fileCursor.getLong(18));
                    f.setDeleted((fileCursor.getInt(19) == 1));
                    long changeTime = fileCursor.isNull(20) ? -1 : fileCursor.getLong(20);
                    f.setChangeTime((changeTime != -1) ? new Date(changeTime) : null);
                    long childrenChangeTime = fileCursor.isNull(21) ? -1 : fileCursor.getLong(21);
                    f.setChildrenChangeTime((childrenChangeTime != -1) ? new Date(childrenChangeTime) : null);
                    fileList.add(f);
                } while (fileCursor.moveToNext());
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(FileDao.class.getSimpleName(), Log.getStackTraceString(e));
        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }

        return fileList;
    }

    /**
     * Builds the column list of the files table for a select query.
     *
     * @param tableAlias the table alias to use. Use null if no alias is needed.
     * @return the column list including the table alias
     */
    public static String buildColumns(@Nullable String tableAlias) {
        // For example, alias "f" gives "f.file_id, f.preview_base64, …, f.children_change_time".
        // Null gives the bare column names for single-table queries.
        String alias;
        if (tableAlias != null) {
            alias = tableAlias + ".";
        } else {
            alias = "";
        }
        return alias + "file_id, " +
                alias + "preview_base64, " +
                alias + "preview, " +
                alias + "ext, " +
                alias + "last_download, " +
                alias + "md5, " +
                alias + "mime, " +
                alias + "name, " +
                alias + "owner_id, " +
                alias + "type_id, " +
                alias + "type, " +
                alias + "permission, " +
                alias + "size, " +
                alias + "size_string, " +
                alias + "status, " +
                alias + "times_downloaded, " +
                alias + "uploaded_time, " +
                alias + "is_folder, " +
                alias + "parent_id, " +
                alias + "deleted, " +
                alias + "change_time, " +
                alias + "children_change_time";
    }

    /**
     * Builds the column list of the files table without a table alias.
     *
     * @return the column list
     */
    public static String getColumns() {
        return buildColumns(null);
    }

    /**
     * This function saves a single file to the database
     *
     * @param db   the database
     * @param file the file to be inserted / updated
     * @return the id of the inserted row, or -1 if an existing row was updated
     */
    public long saveFile(SQLiteDatabase db, File file) {
        // Upserts by file_id: it tries an update first and inserts only when no row matched. Both
        // an update and a failed insert return -1, so callers cannot tell the two apart.
        long id;
        ContentValues fileCV = toContentValues(file);

        // update information if it already exists. otherwise create a new row.
        if (db.update("tbl_files", fileCV, "file_id=? ", new String[]{Long.toString(file.getId())}) == 0)
            id = db.insert("tbl_files", null, fileCV);
        else
            id = -1;

        return id;
    }

    /**
     * This function saves a collection of files to the database
     *
     * @param db    the database
     * @param files the collection of files to be inserted / updated
     * @return how many file rows were newly inserted
     */
    public long saveFiles(SQLiteDatabase db, Collection<File> files) {
        // Counts only the rows saveFile inserted. Updated rows and failed inserts are not counted,
        // so the result is 0 for a collection that was already stored.
        long count = 0;
        for (File f : files) {
            long result = saveFile(db, f);
            if (result != -1)
                count++;
        }
        return count;
    }


    /**
     * Deletes every file (not folders) which was uploaded before the given date.
     *
     * @param date the upload time limit
     * @return the deleted files, or null if the database is not available
     */
    public ArrayList<File> deleteFilesUploadedBefore(Date date) {
        // Deletes only non-folder rows. A file with an unknown upload time is stored as -1, so it
        // is deleted for any date after the epoch. For example, -1 < 1700000000000 holds. Returns
        // null only when the database is unavailable. It returns an empty list when an exception
        // is caught.
        ArrayList<File> deletedFiles = new ArrayList<>();

        try {
            SQLiteDatabase db = openDatabase();
            if (!isDbAvailable(db)) return null;

            StashLog.debug(tag, "Exec deleteFilesBeforeUploadTime before %s", DateFormatter.formatDateTime(context, date));

            String query = "SELECT " + getColumns() + " FROM tbl_files WHERE uploaded_time < ? AND is_folder=?";
            StashLog.debug(tag, query);
            // The same arguments drive both the SELECT and the DELETE, so the returned list
            // describes exactly the rows the delete targets.
            String[] selectionArgs = new String[]{Long.toString(date.getTime()), "0"};

            // The select and the delete run in one transaction so that no write can land between
            // reading the rows and removing them.
            db.beginTransaction();
            try {
            //Select the files that are going to be deleted
            deletedFiles = queryFiles(db, query, selectionArgs);

            // Delete files!
            int deletedFilesCount = db.delete("tbl_files", "uploaded_time < ? AND is_folder=?", selectionArgs);
            StashLog.debug(tag, "Deleted files count: %d", deletedFilesCount);

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return deletedFiles;
    }

    /**
     * @param db       the opened transaction database
     * @param folderId the id to load the files for
     * @return the files loaded through the file data manager for the ids found
     */
    protected ArrayList<File> getChildFiles(SQLiteDatabase db, long folderId) {
        // Resolves a folder's children in two steps. The ids come from the send-file storage, and
        // the file objects come from FileDataManager. An empty folder yields an empty id list.
        SendFileStorage sendFileStorage = new SendFileStorage(context);
        ArrayList<File> folderFiles = sendFileStorage.loadSendFiles(db, folderId);

        ArrayList<Long> fileIds = new ArrayList<>();
        for (File sendFile : folderFiles) {
            fileIds.add(sendFile.getId());
        }
        return FileDataManager.INSTANCE.getFilesByArray(fileIds);
    }

    /**
     * This function deletes a file from the database
     *
     * @param db   the database
     * @param file the file to be deleted
     * @return the number of deleted rows
     */
    public long deleteFile(SQLiteDatabase db, File file) {
        // Returns 0 if no row had this id, or 1 if one did, since file_id identifies a single row.
        return db.delete("tbl_files", "file_id=? ", new String[]{Long.toString(file.getId())});
    }

    /**
     * This function deletes a collection of files from the database
     *
     * @param db    the database
     * @param files the collection of files to be deleted
     * @return how many files were processed
     */
    public long deleteFiles(SQLiteDatabase db, Collection<File> files) {
        // delete() returns a row count and never -1, so this equals the number of files passed in,
        // not the number of rows removed.
        long count = 0;
        for (File f : files) {
            long result = deleteFile(db, f);
            if (result != -1)
                count++;
        }
        return count;
    }
}
