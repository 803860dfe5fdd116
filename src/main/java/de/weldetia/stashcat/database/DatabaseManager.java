package de.weldetia.stashcat.database;

import android.content.Context;

import de.weldetia.stashcat.globals.App;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Shares one open SQLCipher database between all stores. The first helper handed to initialize
 * opens the file, with the key store password of the settings; opens and closes are counted, and
 * the file is closed when the last user is done.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private int openCounter = 0;
    private SQLiteDatabase database;

    /**
     * Loads the SQLCipher libraries once, on the first call.
     */
    public static synchronized void initialize(Context context, SQLiteOpenHelper openHelper) {
        if (instance == null) {
            SQLiteDatabase.loadLibs(context);
            instance = new DatabaseManager();
            helper = openHelper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initialize(..) first.");
        }
        return instance;
    }

    /**
     * Opens (creating or upgrading) the database on first use; the stores may use it once this
     * returns.
     */
    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase(App.getFileCache().getKeystorePassword());
            App.getFileCache().setDataLoaded(true);
        }
        return database;
    }

    public synchronized void closeDatabase() {
        openCounter--;
        if (openCounter <= 0) {
            openCounter = 0;
            if (database != null) {
                database.close();
            }
        }
    }
}
