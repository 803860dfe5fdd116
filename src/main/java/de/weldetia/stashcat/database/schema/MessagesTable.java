/*
 * Describes tbl_messages, keyed by message_id, and migrates it through a chain of fall-through
 * steps that end in a full rebuild. Versions 21 to 28 first add their missing columns with ALTER
 * TABLE. Every start from 21 to 29 then reaches rebuildTable, which moves the rows into a fresh
 * table built from createTableSql, so its NOT NULL and PRIMARY KEY ON CONFLICT IGNORE constraints
 * apply to the result.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class MessagesTable extends TableSchema {

    public MessagesTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_messages";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion) {

        // cases fall through so that every later migration step runs as well
        switch (oldVersion) {
            // Trace for oldVersion 25: unread, change_time and microtime are added, then the table
            // is rebuilt. oldVersion 29 goes straight to the rebuild, and 30 or above matches
            // nothing.
            case 21:
                addColumn("content_type", " TEXT ");

            case 22:

            case 23:
            case 24:
            case 25:
                addColumn("unread", " INTEGER ", "0");
            case 26:
            case 27:
                addColumn("change_time", " INTEGER ", "-1");
            case 28:
                // Copied rows keep this -1 through the rebuild. The rebuilt column has no default,
                // so later inserts that omit microtime store NULL.
                addColumn("microtime", " REAL ", "-1");
            case 29:
                // The key is declared ON CONFLICT IGNORE, so during the refill a row whose
                // message_id has already been copied is skipped instead of aborting the insert.
                rebuildTable();
                break;
        }
    }

    @Override
    String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( message_id INTEGER  NOT NULL, " +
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
                "microtime REAL , " +
                "timestamp INTEGER , " +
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
                "change_time INTEGER  DEFAULT -1, " +
                "PRIMARY KEY(message_id) ON CONFLICT IGNORE " +
                ") ";
    }

    @Override
    String columnList() {
        // rebuildTable uses this string for the backup definition and both SELECTs. The final
        // INSERT names no target columns, so values land by position: the order and number of
        // columns must match createTableSql.
        return "message_id," +
                "kind," +
                "chan_id," +
                "conversation_id," +
                "sender_id," +
                "text," +
                "longitude," +
                "latitude," +
                "visible," +
                "send_state," +
                "send_timestamp," +
                "microtime," +
                "timestamp," +
                " notificated," +
                "hash," +
                "seen_id," +
                "liked," +
                "liked_id," +
                "tag_id," +
                "tagged," +
                "encrypted," +
                "was_encrypted," +
                "key," +
                "iv," +
                "content_type," +
                "unread," +
                "change_time";
    }
}
