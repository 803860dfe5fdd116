/*
 * Describes tbl_member_of_company, rows keyed by an autoincrement p_id that carry a company_id
 * with its name, counts and flags. Upgrades from 21 to 27 add change_time, and the CREATE
 * statement already includes that column, so new and upgraded tables match.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MemberOfCompanyTable extends TableSchema {

    public MemberOfCompanyTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_member_of_company";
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
                // SQLite rejects adding a column that already exists, so this step must stay
                // limited to the versions listed above.
                addColumn("change_time", " INTEGER ", "-1");
                break;
        }
    }

    @Override
    String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                " company_id INTEGER , " +
                "user_count INTEGER , " +
                "is_member TEXT , " +
                "is_admin TEXT , " +
                "logo_url TEXT , " +
                "visible TEXT , " +
                "name TEXT , " +
                "change_time INTEGER  DEFAULT -1 " +
                " ) ";
    }

    @Override
    String columnList() {
        return null;
    }
}
