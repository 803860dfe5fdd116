/*
 * Base class for the app's SQLCipher database helpers, opening the file dbStashCat_v2.db at schema
 * version 30. Every instance registers itself with DatabaseManager. Subclasses get their
 * connection through openDatabase, release it with closeDatabase, and both calls go to the
 * DatabaseManager singleton. onCreate builds each table through its schema class, while onUpgrade
 * runs each table's upgrade, clears cached download state, then calls onCreate and the migrations.
 * updateRow and findIdByValues are shared helpers for updates and key lookups.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import de.weldetia.stashcat.database.migration.DatabaseMigration;
import de.weldetia.stashcat.database.schema.ChatActivityTable;
import de.weldetia.stashcat.database.schema.ChatMembersTable;
import de.weldetia.stashcat.database.schema.ChatsTable;
import de.weldetia.stashcat.database.schema.CompaniesTable;
import de.weldetia.stashcat.database.schema.CompanySettingsTable;
import de.weldetia.stashcat.database.schema.FilesReferenceTable;
import de.weldetia.stashcat.database.schema.FilesTable;
import de.weldetia.stashcat.database.schema.GroupUsersTable;
import de.weldetia.stashcat.database.schema.MemberOfCompanyTable;
import de.weldetia.stashcat.database.schema.MessagesTable;
import de.weldetia.stashcat.database.schema.MessagesTagTable;
import de.weldetia.stashcat.database.schema.PendingSendFilesTable;
import de.weldetia.stashcat.database.schema.SeenTable;
import de.weldetia.stashcat.database.schema.StatusTable;
import de.weldetia.stashcat.database.schema.TagTable;
import de.weldetia.stashcat.database.schema.UnhandledMessageHashesTable;
import de.weldetia.stashcat.database.schema.UserGroupTable;
import de.weldetia.stashcat.database.schema.UsersTable;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Uses the runtime class, so log lines from a subclass such as FileStorage carry the subclass
     * name.
     */
    protected String tag      = getClass().getSimpleName();
    /**
     * Set by the constructor; subclasses pass it on when they build further helpers, as
     * FileStorage does for FileDao.
     */
    protected Context context = null;

    public DatabaseHelper(final Context context)
    {
        // When an existing database file has a stored version lower than 30, SQLiteOpenHelper
        // calls onUpgrade on open, so raising this number is what triggers the upgrade path below.
        super(context, "dbStashCat_v2.db", null, 30);
        this.context = context;
        // Runs for every helper and every subclass instance, after context is set, so constructing
        // any storage object hands that object to DatabaseManager.initialize.
        DatabaseManager.initialize(context, this);
    }

    static String nullToEmpty(final String string)
    {
        return string == null ? "" : string;
    }

    /**
     * The answer comes from the app file cache's isDatabaseReady flag, not from the given
     * database.
     */
    static boolean isDbAvailable(final SQLiteDatabase db)
    {
        return App.getFileCache().isDatabaseReady();
    }

    /**
     * Updates the rows whose id_name column equals id_value, bound as a parameter, and returns how
     * many changed. Returns -1 when the database is not ready or no row matched. Example: an id
     * that matches nothing makes update return 0, which becomes -1.
     */
    int updateRow(final SQLiteDatabase db,
                  final String table,
                  final String id_name,
                  final String id_value,
                  final ContentValues values)
    {
        /* Rückgabe der geänderten Einträge */
        int updated = -1;

        /* Sind Daten in der DB Verfügbar? */
        if (isDbAvailable(db)) {
            /* führe Änderung durch */
            updated = db.update(table, values, id_name + "=?", new String[] {id_value});
            // Folds zero changed rows into -1 so callers test a single failure value.
            updated = updated <= 0 ? -1 : updated;
        }

        /* gebe Ergebnis zurück */
        return updated;
    }

    /**
     * Findet den Primärschlüssel 'p_id' anhand von Wertreferenzen aus den übergebenen Schlüsseln.
     * Wichtig: Der Primärschlüssel soll <b>nicht</b> in der Liste auftauchen!
     *
     * @param db           die Datenbank
     * @param name         Name der Tabelle
     * @param project_keys Spalten, über die gesucht wird
     * @param values       Werte der Spalten
     *
     * @return Primärschlüssel 'p_id'
     */
    long findIdByValues(final SQLiteDatabase db, final String name,
                        final String[] project_keys,
                        final ContentValues values)
    {
        Cursor c = null;

        StringBuilder proj       = new StringBuilder();
        StringBuilder selection  = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList<>();
        // Builds the projection list and the WHERE clause side by side: String values are bound as
        // ? arguments, and any other value is written into the SQL as text. Example: keys name and
        // company_id with values "A" and 5 give SELECT DISTINCT p_id, name, company_id FROM t
        // WHERE name=? AND company_id=5, with the argument list [A].
        for (int i = 0; i < project_keys.length; i++) {
            if (i > 0) {
                proj.append(", ");
                selection.append(" AND ");
            }
            proj.append(project_keys[i]);
            if (values.get(project_keys[i]) instanceof String) {
                /* Text-Werte werden als Parameter gebunden */
                selection.append(project_keys[i]).append("=?");
                selectionArgs.add(values.getAsString(project_keys[i]));
            } else {
                // A key missing from values, or holding null, is written as the text null, and
                // column=null matches no row, so the result is then -1.
                selection.append(project_keys[i]).append("=")
                         .append(values.getAsString(project_keys[i]));
            }
        }
        final String query = "SELECT DISTINCT " + "p_id, " + proj + " FROM " + name + " WHERE " +
                             selection.toString();

        // Stays -1 when no row matches or the query throws; errors are only logged.
        long p_id = -1;
        try {
            c = db.rawQuery(query, selectionArgs.toArray(new String[0]));

            // Only the first row is read; the query has no ORDER BY, so with several matches the
            // p_id returned is not fixed.
            if (c.moveToFirst()) {
                p_id = c.getLong(0);
            }

        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return p_id;
    }

    /**
     * Callers pair this with closeDatabase in a finally block, as FileStorage does, so each open
     * is released even on failure.
     */
    SQLiteDatabase openDatabase()
    {
        return DatabaseManager.getInstance().openDatabase();
    }

    void closeDatabase()
    {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Creates each table through its schema class; onUpgrade calls this again after the per-table
     * upgrades.
     */
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        /* erstelle/Upgrade nötige Tabellen */
        new ChatActivityTable(db).createTable();
        new CompanySettingsTable(db).createTable();
        new CompaniesTable(db).createTable();
        new FilesTable(db).createTable();
        new GroupUsersTable(db).createTable();
        new MemberOfCompanyTable(db).createTable();
        new MessagesTable(db).createTable();
        new MessagesTagTable(db).createTable();
        new SeenTable(db).createTable();
        new StatusTable(db).createTable();
        new TagTable(db).createTable();
        new PendingSendFilesTable(db).createTable();
        new UserGroupTable(db).createTable();
        new UnhandledMessageHashesTable(db).createTable();
        new UsersTable(db).createTable();
        new FilesReferenceTable(db).createTable();
        new ChatsTable(db).createTable();
        new ChatMembersTable(db).createTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        StashLog.debug(tag, "oldversion: %d \nnewVersion: %d", oldVersion, newVersion);
        new ChatActivityTable(db).upgrade(oldVersion, newVersion);
        new CompanySettingsTable(db).upgrade(oldVersion, newVersion);
        new CompaniesTable(db).upgrade(oldVersion, newVersion);
        new FilesTable(db).upgrade(oldVersion, newVersion);
        new GroupUsersTable(db).upgrade(oldVersion, newVersion);
        new MemberOfCompanyTable(db).upgrade(oldVersion, newVersion);
        new MessagesTable(db).upgrade(oldVersion, newVersion);
        new MessagesTagTable(db).upgrade(oldVersion, newVersion);
        new SeenTable(db).upgrade(oldVersion, newVersion);
        new StatusTable(db).upgrade(oldVersion, newVersion);
        new TagTable(db).upgrade(oldVersion, newVersion);
        new PendingSendFilesTable(db).upgrade(oldVersion, newVersion);
        new UserGroupTable(db).upgrade(oldVersion, newVersion);
        new UsersTable(db).upgrade(oldVersion, newVersion);

        new UnhandledMessageHashesTable(db).upgrade(oldVersion, newVersion);
        new FilesReferenceTable(db).upgrade(oldVersion, newVersion);
        new ChatsTable(db).upgrade(oldVersion, newVersion);
        new ChatMembersTable(db).upgrade(oldVersion, newVersion);
        // After the schema upgrades, the file cache's data-loaded flag is cleared, and the
        // downloads and downloads_crypted folders under the app files directory are deleted on
        // every upgrade.
        App.getFileCache().setDataLoaded(false);
        final Context   c = App.getAppContext();
        final File root = c.getFilesDir();
        FileCacheUtils.deleteFile(new File(root, "downloads"));
        FileCacheUtils.deleteFile(new File(root, "downloads_crypted"));

        // onCreate runs after the upgrades, then the migrations run on the same database.
        onCreate(db);
        /* führe die Migrationen durch */
        new DatabaseMigration(db, () -> {});
    }
}
