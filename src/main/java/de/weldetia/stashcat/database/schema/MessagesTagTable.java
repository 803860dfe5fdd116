/*
 * Describes tbl_messages_tag, one tag entry per (message_id, user_id) pair, with foreign keys to
 * tbl_messages and tbl_tag. Its migration falls through: versions 21 to 27 add the two change-time
 * columns, and every start from 21 to 29 ends in rebuildTable, which recreates the table from
 * createTableSql through a temporary backup.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MessagesTagTable extends TableSchema
{

    public MessagesTagTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_messages_tag";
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
            // Versions 21 to 25 have no step of their own and run the same path as 26 and 27.
            case 25:

            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
                addColumn("children_change_time", " INTEGER ", "-1");

            case 28:
            case 29:
                rebuildTable();
                break;
        }
    }

    @Override
    public String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( message_id INTEGER , " +
                "timestamp INTEGER , " +
                "user_id INTEGER , " +
                "tag_id INTEGER , " +
                "change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY(message_id, user_id) ON CONFLICT IGNORE " +
                "FOREIGN KEY(message_id) REFERENCES tbl_messages(message_id) ON DELETE CASCADE " +
                "FOREIGN KEY(tag_id) REFERENCES tbl_tag(tag_id) ON DELETE CASCADE " +
                ")";
    }

    @Override
    String columnList()
    {
        return "message_id," +
                "timestamp," +
                "user_id," +
                "tag_id";
    }
}
