/*
 * Persists company-wide rules in the "settings_company" file: feature switches, device
 * requirements, the allowed status list and data retention dates. The constructor loads everything
 * with built-in fallbacks. setCompanyData copies a server CompanySettings object through the
 * private setters, and reset writes those same fallbacks back. Each setter commits one key and
 * then updates its cached field, so getters never touch disk. NotificationSetting values are
 * stored as type-id strings and turned back into values through NotificationSetting.findByKey.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.model.enums.AppDefaults;
import de.weldetia.stashcat_api.model.f.NotificationSetting;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all settings for the Company
 */
public class CompanySettings extends SettingsStore {

    /**
     * -1 means no company is stored. CompanyPreferences keeps its own copy under the same key name
     * in a different file.
     */
    private long companyId;

    /**
     * -1 is both the missing-key fallback and the reset value.
     */
    private int clientCount;

    private boolean encryption;

    private boolean fileExport;

    private boolean fileImport;

    private boolean shareLinks;

    private NotificationSetting deviceEncryption;

    private NotificationSetting sendLocation;

    private NotificationSetting pinEnabled;

    private NotificationSetting censorPush;

    private boolean canChangePassword;

    private boolean canChangeEmail;

    private int maxPinDelay;

    /**
     * Stored on disk as one JSON array string with one JSON object per entry.
     */
    private ArrayList<de.weldetia.stashcat_api.model.b.Company> statusList;

    private boolean allowUnencryptedChannels;

    /**
     * The retention dates are null when none is set; on disk, null is stored as -1.
     */
    @Nullable
    private Date deleteDataAfter = null;

    @Nullable
    private Date deleteMarkedDataAfter = null;

    CompanySettings(Context context) {
        super(context, "settings_company");
        companyId = preferences.getLong("preferences_company_id", -1);
        clientCount = preferences.getInt("setting_company_client_count", -1);
        encryption = preferences.getBoolean("setting_company_encryption", true);
        fileExport = preferences.getBoolean("setting_company_file_export", true);
        fileImport = preferences.getBoolean("setting_company_file_import", true);
        shareLinks = preferences.getBoolean("setting_company_share_links", true);
        // A missing key falls back to the AppDefaults key string, which findByKey maps to the
        // returned value.
        deviceEncryption = NotificationSetting.findByKey(preferences.getString(
                "setting_company_device_encryption", AppDefaults.COMPANY_SETTINGS_DEVICE_ENCRYPTION));
        sendLocation = NotificationSetting.findByKey(preferences.getString(
                "setting_company_send_location", AppDefaults.COMPANY_SETTINGS_SEND_LOCATION));
        pinEnabled = NotificationSetting.findByKey(preferences.getString(
                "setting_company_pin_enabled", AppDefaults.COMPANY_SETTINGS_PIN_ENABLED));
        censorPush = NotificationSetting.findByKey(preferences.getString(
                "setting_company_censor_push", AppDefaults.COMPANY_SETTINGS_CENSOR_PUSH));
        canChangePassword = preferences.getBoolean("setting_company_can_change_password", true);
        canChangeEmail = preferences.getBoolean("setting_company_can_change_email", true);
        maxPinDelay = preferences.getInt("setting_company_max_pin_delay", -1);

        // The list is built outside the try, so entries parsed before a failure survive. For
        // example, if the third element is not a JSON object, the first two are kept.
        ArrayList<de.weldetia.stashcat_api.model.b.Company> cList = new ArrayList<>();
        try {
            // Any JSONException, including one for stored text that is not a JSON array, stops
            // parsing and leaves the list as it was built so far.
            JSONArray array = new JSONArray(preferences.getString("setting_company_status_list", ""));
            for (int i = 0; i < array.length(); i++) {
                cList.add(new de.weldetia.stashcat_api.model.b.Company(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // no valid status list stored
        }

        statusList = cList;
        allowUnencryptedChannels = preferences.getBoolean(
                "setting_company_allow_unencrypted_channels", true);

        // Dates are epoch milliseconds. Only positive values become a Date, so both the -1 written
        // for no date and a stored 0 load as null.
        long date = preferences.getLong("setting_company_delete_data_after", -1);
        deleteDataAfter = date > 0 ? new Date(date) : null;

        date = preferences.getLong("setting_company_delete_marked_data_after", -1);
        deleteMarkedDataAfter = date > 0 ? new Date(date) : null;
    }

    /**
     * Returns -1 until setCompanyData runs, and again after reset.
     */
    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        editor.putLong("preferences_company_id", companyId);
        editor.commit();
        this.companyId = companyId;
    }

    /**
     * A null argument leaves every stored value untouched. Each setter commits separately, so the
     * values are written one by one in this order.
     */
    public void setCompanyData(de.weldetia.stashcat_api.model.company.CompanySettings data) {
        if (data != null) {
            setCompanyId(data.getCompanyId());
            setClientCount(data.getClientCount());
            setEncryption(data.isEncryption());
            setFileExport(data.isFileExport());
            setFileImport(data.isFileImport());
            setShareLinks(data.isShareLinks());
            setDeviceEncryption(data.getDeviceEncryption());
            // The names differ between server and local values: getDeviceGps fills sendLocation,
            // getDevicePin fills pinEnabled and getLockscreenContent fills censorPush.
            setSendLocation(data.getDeviceGps());
            setPinEnabled(data.getDevicePin());
            setCensorPush(data.getLockscreenContent());
            setCanChangePassword(data.isMayChangePassword());
            setCanChangeEmail(data.isMayChangeEmail());
            setMaxPinDelay(data.getDevicePinDelay());
            setAllowUnencryptedChannels(data.isOpenChannels());
            // A null status list throws inside setStatusList's loop; by then the fields above are
            // already committed.
            setStatusList(data.getStatuses());

            setDeleteDataAfter(data.getTtlContent());
            setDeleteMarkedDataAfter(data.getTtlMarkedContent());
        }
    }

    /**
     * resetAll is ignored. Every setting returns to the constructor's fallback, including an empty
     * status list and no retention dates.
     */
    public void reset(boolean resetAll) {
        setCompanyId(-1);
        setClientCount(-1);
        setEncryption(true);
        setFileExport(true);
        setFileImport(true);
        setShareLinks(true);
        setDeviceEncryption(NotificationSetting.findByKey(
                AppDefaults.COMPANY_SETTINGS_DEVICE_ENCRYPTION));
        setSendLocation(NotificationSetting.findByKey(
                AppDefaults.COMPANY_SETTINGS_SEND_LOCATION));
        setPinEnabled(NotificationSetting.findByKey(
                AppDefaults.COMPANY_SETTINGS_PIN_ENABLED));
        setCensorPush(NotificationSetting.findByKey(
                AppDefaults.COMPANY_SETTINGS_CENSOR_PUSH));
        setCanChangePassword(true);
        setCanChangeEmail(true);
        setMaxPinDelay(-1);
        setAllowUnencryptedChannels(true);
        setStatusList(new ArrayList<de.weldetia.stashcat_api.model.b.Company>());
        setDeleteDataAfter((Date) null);
        setDeleteMarkedDataAfter((Date) null);
    }

    /**
     * Setters are private, so values only change through setCompanyData or reset.
     */
    private void setClientCount(int clientCount) {
        editor.putInt("setting_company_client_count", clientCount);
        editor.commit();
        this.clientCount = clientCount;
    }

    /**
     * Stays true until a stored value or the server data says otherwise.
     */
    public boolean isEncryptionEnabled() {
        return encryption;
    }

    private void setEncryption(boolean encryption) {
        editor.putBoolean("setting_company_encryption", encryption);
        editor.commit();
        this.encryption = encryption;
    }

    public boolean getFileExport() {
        return fileExport;
    }

    private void setFileExport(boolean fileExport) {
        editor.putBoolean("setting_company_file_export", fileExport);
        editor.commit();
        this.fileExport = fileExport;
    }

    public boolean getFileImport() {
        return fileImport;
    }

    private void setFileImport(boolean fileImport) {
        editor.putBoolean("setting_company_file_import", fileImport);
        editor.commit();
        this.fileImport = fileImport;
    }

    boolean getShareLinks() {
        return shareLinks;
    }

    private void setShareLinks(boolean shareLinks) {
        editor.putBoolean("setting_company_share_links", shareLinks);
        editor.commit();
        this.shareLinks = shareLinks;
    }

    public NotificationSetting getDeviceEncryption() {
        return deviceEncryption;
    }

    private void setDeviceEncryption(NotificationSetting deviceEncryption) {
        // getTypeId supplies the string that findByKey reads back in the constructor. A null
        // argument throws NullPointerException before anything is written.
        editor.putString("setting_company_device_encryption", deviceEncryption.getTypeId());
        editor.commit();
        this.deviceEncryption = deviceEncryption;
    }

    /**
     * Filled from the company settings getDevicePin. Returns the value stored under
     * "setting_company_pin_enabled".
     */
    public NotificationSetting getPinEnabled() {
        return pinEnabled;
    }

    private void setPinEnabled(NotificationSetting pinEnabled) {
        editor.putString("setting_company_pin_enabled", pinEnabled.getTypeId());
        editor.commit();
        this.pinEnabled = pinEnabled;
    }


    public NotificationSetting getSendLocation() {
        return sendLocation;
    }

    private void setSendLocation(NotificationSetting sendLocation) {
        editor.putString("setting_company_send_location", sendLocation.getTypeId());
        editor.commit();
        this.sendLocation = sendLocation;
    }

    public NotificationSetting getCensorPush() {
        return censorPush;
    }

    private void setCensorPush(NotificationSetting censorPush) {
        editor.putString("setting_company_censor_push", censorPush.getTypeId());
        editor.commit();
        this.censorPush = censorPush;
    }

    public boolean getCanChangePassword() {
        return canChangePassword;
    }

    private void setCanChangePassword(boolean canChangePassword) {
        editor.putBoolean("setting_company_can_change_password", canChangePassword);
        editor.commit();
        this.canChangePassword = canChangePassword;
    }

    public boolean getCanChangeEmail() {
        return canChangeEmail;
    }

    private void setCanChangeEmail(boolean canChangeEmail) {
        editor.putBoolean("setting_company_can_change_email", canChangeEmail);
        editor.commit();
        this.canChangeEmail = canChangeEmail;
    }

    /**
     * Returns -1 when nothing is stored, and after reset.
     */
    int getMaxPinDelay() {
        return maxPinDelay;
    }

    private void setMaxPinDelay(int maxPinDelay) {
        editor.putInt("setting_company_max_pin_delay", maxPinDelay);
        editor.commit();
        this.maxPinDelay = maxPinDelay;
    }

    /**
     * Filled from the server's isOpenChannels value; it is true when nothing is stored.
     */
    public boolean getAllowUnencryptedChannels() {
        return allowUnencryptedChannels;
    }

    private void setAllowUnencryptedChannels(boolean allowUnencryptedChannels) {
        editor.putBoolean("setting_company_allow_unencrypted_channels", allowUnencryptedChannels);
        editor.commit();
        this.allowUnencryptedChannels = allowUnencryptedChannels;
    }

    private void setStatusList(ArrayList<de.weldetia.stashcat_api.model.b.Company> statusList) {
        // Each entry becomes a JSONObject built from its toJson text. An entry whose text fails to
        // parse is logged and left out of the stored array.
        JSONArray array = new JSONArray();
        for (de.weldetia.stashcat_api.model.b.Company c : statusList) {
            try {
                array.put(new JSONObject(c.toJson()));
            } catch (JSONException e) {
                StashLog.d("UserInformation", "unable to get status");
            }
        }
        editor.putString("setting_company_status_list", array.toString());
        editor.commit();

        // The cache copies the whole input list, including entries skipped on disk, so after a
        // restart only the entries that serialised are loaded. Copying also keeps later changes to
        // the caller's list out of the cache.
        this.statusList = new ArrayList<>(statusList);
    }

    @Nullable
    public Date getDeleteDataAfter() {
        return deleteDataAfter;
    }

    private void setDeleteDataAfter(@Nullable Date deleteDataAfter) {
        // null becomes -1, which the constructor turns back into null. A Date at or before the
        // epoch also loads as null, since only positive values are converted.
        long date = deleteDataAfter != null ? deleteDataAfter.getTime() : -1;
        editor.putLong("setting_company_delete_data_after", date);
        editor.commit();
        this.deleteDataAfter = deleteDataAfter;
    }

    @Nullable
    public Date getDeleteMarkedDataAfter() {
        return deleteMarkedDataAfter;
    }

    private void setDeleteMarkedDataAfter(@Nullable Date deleteMarkedDataAfter) {
        // Uses the same encoding as setDeleteDataAfter: null is stored as -1.
        long date = deleteMarkedDataAfter != null ? deleteMarkedDataAfter.getTime() : -1;
        editor.putLong("setting_company_delete_marked_data_after", date);
        editor.commit();
        this.deleteMarkedDataAfter = deleteMarkedDataAfter;
    }
}
