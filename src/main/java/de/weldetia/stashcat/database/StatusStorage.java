package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.b.Company;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * StatusStorage is a helping class to store {@link Company}-objects inside the database
 */
public class StatusStorage extends DatabaseHelper {

    public StatusStorage(Context context) {
        super(context);
    }

    /**
     * Replaces all stored <code>Company</code>-objects with the given ones.
     *
     * @param statusArray - Array of <code>Company</code>-objects that should be saved
     * @return number of saved elements
     */
    public long saveStatuses(ArrayList<Company> statusArray) {
        // Stays 0 when the database is unavailable or an exception is thrown before any save.
        long savedTotal = 0;
        SQLiteDatabase db;
        try {
            db = openDatabase();
            if (!isDbAvailable(db)) return savedTotal;

            // Clearing the table and saving the new list run in one transaction, committed by
            // setTransactionSuccessful. An empty list leaves the table empty.
            db.beginTransaction();
            try {

            db.delete("tbl_status",
                    null, null);

            for (Company status : statusArray) {
                savedTotal = saveStatus(db, status) != -1 ? savedTotal + 1 : savedTotal;
            }


            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception ex) {
            StashLog.error(tag, Log.getStackTraceString(ex));
        } finally {
            closeDatabase();
        }
        return savedTotal;
    }

    /**
     * Saves the given <code>Company</code> into the database.
     *
     * @param db      - the SQLiteDatabase to use
     * @param company - Company that should be saved
     * @return row ID of the inserted status, number of updated rows, or -1 if something went wrong
     */
    public long saveStatus(SQLiteDatabase db, Company company) {
        String colId = "status_id";

        ContentValues cVal;
        long result;

        cVal = new ContentValues();
        cVal.put("status_id", company.getId());
        cVal.put("company_id", company.getCompanyId());
        // getCreated() must not be null here.
        cVal.put("created", company.getCreated().getTime());
        cVal.put("notificated", company.isNotifications() ? 1 : 0);
        cVal.put("name", company.getName());

        // When updateRow reports -1, the row is inserted. Otherwise a second update runs, matched
        // on both ID and name. Its row count becomes the result, which is 0 if the stored name
        // differs.
        if (updateRow(db, "tbl_status", colId, Long.toString(company.getId()), cVal) == -1) {
            result = db.insert("tbl_status", null, cVal);
        } else {
            result = db.update("tbl_status", cVal,
                    colId + "=? AND " + "name" + "=? ",
                    new String[]{Long.toString(company.getId()), company.getName()});
        }
        return result;
    }

    /**
     * Loads all <code>Company</code>s and returns them.
     *
     * @return A {@link ArrayList<Company>} containing the <code>Company</code>s from the database.
     */
    public ArrayList<Company> loadStatuses() {
        SQLiteDatabase db;
        ArrayList<Company> statuses = new ArrayList<>();
        String columns = "status_id" + ", " +
                "company_id" + ", " +
                "created" + ", " +
                "notificated" + ", " +
                "name";

        String query = "SELECT " + columns + " FROM " + "tbl_status";
        Cursor c = null;

        try {
            db = openDatabase();
            c = db.rawQuery(query, null);
            // An empty table yields an empty list.
            if (c.moveToFirst()) {
                do {
                    Company status = new Company();
                    status.setId(c.getLong(0));
                    status.setCompanyId(c.getLong(1));
                    // -1 in the created column means no creation time and maps to null.
                    status.setCreated(c.getInt(2) == -1 ? null : new Date(c.getLong(2)));
                    // notificated holds 1 for true and 0 for false.
                    status.setNotifications(c.getInt(3) == 1);
                    status.setName(c.getString(4));

                    statuses.add(status);
                } while (c.moveToNext());
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
            closeDatabase();
        }
        return statuses;
    }
}
