/*
 * Describes tbl_unhandled_message_hashes, which maps a hash text to its chat by chat_id and
 * chat_type. It has no migration steps, and a second row with an already stored hash is ignored on
 * insert.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class UnhandledMessageHashesTable extends TableSchema
{

    public UnhandledMessageHashesTable(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    String tableName()
    {
        return "tbl_unhandled_message_hashes";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

    }

    @Override
    String createTableSql()
    {
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( hash TEXT , " +
                "chat_id INTEGER  NOT NULL , " +
                "chat_type INTEGER  NOT NULL , " +
                "PRIMARY KEY ( hash) ON CONFLICT IGNORE" +
                ") ";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
