/*
 * Stores companies and their settings in two tables keyed by company id, and reads them back as
 * Company objects with their settings attached. saveCompany writes both rows for one company,
 * updating first and inserting when updateRow reports -1; saveCompanies runs it over a batch in a
 * single transaction. Reading loads all settings into a map first, then walks the companies
 * ordered by name and attaches the matching settings. Each public method opens the database and
 * closes it in finally.
 */
package de.weldetia.stashcat.database;

import android.content.ContentValues;
import android.database.Cursor;

import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.company.CompanySettings;
import de.weldetia.stashcat_api.model.f.NotificationSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class CompanyStore extends DatabaseHelper {

    /**
     * Takes the application context, so instances can be created without passing a context.
     */
    public CompanyStore() {
        super(App.getAppContext());
    }

    /**
     * Builds the company row and, when settings exist, a separate settings row. Returns the id of
     * the last insert made: the settings row id if settings were inserted, otherwise the company
     * row id if that was inserted, otherwise -1 when both rows already existed.
     */
    private long saveCompany(SQLiteDatabase db, Company c) {
        long id = -1;
        ContentValues values = new ContentValues();
        values.put("company_id", c.getId());
        values.put("members_count", c.getUserCount());
        values.put("online_payment", c.isOnlinePayment() ? 1 : 0);
        values.put("is_freemium", c.isFreemium() ? 1 : 0);
        values.put("is_member", c.isMember() ? 1 : 0);
        values.put("is_admin", c.isAdmin() ? 1 : 0);
        values.put("quota", c.getQuota());
        values.put("logo", c.getLogo());
        values.put("logo_url", c.getLogoUrl());
        values.put("name", c.getName());
        values.put("unread", c.getUnreadMessages());

        Date changeTime = c.getCreatedDate();
        // A missing created date is written as -1, and queryCompanies maps -1 back to null.
        values.put("change_time", (changeTime != null) ? changeTime.getTime() : -1);

        // manager_id is written only when a manager is set, so an update without one keeps the
        // stored value.
        if (c.getManager() != null) {
            values.put("manager_id", c.getManager().getId());
        }

        CompanySettings settings = c.getSettings();
        ContentValues settingsValues = new ContentValues();
        if (settings != null) {
            // The settings carry their own company id, which is also the key used to update the
            // settings row.
            settingsValues.put("company_id", settings.getCompanyId());
            settingsValues.put("client_count", settings.getClientCount());
            settingsValues.put("encryption", settings.isEncryption() ? 1 : 0);
            settingsValues.put("file_export", settings.isFileExport() ? 1 : 0);
            settingsValues.put("file_import", settings.isFileImport() ? 1 : 0);
            settingsValues.put("share_links", settings.isShareLinks() ? 1 : 0);
            settingsValues.put("change_password", settings.isMayChangePassword());
            settingsValues.put("change_email", settings.isMayChangeEmail());
            settingsValues.put("allow_open_channels", settings.isOpenChannels());
            // The four device policies are stored by type id, and the read side restores them with
            // NotificationSetting.findByKey.
            settingsValues.put("device_encryption", settings.getDeviceEncryption().getTypeId());
            settingsValues.put("device_gps", settings.getDeviceGps().getTypeId());
            settingsValues.put("device_pin", settings.getDevicePin().getTypeId());
            settingsValues.put("lock_screen_content", settings.getLockscreenContent().getTypeId());
            settingsValues.put("min_pin_delay", settings.getDevicePinDelay());

            // Replaces the statuses on the passed settings object with a new empty list; this
            // changes the caller's object, not the stored rows.
            settings.setStatuses(new ArrayList<de.weldetia.stashcat_api.model.b.Company>());
        }

        // A -1 from updateRow is taken to mean no row exists yet, so the row is inserted.
        int updCompany = updateRow(db, "tbl_companies", "company_id", Long.toString(c.getId()), values);
        if (updCompany == -1) {
            id = db.insert("tbl_companies", null, values);
        }

        if (settings != null) {
            int updCompanySettings = updateRow(db,"tbl_company_settings","company_id",Long.toString(settings.getCompanyId()), settingsValues);
            if(updCompanySettings == -1) {
                id = db.insert("tbl_company_settings",null,settingsValues);
            }
        }

        return id;
    }

    /**
     * Reads two tables in turn: first the settings, keyed by company id, then the companies
     * ordered by name. Each pass has its own try, so a failed settings read still returns
     * companies without settings, and a failed company read returns the companies gathered so far.
     */
    private ArrayList<Company> queryCompanies(SQLiteDatabase db) {
        Cursor cursor = null;
        String[] companySettingsColumns = {"company_id", "client_count", "encryption", "file_export", "file_import", "share_links", "change_password", "change_email", "allow_open_channels", "device_encryption", "device_gps", "device_pin", "lock_screen_content", "min_pin_delay"};
        String orderBy = "company_id";
        HashMap<Long, CompanySettings> settings = new HashMap<>();

        try {
            cursor = db.query("tbl_company_settings", companySettingsColumns, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                // Loops getCount times and calls moveToNext at the end of each pass, so the cursor
                // must start on the first row.
                for (int i = 0; i < cursor.getCount(); i++) {
                    CompanySettings cs = new CompanySettings();
                    cs.setCompanyId(cursor.getLong(0));
                    cs.setClientCount(cursor.getInt(1));
                    // Flags count as true only when the stored value equals 1.
                    cs.setEncryption(cursor.getLong(2) == 1L);
                    cs.setFileExport(cursor.getLong(3) == 1L);
                    cs.setFileImport(cursor.getLong(4) == 1L);
                    cs.setShareLinks(cursor.getLong(5) == 1L);
                    cs.setMayChangePassword(cursor.getLong(6) == 1L);
                    cs.setMayChangeEmail(cursor.getLong(7) == 1L);
                    cs.setOpenChannels(cursor.getLong(8) == 1L);
                    cs.setDeviceEncryption(NotificationSetting.findByKey(cursor.getString(9)));
                    cs.setDeviceGps(NotificationSetting.findByKey(cursor.getString(10)));
                    cs.setDevicePin(NotificationSetting.findByKey(cursor.getString(11)));
                    cs.setLockscreenContent(NotificationSetting.findByKey(cursor.getString(12)));
                    cs.setDevicePinDelay(cursor.getInt(13));
                    // A later settings row for the same company id overwrites an earlier one in
                    // the map.
                    settings.put(cs.getCompanyId(),cs);
                    cursor.moveToNext();
                }
            }
        } catch(Exception e) {
            StashLog.e(tag,"getCompanies",e);
        } finally {
            if (cursor != null) cursor.close();
        }


        String[] companyColumns = {"company_id", "members_count", "online_payment", "is_freemium", "is_member", "is_admin", "quota", "logo", "logo_url","name", "manager_id", "unread", "change_time"};
        orderBy = "name";
        ArrayList<Company> companies = new ArrayList<>();

        try {
            // Reuses the cursor variable; the settings cursor was already closed in the first
            // finally block.
            cursor = db.query("tbl_companies", companyColumns, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Company company = new Company();
                    company.setId(cursor.getLong(0));
                    company.setUserCount(cursor.getLong(1));
                    company.setOnlinePayment(cursor.getInt(2) == 1);
                    company.setFreemium(cursor.getInt(3) == 1);
                    company.setMember(cursor.getInt(4) == 1);
                    company.setAdmin(cursor.getInt(5) == 1);
                    company.setQuota(cursor.getLong(6));
                    company.setLogo(cursor.getString(7));
                    company.setLogoUrl(cursor.getString(8));
                    company.setName(cursor.getString(9));
                    // manager_id (column 10) is not read back
                    company.setUnreadMessages(cursor.getInt(11));
                    long changeTime = cursor.getLong(12);
                    company.setCreatedDate(changeTime != -1 ? new Date(changeTime) : null);

                    // A company without a settings row keeps whatever settings a new Company
                    // starts with.
                    CompanySettings cs = settings.get(company.getId());
                    if (cs != null) {
                        company.setSettings(cs);
                    }
                    companies.add(company);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            StashLog.e(tag,"getCompanies",e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return companies;
    }

    /**
     * Saves every company in one transaction and returns how many saveCompany calls reported an
     * insert, so a batch that only updates existing rows gives 0. An exception rolls back the
     * transaction and is logged, and the count reached so far is returned.
     */
    public long saveCompanies(Collection<Company> companies) {
        long ids = 0;
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            db.beginTransaction();
            try {
                for (Company c : companies) {
                    long id = saveCompany(db, c);
                    if (id != -1) {
                        ids++;
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            StashLog.e(tag,"insertOrUpdateCompanies",e);
        } finally {
            closeDatabase();
        }

        return ids;
    }

    /**
     * Reads without a transaction; if opening the database fails, the empty list is returned.
     */
    public ArrayList<Company> getCompanies() {
        ArrayList<Company> companies = new ArrayList<>();
        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            companies = queryCompanies(db);
        } catch (Exception e) {
            StashLog.e(tag,"getCompanies", e);
        } finally {
            closeDatabase();
        }

        return companies;
    }
}
