/*
 * Defines the tbl_chat_activity table for the shared TableSchema upgrade path. createTableSql
 * gives the full current layout for fresh tables, and addColumnsForVersion patches tables that
 * already exist at an older version. Every column the migration adds also appears in the CREATE
 * statement, so both routes end with the same columns.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatActivityTable extends TableSchema {

    public ChatActivityTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_chat_activity";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion) {

        // cases fall through so that every later migration step runs as well
        switch (oldVersion) {
            // Starting at 21 runs all four additions: content_type, unread, change_time and
            // microtime. Starting at 26 runs only change_time and microtime, and 29 or higher
            // matches no case and adds nothing.
            case 21:
                addColumn("content_type", " TEXT ");

            case 22:

            case 23:
            case 24:
            case 25:
                // Existing rows receive the DEFAULT 0 from the ALTER statement, the same value
                // createTableSql gives new rows; change_time below works the same way with -1.
                addColumn("unread", " INTEGER ", "0");
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
            case 28:
                addColumn("microtime", " REAL ", "0");
                break;
        }
    }

    @Override
    String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( p_id INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "message_id INTEGER , " +
                "kind TEXT , " +
                "chan_id INTEGER , " +
                "conversation_id INTEGER , " +
                "sender_id INTEGER , " +
                "text TEXT , " +
                "longitude REAL , " +
                "latitude REAL , " +
                "visible TEXT , " +
                "send_state INTEGER  DEFAULT 0, " +
                "send_timestamp INTEGER , " +
                "timestamp INTEGER , " +
                "microtime REAL , " +
                "notificated INTEGER  DEFAULT 1, " +
                "hash TEXT , " +
                "seen_id INTEGER , " +
                "liked INTEGER , " +
                "liked_id INTEGER , " +
                "tag_id INTEGER , " +
                "tagged INTEGER , " +
                "encrypted INTEGER  DEFAULT 0, " +
                " was_encrypted INTEGER  DEFAULT 0, " +
                "key TEXT , " +
                "iv TEXT , " +
                "content_type TEXT , " +
                "unread INTEGER  DEFAULT 0, " +
                "change_time INTEGER  DEFAULT -1 " +
                ") ";
    }

    /**
     * Stays null because this table's migration never calls rebuildTable, the only shown reader of
     * the list.
     */
    @Override
    String columnList() {
        return null;
    }
}
