/*
 * Describes tbl_chats, whose rows are keyed by the pair chat_id and chat_type, for the TableSchema
 * upgrade path. Existing tables from versions 21 to 27 gain change_time and children_change_time.
 * Later versions need nothing, since the CREATE statement already holds both columns.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatsTable extends TableSchema
{
    public ChatsTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_chats";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

        switch (oldVersion)
        {
            // All of 21 to 27 share one step, so version 24 and version 27 each receive the two
            // columns once; 28 or above falls past every case.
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

        // An insert that repeats an existing (chat_id, chat_type) pair is dropped without error,
        // and the stored row is left unchanged.
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( chat_id INTEGER  NOT NULL , " +
                "chat_type INTEGER  NOT NULL , " +
                "unread_messages INTEGER  DEFAULT 0, " +
                "created INTEGER , " +
                "company_id INTEGER , " +
                "request_required INTEGER , " +
                "encrypted INTEGER , " +
                "last_action INTEGER , " +
                "last_activity INTEGER , " +
                "name TEXT , " +
                "visible INTEGER , " +
                "service_timestamp INTEGER , " +
                "notificated INTEGER  DEFAULT 1, " +
                "muted INTEGER , " +
                "protected INTEGER , " +
                "key TEXT , " +
                "change_time INTEGER  DEFAULT -1, " +
                "children_change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY ( chat_id, chat_type) ON CONFLICT IGNORE" +
                ")";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
