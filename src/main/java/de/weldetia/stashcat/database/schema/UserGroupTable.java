/*
 * Describes tbl_user_group, rows under an autoincrement p_id that hold a group_id with its
 * company, description, name and member count. Upgrades from versions 21 to 27 add three columns
 * in one step; later versions have nothing to add.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class UserGroupTable extends TableSchema
{

    public UserGroupTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_user_group";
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
                // Rows present at upgrade time read -1 here until they are written, while
                // createTableSql gives new rows a default of 0.
                addColumn("members_count", " INTEGER ", "-1");
                break;
        }
    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                " group_id INTEGER , " +
                "company_id INTEGER , " +
                "group_description TEXT , " +
                "group_name TEXT , " +
                "members_count INTEGER  DEFAULT 0, " +
                "change_time INTEGER  DEFAULT -1, " +
                "children_change_time INTEGER  DEFAULT -1 )";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
