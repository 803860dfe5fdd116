/*
 * Describes tbl_seen, one row per (message_id, user_id) pair with the viewer's name and a
 * timestamp, tied to tbl_messages by a cascading foreign key. Versions 21 to 27 first add the two
 * change-time columns. Every start from 21 to 29 then falls into rebuildTable, which recreates the
 * table from createTableSql through a temporary backup.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class SeenTable extends TableSchema
{

    public SeenTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_seen";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

        switch (oldVersion)
        {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");
            case 28:
            case 29:
                // Trace for oldVersion 28: no columns are added and only the rebuild runs; 30 or
                // above does nothing here.
                rebuildTable();
                break;
        }
    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( message_id INTEGER , " +
                "user_id INTEGER , " +
                "first_name TEXT , " +
                "last_name TEXT , " +
                "timestamp INTEGER , " +
                "change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY(message_id, user_id) ON CONFLICT IGNORE " +
                "FOREIGN KEY(message_id) REFERENCES tbl_messages(message_id) ON DELETE CASCADE " +
                ")";
    }

    @Override
    String columnList()
    {
        return "message_id," +
                "user_id," +
                "first_name," +
                "last_name," +
                "timestamp";
    }
}
