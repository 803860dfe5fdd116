/*
 * Base for the table classes: each subclass supplies a table name, a CREATE statement,
 * version-specific migration steps and a column list, and this class turns them into SQL run on
 * the shared SQLiteDatabase. upgrade is the entry point. It either drops the table or applies
 * addColumnsForVersion, then always runs createTable, which recreates a dropped table and, through
 * IF NOT EXISTS, leaves an existing one alone.
 */
package de.weldetia.stashcat.database.schema;

import de.weldetia.stashcat.database.DatabaseStub;
import net.sqlcipher.database.SQLiteDatabase;

public abstract class TableSchema extends DatabaseStub {

    protected SQLiteDatabase db;

    public TableSchema(SQLiteDatabase database) {
        this.db = database;
    }

    abstract String tableName();

    abstract void addColumnsForVersion(int oldVersion, int newVersion);

    void addColumn(String name, String type) {
        addColumn(name, type, "");
    }
    /**
     * A null or empty pref_default leaves out the DEFAULT clause. For example, ("unread", "
     * INTEGER ", "0") yields ALTER TABLE tbl_x ADD unread  INTEGER  DEFAULT 0, and existing rows
     * take that default.
     */
    void addColumn(String name, String type, String pref_default) {
        final String default_value = (pref_default == null || pref_default.isEmpty()) ? "" :
                "DEFAULT " + pref_default;
        db.execSQL("ALTER TABLE " + tableName() + " ADD " + name + " " + type + " " + default_value);
    }

    abstract String createTableSql();

    public void upgrade(int oldVersion, int newVersion) {
        // Below version 21 no migration is attempted: the table is dropped with its rows, and the
        // createTable call below builds it from scratch.
        if (oldVersion < 21) {
            dropTable();
        } else {
            addColumnsForVersion(oldVersion, newVersion);
        }
        createTable();
    }

    abstract String columnList();

    void dropTable() {
        db.execSQL("DROP TABLE IF EXISTS " + tableName());
    }

    public void createTable() {
        db.execSQL(createTableSql());
    }

    // Recreates the table, carrying the columns of columnList() over through a temporary backup table.
    void rebuildTable() {

        final String query = "    BEGIN TRANSACTION;\n" +
                "    CREATE TEMPORARY TABLE " + tableName() + "_backup(" + columnList() + ");\n" +
                "    INSERT INTO " + tableName() + "_backup SELECT " + columnList() + " FROM " + tableName() + ";\n" +
                "    DROP TABLE " + tableName() + ";\n" +
                "" + createTableSql() + "\n" +
                "    INSERT INTO " + tableName() + " SELECT " + columnList() + " FROM " + tableName() + "_backup;\n" +
                "    DROP TABLE " + tableName() + "_backup;\n" +
                "    COMMIT;";

        db.execSQL(query);

    }

}
