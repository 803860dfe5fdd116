/*
 * Caches the current company's profile in the "preferences_company" file: its id, name, user
 * counts, flags, quota, logo and manager id. Fields are loaded by initializers. Each setter
 * commits one key and then updates its field. applyCompanyData copies a whole Company through
 * those setters one after another. reset writes fixed empty values: -1 for both ids, "" for the
 * strings, 0 for the numbers and false for the flags.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat_api.model.company.Company;

/**
 * Contains all settings for the Company
 */
public class CompanyPreferences extends SettingsStore {

    /**
     * Field initializers run after the SettingsStore constructor, so preferences is already open
     * here. -1 means no company is stored, and reset writes -1 back.
     */
    private long companyId = preferences.getLong("preferences_company_id", -1);

    /**
     * The empty string, not null, is both the fallback and the reset value for the three string
     * fields.
     */
    private String companyName = preferences.getString("preferences_company_name", "");

    /**
     * 0 is both the missing-key fallback and what reset writes for the count and quota fields.
     */
    private int maxUsers = preferences.getInt("preferences_company_max_users", 0);

    private long userCount = preferences.getLong("preferences_company_user_count", 0);

    private boolean onlinePayment = preferences.getBoolean("preferences_company_online_payment",
            false);

    private boolean fremium = preferences.getBoolean("preferences_company_fremium", false);

    private boolean member = preferences.getBoolean("preferences_company_is_member", false);

    private boolean admin = preferences.getBoolean("preferences_company_is_admin", false);

    private long quota = preferences.getLong("preferences_company_quota", 0);

    private String logo = preferences.getString("preferences_company_logo", "");

    private String logoUrl = preferences.getString("preferences_company_logo_url", "");

    /**
     * -1 marks that no manager is stored, the same value reset writes.
     */
    private long manager = preferences.getLong("preferences_company_manager", -1);

    CompanyPreferences(Context context) {
        super(context, "preferences_company");
    }

    /**
     * Returns the cached id, which is -1 until a company is applied and again after reset.
     */
    public long getCompanyId() {
        return companyId;
    }

    /**
     * CompanySettings writes the same key name, but into the "settings_company" file, so the two
     * stored ids are independent and must each be set to stay equal.
     */
    public void setCompanyId(long companyId) {
        editor.putLong("preferences_company_id", companyId);
        editor.commit();
        this.companyId = companyId;
    }

    public void setCompanyName(String companyName) {
        editor.putString("preferences_company_name", companyName);
        editor.commit();
        this.companyName = companyName;
    }

    public void setMaxUsers(int maxUsers) {
        editor.putInt("preferences_company_max_users", maxUsers);
        editor.commit();
        this.maxUsers = maxUsers;
    }

    public void setUserCount(long userCount) {
        editor.putLong("preferences_company_user_count", userCount);
        editor.commit();
        this.userCount = userCount;
    }

    public void setOnlinePayment(boolean onlinePayment) {
        editor.putBoolean("preferences_company_online_payment", onlinePayment);
        editor.commit();
        this.onlinePayment = onlinePayment;
    }

    public void setFremium(boolean fremium) {
        editor.putBoolean("preferences_company_fremium", fremium);
        editor.commit();
        this.fremium = fremium;
    }

    public void setMember(boolean member) {
        editor.putBoolean("preferences_company_is_member", member);
        editor.commit();
        this.member = member;
    }

    public void setAdmin(boolean admin) {
        editor.putBoolean("preferences_company_is_admin", admin);
        editor.commit();
        this.admin = admin;
    }

    public void setQuota(long quota) {
        editor.putLong("preferences_company_quota", quota);
        editor.commit();
        this.quota = quota;
    }

    public void setLogo(String logo) {
        editor.putString("preferences_company_logo", logo);
        editor.commit();
        this.logo = logo;
    }

    public void setLogoUrl(String logoUrl) {
        editor.putString("preferences_company_logo_url", logoUrl);
        editor.commit();
        this.logoUrl = logoUrl;
    }

    public void setManager(long manager) {
        editor.putLong("preferences_company_manager", manager);
        editor.commit();
        this.manager = manager;
    }

    /**
     * Marks whether the stored session has expired; a login clears it.
     */
    public void setExpired(boolean expired) {
        // Unlike the other setters, this keeps no field, and reset leaves this key untouched.
        editor.putBoolean("preferences_company_expired", expired);
        editor.commit();
    }

    @Override
    public void reset(boolean clearAll) {
        setCompanyId(-1);
        setCompanyName("");
        setMaxUsers(0);
        setUserCount(0);
        setOnlinePayment(false);
        setFremium(false);
        setMember(false);
        setAdmin(false);
        setQuota(0);
        setLogo("");
        setLogoUrl("");
        setManager(-1);
    }

    /**
     * Saves all given data at once
     *
     * @param company company with infos
     */
    public void applyCompanyData(Company company) {
        // Each setter commits on its own, so the values are written one after another. A null
        // company throws NullPointerException on this first call, before anything is stored.
        setCompanyId(company.getId());
        setCompanyName(company.getName());
        setMaxUsers(company.getMaxUsers());
        setUserCount(company.getUserCount());
        setOnlinePayment(company.isOnlinePayment());
        setFremium(company.isFreemium());
        setMember(company.isMember());
        setAdmin(company.isAdmin());
        setQuota(company.getQuota());
        setLogo(company.getLogo());
        setLogoUrl(company.getLogoUrl());
        // When the company has no manager, the manager id stored before is kept and not
        // overwritten with -1.
        if (company.getManager() != null) {
            setManager(company.getManager().getId());
        }
    }
}
