/*
 * Describes tbl_tag, keyed by tag_id with a name. It migrates by falling through from the column
 * additions for versions 21 to 27 into a rebuild for every start from 21 to 29.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class TagTable extends TableSchema {

    public TagTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_tag";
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
            case 28:
            case 29:
                // Trace for oldVersion 25: change_time and children_change_time are added, then
                // the rebuild runs. Versions 28 or 29 go straight to the rebuild.
                rebuildTable();
                break;
        }
    }

    @Override
    public String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( tag_id INTEGER , " +
                "name TEXT , " +
                "change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY(tag_id) ON CONFLICT IGNORE )";
    }

    @Override
    String columnList() {
        return "tag_id," +
                "name";
    }
}
