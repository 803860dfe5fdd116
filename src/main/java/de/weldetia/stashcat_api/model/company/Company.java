/*
 * Represents a company the user belongs to, parsed from a server JSON object that also carries its
 * manager, its settings and a maps list parsed with Gson. Yes/no fields are stored as Byte with 1,
 * 0, or -1 when the key was missing or not a boolean, and the is-getters treat only 1 as true.
 * hasChanged compares the fields it lists and delegates settings to CompanySettings.differsFrom,
 * while equals and hashCode use the id alone.
 */
package de.weldetia.stashcat_api.model.company;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.weldetia.stashcat_api.model.base.BaseEntity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Company extends BaseEntity<Company> implements Serializable {

    private String name;
    private long quota;
    private int maxUsers;
    private long userCount;

    /**
     * Tri-state flags: 1 true, 0 false, -1 when the JSON value was absent; the no-argument
     * constructor leaves them null until a setter runs.
     */
    private Byte onlinePayment;
    private Byte freemium;

    private Byte member;
    private Byte admin;
    private Byte readOnlyAdmin;

    private String domain;
    private String provider;

    private String logo;
    private String logoUrl;

    private int unreadMessages;

    private CompanyManager manager;
    private CompanySettings settings;

    private List<Object> maps;

    public Company(){}

    /**
     * The source must not be null. Numeric fields default to -1 when absent, except id, which
     * defaults to 0.
     */
    public Company(JSONObject jsonObject){
        super(jsonObject);

        id = jsonObject.optLong("id");
        name = jsonObject.optString("name");
        quota = jsonObject.optLong("quota", -1);
        maxUsers = jsonObject.optInt("max_users", -1);
        userCount = jsonObject.optLong("user_count", -1);

        try {
            // getBoolean throws on a missing or non-boolean value, and the catch stores -1 so
            // unknown stays distinct from false.
            onlinePayment = jsonObject.getBoolean("online_payment")?(byte) 1 : 0;
        }catch (JSONException e){
            onlinePayment = (byte)-1;
        }

        try {
            freemium = jsonObject.getBoolean("freemium") ? (byte) 1 : 0;
        }catch (JSONException e){
            freemium = (byte)-1;
        }

        try {
            member = jsonObject.getBoolean("is_member") ? (byte) 1 : 0;
        }catch (JSONException e){
            member = (byte)-1;
        }

        try {
            admin = jsonObject.getBoolean("is_admin") ? (byte) 1 : 0;
        }catch (JSONException e){
            admin = (byte)-1;
        }

        try {
            readOnlyAdmin = jsonObject.getBoolean("read_only_admin") ? (byte) 1 : 0;
        }catch (JSONException e){
            readOnlyAdmin = (byte)-1;
        }

        domain = jsonObject.optString("domain");
        provider = jsonObject.optString("provider");

        logo = jsonObject.optString("logo");
        logoUrl = jsonObject.optString("logo_url");

        unreadMessages = jsonObject.optInt("unread_messages", -1);

        JSONObject managerobj = jsonObject.optJSONObject("manager");
        manager = managerobj != null ? new CompanyManager(managerobj) : null;

        JSONObject settingsobj = jsonObject.optJSONObject("settings");
        settings = settingsobj != null ? new CompanySettings(settingsobj) : null;

        // The maps value is taken as text and parsed by Gson into a list of plain objects; an
        // absent key gives an empty string, which Gson turns into null.
        String maps = jsonObject.optString("maps");
        Type type = new TypeToken<ArrayList<Object>>(){}.getType();
        this.maps = new Gson().fromJson(maps, type);
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public void setSettings(CompanySettings settings) {
        this.settings = settings;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setOnlinePayment(boolean onlinePayment) {
        this.onlinePayment = (byte) (onlinePayment?1:0);
    }

    @Override
    public boolean hasChanged(Company other) {
        if (other != null) {
            if (id != other.id) {
                return true;
            } else if (maxUsers != other.maxUsers) {
                return true;
            } else if (userCount != other.userCount) {
                return true;
            } else if (onlinePayment != other.onlinePayment) {
                return true;
            } else if (freemium != other.freemium) {
                return true;
            } else if (member != other.member) {
                return true;
            } else if (admin != other.admin) {
                return true;
            } else if (quota != other.quota) {
                return true;
            } else if (logo != null ? !logo.equals(other.logo) : other.logo != null) {
                return true;
            } else if (logoUrl != null ? !logoUrl.equals(other.logoUrl) : other.logoUrl != null) {
                return true;
            } else if (name != null ? !name.equals(other.name) : other.name != null) {
                return true;
            } else if (manager != null && other.manager != null ? manager.getId() != other.manager.getId() : other.manager != null)
                return true;
            else if (settings != null ? other.settings == null || settings.differsFrom(other.settings) : other.settings != null)
                return true;
            else
                return false;
        }
        return false;

    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setFreemium(boolean freemium) {
        this.freemium = (byte) (freemium?1:0);
    }

    public void setUserCount(long userCount) {
        this.userCount = userCount;
    }

    public long getUserCount() {
        return userCount;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMember(boolean member) {
        this.member = (byte) (member?1:0);
    }

    public void setAdmin(boolean admin) {
        this.admin = (byte) (admin?1:0);
    }

    public boolean isOnlinePayment() {
        return onlinePayment==1;
    }

    public boolean isFreemium() {
        return freemium==1;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts Company and its subclasses and matches on id alone, consistent with hashCode,
        // which mixes in only the int-truncated id.
        if (obj == null || !Company.class.isAssignableFrom(obj.getClass())){
            return false;
        }
        Company other = (Company) obj;
        if (this.id == other.id){
            return true;
        }
        return false;
    }

    public boolean isMember() {
        return member==1;
    }

    public boolean isAdmin() {
        return admin==1;
    }

    public long getQuota() {
        return quota;
    }

    @Override
    public int hashCode() {
        int prime = 71, result = 7;
        // For id 10 the code is 71 * 7 + 10 = 507.
        result = prime * result + (int) id;
        return result;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    public CompanyManager getManager() {
        return manager;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public CompanySettings getSettings() {
        return settings;
    }
}
