/*
 * Describes tbl_files_reference, a link table of (object_id, object_type, file_id) triples that
 * has no migration steps of its own.
 */
package de.weldetia.stashcat.database.schema;

import net.sqlcipher.database.SQLiteDatabase;

public class FilesReferenceTable extends TableSchema
{

    public FilesReferenceTable(SQLiteDatabase database)
    {
        super(database);
    }


    @Override
    String tableName()
    {
        return "tbl_files_reference";
    }

    @Override
    void addColumnsForVersion(int oldVersion, int newVersion)
    {

    }


    @Override
    String createTableSql()
    {
        // A repeated triple is ignored on insert. Where SQLite enforces foreign keys, deleting a
        // tbl_files row cascades to the links whose object_id equals its file_id.
        return "CREATE TABLE IF NOT EXISTS " + tableName() + " ( " +

                "object_id INTEGER , " +
                "object_type INTEGER , " +
                "file_id INTEGER , " +
                "PRIMARY KEY(object_id, object_type, file_id) ON CONFLICT IGNORE " +
                "FOREIGN KEY(object_id) REFERENCES tbl_files(file_id) ON DELETE CASCADE " +
                ")";
    }

    @Override
    String columnList()
    {
        return null;
    }
}
