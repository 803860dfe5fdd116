/*
 * Describes tbl_company_settings, one row per company_id holding that company's settings columns.
 * Its only migration adds change_time, defaulting to -1, to tables last written at versions 21 to
 * 27. From 28 on the switch matches nothing, and upgrade's CREATE IF NOT EXISTS leaves the table
 * as it is.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class CompanySettingsTable extends TableSchema
{

    public CompanySettingsTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_company_settings";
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
                // After the ALTER, existing rows read -1 in change_time, the same value a new row
                // gets from the DEFAULT in createTableSql.
                addColumn("change_time", " INTEGER ", "-1");
                break;
        }
    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( " +
                "company_id INTEGER  PRIMARY KEY , " +
                "client_count INTEGER , " +
                "encryption INTEGER , " +
                "file_export INTEGER , " +
                "file_import INTEGER , " +
                "share_links INTEGER , " +
                "change_password INTEGER , " +
                "change_email INTEGER , " +
                "allow_open_channels INTEGER , " +
                "device_encryption TEXT , " +
                "device_gps TEXT , " +
                "device_pin TEXT , " +
                "lock_screen_content TEXT , " +
                "min_pin_delay INTEGER , " +
                "change_time INTEGER  DEFAULT -1 ) ";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
