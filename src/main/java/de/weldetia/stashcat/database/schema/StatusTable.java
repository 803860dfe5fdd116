/*
 * Describes tbl_status, rows under an autoincrement p_id that carry a status_id with its company,
 * creation time and name. Tables from versions 21 to 27 gain change_time and children_change_time,
 * both defaulting to -1.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class StatusTable extends TableSchema {

    public StatusTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_status";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");
                break;
        }
    }

    @Override
    public String createTableSql() {
        // IF NOT EXISTS lets upgrade call this after the ALTER steps without error on an existing
        // table.
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                " status_id INTEGER , " +
                "company_id INTEGER , " +
                "created INTEGER , " +
                "notificated INTEGER , " +
                "name TEXT , " +
                "change_time INTEGER  DEFAULT -1 )";
    }

    @Override
    String columnList() {
        return null;
    }
}
