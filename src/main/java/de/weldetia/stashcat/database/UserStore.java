/*
 * Stores users, groups and group memberships in an SQLCipher database and reads them back as User
 * and Group objects. Public save methods open the inherited database, run the private
 * insert-or-update helpers inside one transaction, then close it; load methods open it, run raw
 * SELECTs and map each cursor row to an object by column position. Every user read depends on the
 * nine-column order built by userColumns, so column lists and cursor indices must change together.
 * Group rows go to tbl_user_group with their company_id, and memberships go to tbl_group_users,
 * which is rebuilt each time a group is saved.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.support.annotation.NonNull;
import android.util.Log;

import de.weldetia.stashcat.chat.UserManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.user.Group;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The UserStore provides functionality to write/read data about some users or some groups
 */

public class UserStore extends DatabaseHelper
{
    public UserStore(Context context) {
        super(context);
    }

    /**
     * Upserts one group row for the given company and rebuilds its memberships first. It returns
     * the new row id when the row is inserted, and -1 after an update or when the insert fails.
     */
    private long insertOrUpdateGroup(SQLiteDatabase db, long companyID, Group group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getId());
        values.put("company_id", companyID);
        values.put("group_name", group.getName());
        values.put("group_description", group.getDescription());
        values.put("members_count", group.getCount());
        // A missing created date is stored as -1, which loadGroups turns back into null. Both time
        // columns take the created date, and loadGroups reads them into createdDate and date
        // respectively.
        values.put("change_time", group.getCreatedDate() != null ? group.getCreatedDate().getTime() : -1);
        values.put("children_change_time", group.getCreatedDate() != null ? group.getCreatedDate().getTime() : -1);

        // Memberships are deleted and re-inserted before the group row is touched, so they are
        // rewritten even when the row already exists.
        replaceGroupUsers(db, group);

        // When updateRow reports -1 for this group_id, the row is inserted instead.
        if (updateRow(db, "tbl_user_group", "group_id", Long.toString(group.getId()), values) == -1) {
            return db.insert("tbl_user_group", null, values);
        }

        return -1;
    }

    /**
     * Upserts one user row keyed by user_id. It returns the insert row id, or -1 when an existing
     * row was updated or the insert failed.
     */
    private long insertOrUpdateUser(SQLiteDatabase db, @NonNull User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getId());
        // The manager flag is stored as the text "true" or "false", and readers parse it back with
        // Boolean.valueOf.
        values.put("manager", Boolean.toString(user.isManager()));
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("preview", user.getImage());
        // Dates are stored as epoch milliseconds, with -1 standing for null; readers map -1 back
        // to a null Date.
        values.put("joined", user.getTimeJoined() == null ? -1 : user.getTimeJoined().getTime());
        values.put("active", user.getLastActive() == null ? -1 : user.getLastActive().getTime());
        values.put("online_state", user.isOnline() ? 1 : 0);
        // A missing status is stored as an empty string.
        values.put("status", user.getUserStatus() != null ? user.getUserStatus().getName() : "");
        values.put("deleted", user.getDeleted() == null ? -1 : user.getDeleted().getTime());

        // If the update touches zero rows, the user is new and gets inserted.
        if (db.update("tbl_users", values, "user_id=? ", new String[]{Long.toString(user.getId())}) == 0) {
            return db.insert("tbl_users", null, values);
        }

        return -1;
    }

    /**
     * Counts only rows that were newly inserted; updated users and null entries add nothing. For
     * [null, existing user, new user] the result is 1.
     */
    private long insertOrUpdateUsers(SQLiteDatabase db, ArrayList<User> users) {
        long countUpdates = 0;

        for (User user : users) {
            if (user == null)
                continue;

            countUpdates += (insertOrUpdateUser(db, user) != -1) ? 1 : 0;
        }

        return countUpdates;

    }

    /**
     * Walks every row of the cursor and returns the user built from the last one, or null for an
     * empty cursor. It expects the nine columns in userColumns order and does not close the
     * cursor.
     */
    private User readUser(Cursor cursor) {
        User user = null;
        if (cursor.moveToFirst()) {
            do {
                user = new User();
                user.setId(cursor.getLong(0));
                user.setManager(Boolean.valueOf(cursor.getString(1)));
                user.setFirstName(cursor.getString(2));
                user.setLastName(cursor.getString(3));
                user.setImage(cursor.getString(4));
                // getInt is compared with -1 to detect the null sentinel, and the real value is
                // then read as a long.
                Date joinedDate = (cursor.getInt(5) == -1 ? null : new Date(cursor.getLong(5)));
                user.setTimeJoined(joinedDate);
                Date activeDate = (cursor.getInt(6) == -1 ? null : new Date(cursor.getLong(6)));
                user.setLastActive(activeDate);
                user.setOnline(cursor.getInt(7) == 1);
                // Both SQL NULL and the literal text "null" in any letter case become an empty
                // status.
                user.setStatus(cursor.getString(8) == null || cursor.getString(8).equalsIgnoreCase("null") ? "" : cursor.getString(8));
            }
            while (cursor.moveToNext());
        }
        return user;
    }

    /**
     * With prefix "a" the result is "a.user_id, a.manager, …, a.status"; with null the names are
     * unprefixed. The order fixes cursor indices 0 to 8, and the deleted column is not part of it.
     */
    private static String userColumns(String prefix) {

        if (prefix != null) {
            prefix += ".";
        } else {
            prefix = "";
        }


        return prefix + "user_id" + ", " +
                prefix + "manager" + ", " +
                prefix + "first_name" + ", " +
                prefix + "last_name" + ", " +
                prefix + "preview" + ", " +
                prefix + "joined" + ", " +
                prefix + "active" + ", " +
                prefix + "online_state" + ", " +
                prefix + "status";
    }

    /**
     * Returns users sorted case-insensitively by first name. The WHERE clause reads as user_id AND
     * (deleted = -1), so only rows with a non-zero user_id that are not marked deleted are kept.
     */
    private ArrayList<User> loadAllUsers(SQLiteDatabase db) {
        ArrayList<User> array = new ArrayList<>();
        String SQL = "SELECT " + defaultColumns() +
                " FROM " + "tbl_users" +
                " WHERE " + "user_id" + " AND " + "deleted" + " = -1" +
                " ORDER BY " + "first_name" + " COLLATE NOCASE ASC ";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(SQL, null);

            if (cursor.moveToFirst()) {
                do {
                    User user = new User();
                    user.setId(cursor.getLong(0));
                    user.setManager(Boolean.valueOf(cursor.getString(1)));
                    user.setFirstName(cursor.getString(2));
                    user.setLastName(cursor.getString(3));
                    user.setImage(cursor.getString(4));
                    Date joined = (cursor.getInt(5) == -1 ? null : new Date(cursor.getLong(5)));
                    user.setTimeJoined(joined);
                    Date active = (cursor.getInt(6) == -1 ? null : new Date(cursor.getLong(6)));
                    user.setLastActive(active);
                    user.setOnline(cursor.getInt(7) == 1);
                    user.setStatus(cursor.getString(8) == null || cursor.getString(8).equalsIgnoreCase("null") ? "" : cursor.getString(8));
                    array.add(user);
                }
                while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // Any failure is logged, and the users read so far are still returned.
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Returns the users linked to groupId through tbl_group_users, in the same nine-column layout.
     * Because the join starts from the membership table, a membership without a tbl_users row
     * still yields a row, but with null user columns.
     */
    private ArrayList<User> loadGroupMembers(SQLiteDatabase db, long groupId) {
        ArrayList<User> array = new ArrayList<>();
        // groupId is a long, so concatenating it straight into the SQL yields a plain number.
        String SQL = "SELECT "
                + "a." + "user_id" + ", "
                + "a." + "manager" + ", "
                + "a." + "first_name" + ", "
                + "a." + "last_name" + ", "
                + "a." + "preview" + ", "
                + "a." + "joined" + ", "
                + "a." + "active" + ", "
                + "a." + "online_state" + ", "
                + "a." + "status"
                + " FROM " + "tbl_group_users" + " b "
                + " LEFT OUTER JOIN " + "tbl_users" + " a "
                + " ON a." + "user_id" + "=b." + "user_id"
                + " WHERE b." + "group_id" + "=" + groupId;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    User user = new User();
                    user.setId(cursor.getLong(0));
                    user.setManager(Boolean.valueOf(cursor.getString(1)));
                    user.setFirstName(cursor.getString(2));
                    user.setLastName(cursor.getString(3));
                    user.setImage(cursor.getString(4));
                    Date joined = (cursor.getInt(5) == -1 ? null : new Date(cursor.getLong(5)));
                    user.setTimeJoined(joined);
                    Date active = (cursor.getInt(6) == -1 ? null : new Date(cursor.getLong(6)));
                    user.setLastActive(active);
                    user.setOnline((cursor.getInt(7) == 1));
                    user.setStatus(cursor.getString(8) == null || cursor.getString(8).equalsIgnoreCase("null") ? "" : cursor.getString(8));
                    array.add(user);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Replaces every membership row of the group. Member ids are first resolved through
     * UserManager, and one row is inserted per returned user. A null group does nothing.
     */
    private long replaceGroupUsers(SQLiteDatabase db, Group group) {
        if (group != null) {
            db.delete("tbl_group_users", "group_id" + "=" + Long.toString(group.getId()), null);
            // Only the users that getUsersFromArray returns get a membership row, so ids it leaves
            // out are not stored.
            ArrayList<User> users = UserManager.INSTANCE.getUsersFromArray(group.getMemberIds());

            for (User user : users) {
                ContentValues values = new ContentValues();

                values.put("group_id", group.getId());
                values.put("user_id", user.getId());

                // ignoriere Datenbankfehler
                db.insert("tbl_group_users", null, values);
            }
        }

        // The result is always -1, and insertOrUpdateGroup ignores it.
        return -1;
    }

    /**
     * Save the given users into the database
     *
     * @param users Users to be stored in database
     * @return 0
     */
    public long saveUsers(ArrayList<User> users) {
        SQLiteDatabase db = null;
        StashLog.info(tag, "insertOrUpdateUsers beginn");
        try {
            db = openDatabase();
            // All upserts share one transaction. Returning early still runs the finally block,
            // which ends the transaction and closes the database.
            db.beginTransaction();
            if (!isDbAvailable(db))
                return 0;

            insertOrUpdateUsers(db, users);
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (db != null) {
                // The transaction is marked successful even after an exception, so rows written
                // before it are kept.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            closeDatabase();
        }
        StashLog.info(tag, "insertOrUdateUsers ende");
        // Always returns 0; the insert count from insertOrUpdateUsers is discarded.
        return 0;
    }

    /**
     * Loads a user from database by the given userId
     *
     * @param userId The userId to query the user from database
     * @return Return the user on success or null on error or if a user with given userId does
     * not exist
     */
    public User loadUser(long userId) {
        User user = null;
        try {
            // Pairs openDatabase with closeDatabase. Only SQLiteCantOpenDatabaseException is
            // caught here, and other exceptions propagate after the database is closed.
            user = queryUser(openDatabase(), userId);
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return user;
    }

    /**
     * Query the user from database by the given userId
     *
     * @param db     The database to query the data
     * @param userId The userId to query the user from database
     * @return Return the user on success or null on error or if a user with given userId does
     * not exist
     */
    public User queryUser(SQLiteDatabase db, long userId) {
        // Uses the caller's open database and neither opens nor closes it. If several rows share
        // the id, readUser returns the last one.
        User user = null;
        String SQL = "SELECT " + defaultColumns() +
                " FROM " + "tbl_users" +
                " WHERE " + "user_id" + "=" + userId +
                " ORDER BY " + "first_name" + " COLLATE NOCASE ASC ";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(SQL, null);
            user = readUser(cursor);
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Load saved groups and their group members from the database.
     *
     * @param companyId the company whose groups are loaded.
     * @param loadAll If this is true a single group "all" with all users will be returned and companyId will be ignored.
     * @return Return all groups and its members.
     */
    public ArrayList<Group> loadGroups(long companyId, boolean loadAll) {
        // Opens the database once for the whole load and closes it in the outer finally. A failed
        // open yields an empty list.
        ArrayList<Group> groups = new ArrayList<>();

        String SQL =
            "SELECT " +
                "group_id" + ", " +
                "group_name" + ", " +
                "group_description" + ", " +
                "members_count" + ", " +
                "change_time" + ", " +
                "children_change_time" +
            " FROM " + "tbl_user_group" +
            " WHERE " + "company_id" + "=" + companyId;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();

            // In the per-company branch each group row triggers loadGroupMembers, which runs a
            // second query while this cursor is still open.
            if (!loadAll) {
                //Handle user groups
                // get all known groups from database
                try {
                    cursor = db.rawQuery(SQL, null);

                    if (cursor.moveToFirst()) {
                        do {
                            Group group = new Group();
                            group.setId(cursor.getLong(0));

                            // Member ids come from the membership join, so the list holds one id
                            // per membership row of this group.
                            ArrayList<User> members = loadGroupMembers(db, group.getId());

                            ArrayList<Long> memberIds = new ArrayList<>();
                            for (User entry : members) {
                                memberIds.add(entry.getId());
                            }

                            group.setMemberIds(memberIds);

                            group.setName(cursor.getString(1));
                            group.setDescription(cursor.getString(2));
                            // The count comes from the stored members_count column, not from the
                            // size of the member list, so the two can differ.
                            group.setCount(cursor.getInt(3));
                            long time = cursor.getLong(4);
                            // -1 in either time column maps back to a null date.
                            group.setCreatedDate(time == -1 ? null : new Date(time));
                            time = cursor.getLong(5);
                            group.setDate(time == -1 ? null : new Date(time));
                            groups.add(group);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    StashLog.error(tag, Log.getStackTraceString(e));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                //Handle global all users group
                ArrayList<User> allUsers = loadAllUsers(db);
                ArrayList<Long> memberIds = new ArrayList<>();
                for (User entry : allUsers) {
                    memberIds.add(entry.getId());
                }
                Group allUsersGroup = new Group();
                // The synthetic group uses id -1 and the name "all" and carries only member ids;
                // its description, count and dates are left unset.
                allUsersGroup.setId(-1);
                allUsersGroup.setName("all");
                allUsersGroup.setMemberIds(memberIds);
                groups.add(allUsersGroup);
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return groups;
    }

    /**
     * Unprefixed user column list, shared by queries on tbl_users alone.
     */
    static String defaultColumns() { return userColumns(null); }

    /**
     * Builds one User per cursor row in userColumns order. An empty cursor gives an empty list,
     * and the caller still owns and must close the cursor.
     */
    public ArrayList<User> readUsers(Cursor cursor) {
        ArrayList<User> users = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                User user = new User();
                user.setId(cursor.getLong(0));
                user.setManager(Boolean.valueOf(cursor.getString(1)));
                user.setFirstName(cursor.getString(2));
                user.setLastName(cursor.getString(3));
                user.setImage(cursor.getString(4));
                Date joined = (cursor.getInt(5) == -1 ? null : new Date(cursor.getLong(5)));
                user.setTimeJoined(joined);
                Date active = (cursor.getInt(6) == -1 ? null : new Date(cursor.getLong(6)));
                user.setLastActive(active);
                user.setOnline(cursor.getInt(7) == 1);
                user.setStatus(cursor.getString(8) == null || cursor.getString(8).equalsIgnoreCase("null") ? "" : cursor.getString(8));
                users.add(user);
            } while (cursor.moveToNext());
        }

        return users;
    }

    /**
     * Save the given user groups into the database
     *
     * @param companyID Company the groups belong to
     * @param groups Groups to be stored in database
     */
    public void saveGroups(long companyID, ArrayList<Group> groups) {
        // Upserts each group in one transaction, together with its membership rows. groups must
        // not be null, because iterating a null list throws inside the try and is only logged.
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            db.beginTransaction();
            // Returning here still ends the transaction and closes the database through the
            // finally block.
            if (!isDbAvailable(db))
                return;

            for (Group group : groups) {
                insertOrUpdateGroup(db, companyID, group);
            }
        } catch (Exception e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            if (db != null) {
                // As in saveUsers, the transaction is committed even when an exception was logged,
                // so groups saved before the failure stay.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            closeDatabase();
        }
    }

    /**
     * Returns all users that are not marked deleted, sorted by first name, opening and closing the
     * database around the query. If the database cannot be opened, the list is empty.
     */
    public ArrayList<User> getAllUsers() {
        ArrayList<User> users = new ArrayList<>();

        try {
            SQLiteDatabase database = openDatabase();
            users = loadAllUsers(database);
        } catch (SQLiteCantOpenDatabaseException e) {
            StashLog.error(tag, Log.getStackTraceString(e));
        } finally {
            closeDatabase();
        }
        return users;
    }
}
