/*
 * Describes tbl_doto_send_files, rows under an autoincrement p_id that pair a file_id with a
 * send_timestamp. Tables from versions 21 to 27 gain change_time and children_change_time; 28 and
 * above need no step.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class PendingSendFilesTable extends TableSchema
{

    public PendingSendFilesTable(SQLiteDatabase database)
    {
        super(database);
    }


    @Override
    String tableName()
    {
        return "tbl_doto_send_files";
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
                // Existing rows get -1 in both new columns from the DEFAULT clause.
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");
                break;
        }

    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                " send_timestamp INTEGER , " +
                "file_id INTEGER , " +
                "change_time INTEGER  DEFAULT -1 )";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
