package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.util.Log;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.tags.Tag;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * {@link DatabaseHelper} subclass, which can handle SQL statements to load and store for the
 * entities {@link Tag} and {@link Message}.
 */
public class TagStorage extends DatabaseHelper {

    public TagStorage(Context ctx) {
        super(ctx);
    }


    /**
     * Saves tag for a corresponding {@link Message}. Internally used
     *
     * @param db  - the SQLiteDatabase to use
     * @param mId - ID of message to store tag
     * @param tag - tag to link to message
     * @return Row Id of newly inserted row, or -1 if an error occurred or the link already existed
     */
    private long linkTagToMessage(SQLiteDatabase db, long mId, Tag tag) {

        ContentValues cVal = new ContentValues();
        cVal.put("message_id", mId);
        cVal.put("tag_id", tag.getId());
        cVal.put("timestamp", tag.getTime() != null ? tag.getTime().getTime() : -1);

        // A link that already exists gets the new timestamp but returns -1, so it is not counted.
        // Links are deleted first in saveMessageTags. A -1 there therefore means the same tag ID
        // appeared earlier in the list, so duplicates count once.
        long result = db.update("tbl_messages_tag", cVal,
                "message_id" + "=? AND " + "tag_id" + "=? ",
                new String[]{Long.toString(mId), Long.toString(tag.getId())});
        if (result == 0)
            result = db.insert("tbl_messages_tag", null, cVal);
        else {
            result = -1;
        }
        return result;
    }

    /**
     * Helper that saves a tag to the tag table if no stored row could be updated.
     *
     * @param db  - SQLiteDatabase to use
     * @param tag - Tag that should be stored
     * @return Row Id of newly inserted row, or -1 if an error occurred
     */
    private long saveTag(SQLiteDatabase db, Tag tag) {
        ContentValues cVal = new ContentValues();

        cVal.put("tag_id", tag.getId());
        cVal.put("name", tag.getName());

        long result = -1;
        // Inserts only when updateRow reports -1. An updated tag also returns -1, and
        // saveMessageTags ignores this result.
        if (updateRow(db, "tbl_tag", "tag_id", Long.toString(tag.getId()), cVal) == -1) {
            result = db.insert("tbl_tag", null, cVal);
        }
        return result;
    }

    /**
     * Saves tags for a corresponding {@link Message} into the database. If a tag doesn't exist,
     * it will be created
     *
     * @param db   - the SQLiteDatabase to use
     * @param mId  - ID of {@link Message} that will store the saved tags
     * @param tags - Tags that should be saved and linked to the corresponding {@link Message}
     * @return number of linked tags to the corresponding {@link Message}
     */
    public long saveMessageTags(SQLiteDatabase db, long mId, ArrayList<Tag> tags) {
        long counter = 0;
        try {

            // Existing links of the message are removed first, so afterwards the links match the
            // given list.
            db.delete("tbl_messages_tag",
                    "message_id" + "=?",
                    new String[]{mId + ""});

            for (Tag t : tags) {
                saveTag(db, t);
                counter = linkTagToMessage(db, mId, t) != -1 ? counter + 1 : counter;
            }
        } catch (Exception ex) {
            StashLog.error(tag, Log.getStackTraceString(ex));
        }
        return counter;
    }

    /**
     * Helper to load all tags from a message.
     *
     * @param db  - SQLiteDatabase to use
     * @param mId - ID of message to load tag from
     * @return ArrayList of {@link Tag} of a message
     */
    ArrayList<Tag> loadMessageTags(SQLiteDatabase db, long mId) {
        ArrayList<Tag> list = new ArrayList<>();

        String columns =
                "mt." + "tag_id" + ", " +
                        "t." + "name" + ", " +
                        "mt." + "timestamp";
        // The LEFT JOIN keeps links whose tag has no tbl_tag row; for those, the name is null.
        String query = "SELECT " + columns +
                " FROM " + "tbl_messages_tag" + " mt " +
                "LEFT JOIN " + "tbl_tag" + " t " +
                " ON mt." + "tag_id" + "=" + "t." + "tag_id" +
                " WHERE " +
                "message_id" + "=?";

        String[] args = new String[]{Long.toString(mId)};
        Cursor c = null;

        try {
            c = db.rawQuery(query, args);
            if (c.moveToFirst()) {
                do {
                    Tag t = new Tag();
                    t.setId(c.getLong(0));
                    t.setName(c.getString(1));
                    // -1 marks a missing time and maps to null.
                    t.setTime(c.getLong(2) == -1 ? null : new Date(c.getLong(2)));
                    list.add(t);
                } while (c.moveToNext());
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
