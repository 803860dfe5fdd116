/*
 * Describes tbl_group_users, which pairs a group_id with a user_id under a generated p_id. There
 * are no migration steps, and a repeated (group_id, user_id) pair is ignored on insert rather than
 * stored twice.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupUsersTable extends TableSchema
{

    public GroupUsersTable(SQLiteDatabase database)
    {
        super(database);
    }


    @Override
    String tableName()
    {
        return "tbl_group_users";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

    }


    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                " group_id INTEGER , " +
                "user_id INTEGER , " +
                "UNIQUE(group_id, user_id) ON CONFLICT IGNORE" +
                ")";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
