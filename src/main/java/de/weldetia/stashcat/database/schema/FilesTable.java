/*
 * Describes tbl_files, one row per file_id, and migrates it in two ways. Tables older than version
 * 25 are dropped rather than altered, and TableSchema.upgrade then recreates them empty from
 * createTableSql. Tables at 25 to 27 keep their rows and gain the two change-time columns.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class FilesTable extends TableSchema
{

    public FilesTable(SQLiteDatabase database)
    {
        super(database);
    }


    @Override
    String tableName()
    {
        return "tbl_files";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

        // Example with oldVersion 23: the table is dropped, no case below matches 23, and the
        // createTable call that follows in upgrade builds the full current layout. Rows stored
        // before the drop are lost.
        if (oldVersion < 25)
        {
            dropTable();
        }
        switch (oldVersion)
        {
            // Versions 21 to 24 have no case here because the drop above already covers them.
            case 25:
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");
                break;
        }
    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( file_id INTEGER , " +
                "preview_base64 TEXT , " +
                "preview TEXT , " +
                "ext TEXT , " +
                "last_download INTEGER , " +
                "md5 TEXT , " +
                "mime TEXT , " +
                "name TEXT , " +
                "owner_id INTEGER  DEFAULT -1, " +
                "type_id INTEGER  DEFAULT -1, " +
                "type TEXT , " +
                "permission TEXT , " +
                "size INTEGER , " +
                "size_string TEXT , " +
                "status TEXT , " +
                "times_downloaded INTEGER , " +
                "uploaded_time INTEGER , " +
                "is_folder INTEGER  DEFAULT 0 ," +
                "parent_id INTEGER  DEFAULT 0 ," +
                "deleted INTEGER  DEFAULT 0 ," +
                "change_time INTEGER  DEFAULT -1, " +
                "children_change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY (file_id) ON CONFLICT IGNORE" +
                ") ";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
