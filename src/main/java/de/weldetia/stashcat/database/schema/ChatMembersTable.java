/*
 * Describes tbl_chat_members, which links member ids to a chat keyed by chat_id plus chat_type. It
 * has no migration steps, so an upgrade from version 21 on only creates the table if it is absent.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatMembersTable extends TableSchema {

    public ChatMembersTable(SQLiteDatabase database) {
        super(database);
    }

    @Override
    String tableName() {
        return "tbl_chat_members";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion) {

    }

    @Override
    String createTableSql() {
        // Inserting a triple that is already stored is silently skipped under ON CONFLICT IGNORE.
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( chat_id INTEGER  NOT NULL , " +
                "chat_type INTEGER  NOT NULL, " +
                "member_id INTEGER  NOT NULL, " +
                "visible TEXT , " +
                "UNIQUE(chat_id, chat_type, member_id) ON CONFLICT IGNORE " +
                "FOREIGN KEY(chat_id, chat_type) REFERENCES tbl_chats(chat_id, chat_type) ON DELETE CASCADE " +
                " ) ";
    }

    @Override
    String columnList() {
        return null;
    }
}
