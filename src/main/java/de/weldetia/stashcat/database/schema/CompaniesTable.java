/*
 * Describes tbl_companies, keyed by company_id, and brings older copies of it up to the current
 * column set. The migration falls through: versions 21 to 25 add custom_map_json and unread, then
 * continue into the change_time step where 26 and 27 start.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class CompaniesTable extends TableSchema
{
    public CompaniesTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_companies";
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
                // No default is given, so existing rows hold NULL in custom_map_json.
                addColumn("custom_map_json", " TEXT ");
                addColumn("unread", " INTEGER ", "0");
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");
                break;
        }
    }

    /**
     * Public, unlike most overrides here. The statement carries IF NOT EXISTS, so running it on an
     * existing table changes nothing.
     */
    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( company_id INTEGER  PRIMARY KEY , " +
                "members_count INTEGER , " +
                "online_payment INTEGER , " +
                "is_freemium INTEGER , " +
                "is_member INTEGER , " +
                "is_admin INTEGER , " +
                "quota INTEGER , " +
                "logo TEXT , " +
                "logo_url TEXT , " +
                "name TEXT , " +
                "manager_id INTEGER , " +
                "custom_map_json TEXT , " +
                "unread INTEGER  DEFAULT 0, " +
                "change_time INTEGER  DEFAULT -1 " +
                ") ";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
