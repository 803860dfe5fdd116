/*
 * Saves, reads and removes cloud file records in tbl_files. The overloads without a database
 * parameter open one through DatabaseManager and return -1 when it is not ready. They run their
 * work in one transaction, log any exception and close the database in finally. The overloads that
 * take a database delegate to FileDao, so they can join a caller's transaction. getFiles reads the
 * files of one recipient below one parent.
 */
package de.weldetia.stashcat.database;

import android.content.Context;
import android.util.Log;

import de.weldetia.stashcat.model.enums.ItemCategory;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;

public class FileStorage extends DatabaseHelper
{
    private int chatTypeId = ItemCategory.CHAT.getTypeId();

    public FileStorage(Context context)
    {
        super(context);
    }

    public long saveFile(File file)
    {
        long status = -1;
        try {
            final SQLiteDatabase db = openDatabase();

            // The early return sits inside the try, so the finally still calls closeDatabase.
            if (!isDbAvailable(db)) { return status; }

            // The transaction commits only if setTransactionSuccessful is reached; if saveFile
            // throws, endTransaction rolls it back and the outer catch logs it, leaving -1.
            db.beginTransaction();
            try {
            status = saveFile(db, file);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return status;
    }

    public long saveFiles(final Collection<File> newFiles1,
                          final Collection<File> newFiles2,
                          final Collection<File> replaceFiles)
    {
        long status = -1;
        try {
            final SQLiteDatabase db = openDatabase();

            if (!isDbAvailable(db)) { return status; }

            db.beginTransaction();
            try {
            // All three steps share one transaction, so a failure in any of them rolls back all;
            // status is overwritten each time, so only the replaceFiles result is returned.
            status = saveFiles(db, newFiles1);
            status = saveFiles(db, newFiles2);
            status = replaceFiles(db, replaceFiles);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return status;
    }

    public long saveFile(final SQLiteDatabase db, final File file)
    {
        return new FileDao(context).saveFile(db, file);
    }

    public long saveFiles(final SQLiteDatabase db, final Collection<File> files)
    {
        return new FileDao(context).saveFiles(db, files);
    }

    public ArrayList<File> getFiles(final RecipientType recipientType,
                                    final long recipientId,
                                    final long lastFileId)
    {
        final String query = "SELECT " + FileDao.buildColumns(null) +
                             " FROM tbl_files WHERE type_id=? AND type=? AND parent_id=?";

        /* Log */
        StashLog.debug(tag, query);

        // The order matches the placeholders: type_id gets recipientId, type gets the context type
        // text for recipientType, and parent_id gets lastFileId.
        final String[] selectionArgs = new String[] {
                Long.toString(recipientId),
                ContextType.findByMessageType(recipientType).getText(),
                Long.toString(lastFileId)
        };

        // Stays empty if the query fails; unlike the write methods, getFiles does not check
        // isDbAvailable.
        ArrayList<File> files = new ArrayList<>();

        try {
            SQLiteDatabase db = openDatabase();
            db.beginTransaction();
            try {
            files = FileDao.queryFiles(db, query, selectionArgs);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            /* Lese-Fehler-Logging */
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }

        return files;
    }

    /**
     * Same flow as saveFile(File), writing through saveFile(db, file).
     */
    public long replaceFile(File file)
    {
        long status = -1;
        try {
            final SQLiteDatabase db = openDatabase();

            if (!isDbAvailable(db)) { return status; }

            db.beginTransaction();
            try {
            status = saveFile(db, file);
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return status;
    }

    /**
     * Both replace overloads delete the given files through FileDao and return its result.
     */
    public long replaceFiles(final SQLiteDatabase db, final Collection<File> files)
    {
        return new FileDao(context).deleteFiles(db, files);
    }

    public long replaceFile(final SQLiteDatabase db, final File file)
    {
        return new FileDao(context).deleteFile(db, file);
    }
}
