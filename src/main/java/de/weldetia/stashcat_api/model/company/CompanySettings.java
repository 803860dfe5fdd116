/*
 * Holds a company's policy settings, such as encryption, file import and export, share links,
 * device requirements and message lifetimes, read from a JSON object. Both constructors first
 * assign the same defaults, and the JSON one then overwrites each field from the source.
 * differsFrom compares every setting except statuses and is what Company.hasChanged calls to
 * detect a settings change. Lifetimes arrive as seconds and are stored as cutoff dates computed
 * from the clock at parse time.
 */
package de.weldetia.stashcat_api.model.company;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.b.Company;
import de.weldetia.stashcat_api.model.f.NotificationSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanySettings implements Serializable{

    private long companyId;
    private int clientCount;
    private boolean encryption;
    private boolean fileExport;
    private boolean fileImport;
    private boolean shareLinks;
    /**
     * Device and lockscreen policies are NotificationSetting values resolved by findByKey from the
     * server's strings.
     */
    private NotificationSetting deviceEncryption;
    private NotificationSetting deviceGps;
    private NotificationSetting devicePin;
    private NotificationSetting lockscreenContent;
    private boolean mayChangePassword;
    private boolean mayChangeEmail;
    private int devicePinDelay;
    /**
     * Filled from the "status" array, one entry per array element.
     */
    private ArrayList<Company> statuses;

    //Time To Live für Nachrichten-Inhalte
    @Nullable
    private Date ttlContent;
    //Time To Live für pinned/starred Inhalte
    @Nullable
    private Date ttlMarkedContent;
    private boolean openChannels;

    /**
     * Must stay in step with the default block at the start of the JSON constructor, which repeats
     * these values.
     */
    public CompanySettings(){
        companyId = -1;
        clientCount = -1;
        encryption = true;
        fileExport = false;
        fileImport = false;
        shareLinks = false;
        deviceEncryption = NotificationSetting.DEFAULT_ON;
        deviceGps = NotificationSetting.OFF;
        devicePin = NotificationSetting.DEFAULT_OFF;
        lockscreenContent = NotificationSetting.DEFAULT_OFF;
        mayChangePassword = false;
        mayChangeEmail = false;
        devicePinDelay = 1;
        statuses = new ArrayList<>();
        ttlContent = null;
        ttlMarkedContent = null;
        openChannels = false;
    }

    /**
     * The source must not be null. Keys read with single-argument optBoolean, optInt or optLong
     * fall back to false or 0 when absent, not to the defaults assigned above: a missing
     * "encryption" key leaves encryption false and a missing "device_pin_delay" leaves 0. Only the
     * may_change_*, open_channels and ttl reads pass an explicit fallback.
     */
    public CompanySettings(JSONObject jsonObject){
        companyId = -1;
        clientCount = -1;
        encryption = true;
        fileExport = false;
        fileImport = false;
        shareLinks = false;
        deviceEncryption = NotificationSetting.DEFAULT_ON;
        deviceGps = NotificationSetting.OFF;
        devicePin = NotificationSetting.DEFAULT_OFF;
        lockscreenContent = NotificationSetting.DEFAULT_OFF;
        mayChangePassword = false;
        mayChangeEmail = false;
        devicePinDelay = 1;
        statuses = new ArrayList<>();
        ttlContent = null;
        ttlMarkedContent = null;
        openChannels = false;

        companyId = jsonObject.optLong("company_id");
        clientCount = jsonObject.optInt("client_count");

        deviceEncryption = NotificationSetting.findByKey(jsonObject.optString("device_encryption"));
        deviceGps = NotificationSetting.findByKey(jsonObject.optString("device_gps"));
        devicePin = NotificationSetting.findByKey(jsonObject.optString("device_pin"));

        encryption = jsonObject.optBoolean("encryption");
        fileExport = jsonObject.optBoolean("file_export");
        fileImport = jsonObject.optBoolean("file_import");
        lockscreenContent = NotificationSetting.findByKey(jsonObject.optString("lockscreen_content"));
        shareLinks = jsonObject.optBoolean("share_links");

        devicePinDelay = jsonObject.optInt("device_pin_delay");

        mayChangePassword = jsonObject.optBoolean("may_change_password", false);
        mayChangeEmail = jsonObject.optBoolean("may_change_email", false);

        statuses = new ArrayList<>();

        // Entries are added in array order; a missing array leaves the list empty.
        JSONArray jsonArray = jsonObject.optJSONArray("status");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                statuses.add(new Company(jsonArray.optJSONObject(i)));
            }
        }

        long ttlCon = jsonObject.optLong("ttl_content", -1);
        // Only a positive lifetime produces a date: the instant that many seconds before parsing.
        // For ttl_content 86400 parsed at time T, ttlContent is T minus one day; 0, a negative
        // value or an absent key leaves null. Because the clock is read here, parsing the same
        // JSON at two moments yields different dates.
        ttlContent = ttlCon > 0 ? new Date(System.currentTimeMillis() - ttlCon * 1000) : null;

        long ttlMarked = jsonObject.optLong("ttl_marked_content", -1);
        ttlMarkedContent = ttlMarked > 0 ? new Date(System.currentTimeMillis() - ttlMarked * 1000) : null;

        openChannels = jsonObject.optBoolean("open_channels", false);
    }

    public void setClientCount(int clientCount) {
        this.clientCount = clientCount;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public void setDeviceEncryption(NotificationSetting deviceEncryption) {
        this.deviceEncryption = deviceEncryption;
    }

    public void setStatuses(ArrayList<Company> statuses) {
        this.statuses = statuses;
    }

    public void setMayChangePassword(boolean mayChangePassword) {
        this.mayChangePassword = mayChangePassword;
    }

    public boolean isMayChangePassword() {
        return mayChangePassword;
    }

    /**
     * The other instance must not be null. NotificationSetting values are compared by identity
     * with !=. Dates are compared with compareTo after handling null on either side, so a null
     * against a set date counts as a difference. The statuses list is not compared.
     */
    public boolean differsFrom(CompanySettings other){
        return companyId != other.companyId ||
            clientCount != other.clientCount ||
            encryption != other.encryption ||
            fileExport != other.fileExport ||
            fileImport != other.fileImport ||
            shareLinks != other.shareLinks ||
            deviceEncryption != other.deviceEncryption ||
            deviceGps != other.deviceGps ||
            devicePin != other.devicePin ||
            lockscreenContent != other.lockscreenContent ||
            mayChangePassword != other.mayChangePassword ||
            mayChangeEmail != other.mayChangeEmail ||
            devicePinDelay != other.devicePinDelay ||
            (ttlContent == null && other.ttlContent != null) || (ttlContent != null && (other.ttlContent == null || ttlContent.compareTo(other.ttlContent) != 0))
                    || (ttlMarkedContent == null && other.ttlMarkedContent != null) || (ttlMarkedContent != null && (other.ttlMarkedContent == null || ttlMarkedContent.compareTo(other.ttlMarkedContent) != 0)) ||
                    openChannels != other.openChannels;

    }

    public void setDevicePinDelay(int devicePinDelay) {
        this.devicePinDelay = devicePinDelay;
    }

    public void setDeviceGps(NotificationSetting deviceGps) {
        this.deviceGps = deviceGps;
    }

    public void setMayChangeEmail(boolean mayChangeEmail) {
        this.mayChangeEmail = mayChangeEmail;
    }

    public boolean isMayChangeEmail() {
        return mayChangeEmail;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setDevicePin(NotificationSetting devicePin) {
        this.devicePin = devicePin;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public int getClientCount() {
        return clientCount;
    }

    public void setLockscreenContent(NotificationSetting lockscreenContent) {
        this.lockscreenContent = lockscreenContent;
    }

    public void setFileExport(boolean fileExport) {
        this.fileExport = fileExport;
    }

    public void setFileImport(boolean fileImport) {
        this.fileImport = fileImport;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setShareLinks(boolean shareLinks) {
        this.shareLinks = shareLinks;
    }

    public boolean isFileExport() {
        return fileExport;
    }

    public void setOpenChannels(boolean openChannels) {
        this.openChannels = openChannels;
    }

    public boolean isFileImport() {
        return fileImport;
    }

    public boolean isShareLinks() {
        return shareLinks;
    }

    public NotificationSetting getDeviceEncryption() {
        return deviceEncryption;
    }

    public NotificationSetting getDeviceGps() {
        return deviceGps;
    }

    public NotificationSetting getDevicePin() {
        return devicePin;
    }

    public NotificationSetting getLockscreenContent() {
        return lockscreenContent;
    }

    public int getDevicePinDelay() {
        return devicePinDelay;
    }

    public ArrayList<Company> getStatuses() {
        return statuses;
    }

    /**
     * Null when the server gave no positive content lifetime.
     */
    @Nullable
    public Date getTtlContent() {
        return ttlContent;
    }

    @Nullable
    public Date getTtlMarkedContent() {
        return ttlMarkedContent;
    }

    public boolean isOpenChannels() {
        return openChannels;
    }
}
