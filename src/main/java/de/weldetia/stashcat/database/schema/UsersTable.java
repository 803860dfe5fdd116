/*
 * Describes tbl_users, rows under an autoincrement p_id for a user_id within a company, with
 * first_name, last_name and preview all NOT NULL. Tables from versions 21 to 27 receive
 * change_time and children_change_time, each defaulting to -1; 28 and above match no case.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class UsersTable extends TableSchema
{

    public UsersTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_users";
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
                break;
        }
    }

    @Override
    String createTableSql()
    {
        // Inserts that omit user_id, first_name, last_name or preview fail, because these columns
        // are NOT NULL with no default; deleted defaults to -1.
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "company_id INTEGER , " +
                "user_id INTEGER  NOT NULL , " +
                "manager TEXT , " +
                "first_name TEXT  NOT NULL , " +
                "last_name TEXT  NOT NULL , " +
                "preview TEXT  NOT NULL , " +
                "joined INTEGER , " +
                "visible TEXT , " +
                "online_state INTEGER , " +
                "active TEXT , " +
                "socked_id TEXT , " +
                "deleted INTEGER  DEFAULT -1, " +
                "status TEXT , " +
                "change_time INTEGER  DEFAULT -1 )";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
