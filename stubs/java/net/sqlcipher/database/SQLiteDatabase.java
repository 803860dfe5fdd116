package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteQuery;

/**
 * Stand-in for SQLCipher's SQLiteDatabase. The real one needs SQLCipher's Android native library,
 * which cannot be loaded here; this one hands every call on to android.database.sqlite (the
 * platform's SQLite). The database file is NOT encrypted.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase platformDatabase() {
        return db;
    }

    /**
     * SQLCipher loads its native libraries here; the platform's SQLite needs no loading.
     */
    public static void loadLibs(Context context) {
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Binds each argument with its own type (integer, real, blob, text or null), as SQLCipher
     * does, instead of as text.
     */
    public Cursor rawQuery(String sql, Object[] args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            bindTyped(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    private static void bindTyped(SQLiteQuery query, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = i + 1;
            if (arg == null) {
                query.bindNull(index);
            } else if (arg instanceof byte[]) {
                query.bindBlob(index, (byte[]) arg);
            } else if (arg instanceof Float || arg instanceof Double) {
                query.bindDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                query.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                query.bindLong(index, (Boolean) arg ? 1 : 0);
            } else {
                query.bindString(index, arg.toString());
            }
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
