/*
 * Gathers thirteen per-area settings stores behind one object and exposes flat getters and setters
 * that forward to them. Where a company policy in CompanySettings limits a user choice held in
 * PrivacySettings or NotificationSettings, the methods here combine both: a policy of OFF or
 * REQUIRED decides the result, and any other policy leaves it to the user. Login and logout update
 * the login, user and company stores and then post a SettingsChangedEvent on the shared
 * asynchronous bus, which UserSettings also uses to announce a new private key. A volatile flag
 * records whether the database may be used.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.ChatBadgeMode;
import de.weldetia.stashcat.model.enums.ImageSize;
import de.weldetia.stashcat.model.enums.SortField;
import de.weldetia.stashcat.model.enums.SortOrder;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.endpoints.AccountApi;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.f.NotificationSetting;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.Executors;

public class SettingsManager extends SettingsStore {

    /**
     * Subscribers run on threads of a cached pool named "Settings-event-thread-0", "-1" and so on,
     * not on the thread that posts, so a handler may see the settings change again before it runs.
     */
    public static AsyncEventBus bus = new AsyncEventBus(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("Settings-event-thread-%d").build()));

    /**
     * Field names differ from their types, for example profileSettings holds LoginSettings and
     * securitySettings holds CompanySettings; the accessors at the end return each field under its
     * type's name.
     */
    private AccountSettings chatSettings;
    private DataSettings listSettings;
    private LoginSettings profileSettings;
    private NotificationSettings notificationSettings;
    private PrivacySettings privacySettings;
    private de.weldetia.stashcat.settings2.UiSettings uiSettings;
    private UserSettings userSettings;
    private CompanyPreferences sessionSettings;
    private CompanySettings securitySettings;
    private FilesSettings syncSettings;
    private AutoDownloadSettings featureSettings;
    private SocketServiceSettings socketSettings;
    private TimeStorageSettings timeStorageSettings;
    /**
     * volatile so that a value written by one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean dataLoaded = false;

    public SettingsManager(Context context) {
        // Every sub-store is built with the same context and reads its stored values in its own
        // constructor; UserSettings additionally starts loading its keys on a background thread.
        super(context, "settings_manager");
        chatSettings = new AccountSettings(context);
        listSettings = new DataSettings(context);
        profileSettings = new LoginSettings(context);
        notificationSettings = new NotificationSettings(context);
        privacySettings = new PrivacySettings(context);
        uiSettings = new de.weldetia.stashcat.settings2.UiSettings(context);
        userSettings = new UserSettings(context);
        sessionSettings = new CompanyPreferences(context);
        securitySettings = new CompanySettings(context);
        syncSettings = new FilesSettings(context);
        featureSettings = new AutoDownloadSettings(context);
        socketSettings = new SocketServiceSettings(context);
        timeStorageSettings = new TimeStorageSettings(context);
    }

    /**
     * OFF and REQUIRED are the two policies under which the company fixes the outcome. Example:
     * with getSendLocation() returning REQUIRED, isLocationAvailable is false and
     * isLocationSharingEnabled returns REQUIRED.isEnabled() instead of the user's choice.
     */
    private boolean isOffOrRequired(NotificationSetting s) {
        switch (s) {
            case OFF:
            case REQUIRED:
                return true;
            default:
                return false;
        }
    }

    /**
     * set account settings from the API response
     **/
    public void setUserInfo(de.weldetia.stashcat_api.model.b.UserSettings response) {
        // Only the three account flags are copied, each into AccountSettings through the setters
        // further down.
        setNotifications(response.isNotifications());
        setOnlineStateVisible(response.isOnlineStatus());
        setReadStateVisible(response.isReadStatus());
    }

    /**
     * set user status
     **/
    public void setCompany(de.weldetia.stashcat_api.model.b.Company status) {
        // UserSettings persists this object as JSON under setting_user_status and rebuilds it on
        // the next start.
        userSettings.setStatus(status);
    }

    /**
     * set session and security related settings from company
     **/
    public void setCompany(Company company) {
        // -1 is the no-company value: logout passes null here, and shouldShowCompany then reports
        // true for a still logged-in user until a company is set again.
        if (company == null) {
            sessionSettings.setCompanyId(-1L);
            securitySettings.setCompanyId(-1L);
        } else {
            sessionSettings.applyCompanyData(company);
            securitySettings.setCompanyData(company.getSettings());
        }


    }

    public LoginSettings getLoginSettings() {
        return profileSettings;
    }

    public boolean isSocketServiceRunning() {
        return socketSettings.isUsingService();
    }

    public String getGalleryFiles() {
        return syncSettings.getGalleryLists();
    }

    public void setGalleryFiles(String galleryLists) {
        syncSettings.setGalleryLists(galleryLists);
    }

    public String getAdvancedApiIp() {
        return profileSettings.getAdvancedApiUrl();
    }

    public void setAdvancedApiIp(String url) {
        profileSettings.setAdvancedApiUrl(url);
    }

    public String getAdvancedPushIp() {
        return profileSettings.getAdvancedPushUrl();
    }

    public void setEndpointUrl(String url) {
        profileSettings.setServerUrl(url);
    }

    public boolean isAdvancedEnabled() {
        return profileSettings.getAdvancedUrlSettings();
    }

    public void setAdvancedEnabled(boolean flag) {
        profileSettings.setAdvancedUrlSettings(flag);
    }

    public String getPushToken() {
        return profileSettings.getPushId();
    }

    public void setPushId(String token) {
        profileSettings.setPushId(token);
    }

    public String getSession() {
        return profileSettings.getConnectionId();
    }

    public boolean isPushNoteShown() {
        return notificationSettings.getPushInfoShown();
    }

    public void setNotificationCensorshipEnabled(boolean enabled) {
        notificationSettings.setPushCensored(enabled);
    }

    public void setPushNoteShown(boolean shown) {
        notificationSettings.setPushInfoShown(shown);
    }

    public void setPushEnabled(boolean enabled) {
        notificationSettings.setPushEnabled(enabled);
    }

    public void setCellularAutoDownloadAudio(boolean enabled) {
        featureSettings.setCellularAudio(enabled);
    }

    public String getLanguage() {
        return profileSettings.getLanguage();
    }

    public String getEndpointUrl() {
        return this.profileSettings.getServerUrl();
    }

    public void setCellularAutoDownloadDocuments(boolean enabled) {
        featureSettings.setCellularDocuments(enabled);
    }

    public void setPinCode(String pinCode) {
        // A null code is stored as an empty string.
        if (pinCode == null) {
            pinCode = "";
        }
        privacySettings.setPinCode(pinCode);
    }

    public void setCellularAutoDownloadImages(boolean enabled) {
        featureSettings.setCellularImages(enabled);
    }

    public void setLocationSharingEnabled(boolean enabled){
        this.privacySettings.setSendLocation(enabled);
    }

    /**
     * Writes the PIN-enabled flag in PrivacySettings; isLocked reads the same flag back.
     */
    public void setLocked(boolean enabled) {
        privacySettings.setPinEnabled(enabled);
    }

    public void setCellularAutoDownloadVideos(boolean enabled) {
        featureSettings.setCellularVideos(enabled);
    }

    public void logout() {
        // Order: the socket and connection ids are cleared first, then the user data without the
        // email (reset(false)), then the company ids drop to -1, and only then is the logout event
        // posted. The cast selects the Company overload of setCompany rather than the status
        // overload.
        profileSettings.clearSocketAndConnection();
        userSettings.reset(false);
        setCompany((Company) null);
        bus.post(new SettingsChangedEvent(false));
    }

    /**
     * Set User data from login
     *
     * @param email          Logged in users Email
     * @param userId         Logged in users id
     * @param connectionId   Socket connection id
     * @param firstName      Logged in users first name
     * @param lastName       Logged in users last name
     * @param profileImageId Id of the profile image of the user
     * @param xmppId         Socket id
     */
    public void saveLogin(String email, long userId, String connectionId, String firstName,
                      String lastName, String profileImageId, String xmppId) {
        // The socket and connection ids go to LoginSettings and the profile fields to
        // UserSettings; all are committed before refresh starts and before the login event is
        // posted.
        profileSettings.setSocketAndConnection(xmppId, connectionId);
        userSettings.setUserId(userId);
        userSettings.setEmail(email);
        userSettings.setFirstName(firstName);
        userSettings.setLastName(lastName);
        String secret = userSettings.getKeyEncryptionSecret();
        // profileImageId must not be null, since isEmpty is called on it; an empty id keeps the
        // previously stored image.
        if (!profileImageId.isEmpty()) {
            userSettings.setImage(profileImageId);
        }
        refresh();
        bus.post(new SettingsChangedEvent(true));
    }

    /**
     * Reset all settings
     */
    public void reset(boolean loggedOut) {
        // Every store receives the same flag. UserSettings clears the email only when it is true,
        // while PrivacySettings, UiSettings, SocketServiceSettings and TimeStorageSettings ignore
        // it.
        chatSettings.reset(loggedOut);
        sessionSettings.reset(loggedOut);
        securitySettings.reset(loggedOut);
        listSettings.reset(loggedOut);
        profileSettings.reset(loggedOut);
        notificationSettings.reset(loggedOut);
        privacySettings.reset(loggedOut);
        uiSettings.reset(loggedOut);
        userSettings.reset(loggedOut);
        syncSettings.reset(loggedOut);
        featureSettings.reset(loggedOut);
        socketSettings.reset(loggedOut);
        timeStorageSettings.reset(loggedOut);
    }

    /**
     * Update user account settings from backend
     */
    public void refresh() {

        // Nothing is requested when ApiClient.peekInstance returns null. On success the settings
        // go to the file cache's setUserInfo, not to setUserInfo in this class, and errors go to
        // ComponentUtils.handleApiError.
        BaseRequest request = new BaseRequest();
        ApiClient apiClient = ApiClient.peekInstance();
        if (apiClient != null) {
            apiClient.getAccountApi().getSettings(request, new AccountApi.OnSettingsListener() {
                @Override
                public void onResult(de.weldetia.stashcat_api.model.b.UserSettings settings) {
                    App.getFileCache().setUserInfo(settings);
                }
            }, ComponentUtils::handleApiError);
        }
    }

    public long getUserId() {
        return userSettings.getUserId();
    }

    public void setUserId(long userId) {
        userSettings.setUserId(userId);
    }

    /**
     * Password of the local key stores (trusted certificates, database): the random device string.
     */
    public String getKeystorePassword() {
        return privacySettings.getDeviceString();
    }

    /**
     * A logged in user without a selected company still has to pick one.
     */
    public boolean shouldShowCompany() {
        return isLoggedIn() && getSelectedCompanyId() == -1;
    }

    /**
     * Database access is allowed once DatabaseManager has opened the file; an upgrade clears it
     * until the open has finished.
     */
    public boolean isDatabaseReady() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    /**
     * The company may permit location sharing (anything but OFF).
     */
    public boolean isLocationSharingPermitted() {
        // Every policy other than OFF counts as permitted, REQUIRED included.
        return securitySettings.getSendLocation() != NotificationSetting.OFF;
    }

    /**
     * Sender names leave the app only when notifications are not censored.
     */
    public boolean isUserNameShown() {
        return !isNotificationCensorshipEnabled();
    }

    /**
     * @return The users first name
     */
    public String getFirstName() {
        return userSettings.getFirstName();
    }

    /**
     * @return The users last name
     */
    public String getLastName() {
        return userSettings.getLastName();
    }

    public PrivateKey getPrivateKey() {
        return userSettings.getPrivateKey();
    }

    public void setPrivateKey(PrivateKey key) {
        userSettings.setPrivateKey(key);
    }

    /**
     * @return public key of current logged in user
     */
    public PublicKey getPublicKey() {
        return userSettings.getPublicKey();
    }

    public void setPublicKey(PublicKey key) {
        userSettings.setPublicKey(key);
    }

    public boolean needsKeyPair() {
        return userSettings.needsKeyPair();
    }

    public String getPinCode() {
        return privacySettings.getPinCode();
    }

    public void setEncodedPassword(String passwordHash) {
        userSettings.setPasswordHash(passwordHash);
    }

    /**
     * @return The users email address
     */
    public String getEmail() {
        return userSettings.getEmail();
    }

    /**
     * Set the users email address
     *
     * @param email New email address
     */
    public void setEmail(String email) {
        userSettings.setEmail(email);
    }

    /**
     * @return maximum pin delay allowed by the company
     */
    public int getPinDelay() {
        return securitySettings.getMaxPinDelay();
    }

    /**
     * Stores the user's own delay in PrivacySettings. Read it back through getEffectivePinDelay,
     * because getPinDelay returns the company maximum instead.
     */
    public void setAutoLockTime(int delay) {
        privacySettings.setPinDelay(delay);
    }

    // The users pin delay, limited by the company maximum if one is set
    public int getEffectivePinDelay() {
        // Example with a company maximum of 300: a user value of 600 or -1 yields 300, and 120
        // stays 120. A maximum of -1 or 0 imposes no limit, so the user value passes through
        // unchanged, even when it is -1.
        int maxDelay = securitySettings.getMaxPinDelay();
        int pinDelay = privacySettings.getPinDelay();
        if (maxDelay != -1 && maxDelay != 0 && (pinDelay > maxDelay || pinDelay <= 0)) {
            pinDelay = maxDelay;
        }
        return pinDelay;
    }

    public long getSelectedCompanyId() {
        return sessionSettings.getCompanyId();
    }

    /**
     * Get the users status
     *
     * @return The current status of the user
     */
    public de.weldetia.stashcat_api.model.b.Company getCompany() {
        return userSettings.getStatus();
    }

    /**
     * Get the Socket Id referenced to current logged in user
     *
     * @return Current Socket Id
     */
    public String getSocketId() {
        return profileSettings.getSocketId();
    }

    public ImageSize getWifiImageSize() {
        return listSettings.getImageSizeWifi();
    }

    public void setWifiImageSize(ImageSize sort) {
        listSettings.setImageSizeWifi(sort);
    }

    public ImageSize getCellularImageSize() {
        return listSettings.getImageSizeCellular();
    }

    public void setCellularImageSize(ImageSize sort) {
        listSettings.setImageSizeCellular(sort);
    }

    /**
     * @return App locked state
     */
    public boolean isShareAllowed() {
        return App.isLocked() || securitySettings.getShareLinks();
    }

    public boolean isNotificationMuted(){
        // Returns the search-highlight flag from UiSettings, the same value setHighlightFound
        // writes.
        return uiSettings.isHighlightFound();
    }

    public boolean isLocationSharingEnabled() {
        // Under OFF or REQUIRED the policy's isEnabled() is returned. Any other policy returns the
        // user's stored choice from PrivacySettings, which defaults to false.
        NotificationSetting setting = securitySettings.getSendLocation();
        if (isOffOrRequired(setting)) {
            return setting.isEnabled();
        }
        return privacySettings.isSendLocation();
    }

    /**
     * Set the sort name type
     *
     * @param type New sort name type
     */
    public void setNotificationType(SortField type) {
        // setNotificationType and getNotificationFilter write and read the same sort-name field in
        // UiSettings.
        uiSettings.setSortNameType(type);
    }

    /**
     * @return The sort name type
     */
    public SortField getNotificationFilter() {
        return uiSettings.getSortNameType();
    }

    /**
     * Reports the user's PIN-enabled flag, which is separate from the App.isLocked() state checked
     * by the share and file methods.
     */
    public boolean isLocked() {
        return privacySettings.isPinEnabled();
    }

    public boolean isFileSendingAllowed() {
        // As with isShareAllowed, a locked App forces true.
        return App.isLocked() || securitySettings.getFileExport();
    }

    public boolean isFileImportAllowed() {
        return App.isLocked() || securitySettings.getFileImport();
    }

    public boolean isAutoLockEnabled() {
        // The user may toggle a feature only when the company policy is neither OFF nor REQUIRED;
        // isLocationAvailable and isNotificationCensorshipAvailable apply the same test to their
        // own policies.
        return !isOffOrRequired(securitySettings.getPinEnabled());
    }

    public boolean isLocationAvailable() {
        return !isOffOrRequired(securitySettings.getSendLocation());
    }

    public boolean isNotificationCensorshipAvailable() {
        return !isOffOrRequired(securitySettings.getCensorPush());
    }

    public boolean isNotificationCensorshipEnabled() {
        // Under OFF or REQUIRED the result is the negation of the policy's isEnabled(), the
        // reverse of what isLocationSharingEnabled does; otherwise the user's push-censor choice
        // applies. isUserNameShown negates this result once more.
        boolean privacyEnabled = notificationSettings.getPushCensored();
        NotificationSetting setting = securitySettings.getCensorPush();
        if (isOffOrRequired(setting)) {
            return !setting.isEnabled();
        }
        return privacyEnabled;
    }

    public SortOrder getNotificationSortOrder() {
        return uiSettings.getSortNameOrder();
    }


    public void setSortOrder(int order) {
        // The int is turned into a SortOrder with findByKey before it is stored, so callers pass a
        // type id; setBadgeSource does the same with ChatBadgeMode.
        uiSettings.setSortNameOrder(SortOrder.findByKey(order));
    }

    public ChatBadgeMode getNotificationBadge() {
        return uiSettings.getBadgeChatSource();
    }

    public boolean isPushEnabled() {
        return notificationSettings.getPushEnabled();
    }

    public boolean isPushRegistered() {
        return notificationSettings.getPushRegistered();
    }

    public void setNeedsKeyPair(boolean needsKeyPair) {
        userSettings.setNeedsKeyPair(needsKeyPair);
    }

    public void setNeedsConvertKeyPair(boolean needsConvertKeyPair) {
        userSettings.setNeedsConvertKeyPair(needsConvertKeyPair);
    }


    public void setHighlightFound(boolean enableSearchHighlight) {
        uiSettings.setHighlightFound(enableSearchHighlight);
    }


    /**
     * Both setNotifications and isNotificationsEnabled use the email-notification flag in
     * AccountSettings.
     */
    public void setNotifications(boolean enabled) {
        chatSettings.setEmailNotifications(enabled);
    }

    public boolean isNotificationsEnabled() {
        return chatSettings.getEmailNotifications();
    }

    public void setOnlineStateVisible(boolean visible) {
        chatSettings.setShowOnlineStatus(visible);
    }

    public boolean isOnlineStateVisible() {
        return chatSettings.getShowOnlineStatus();
    }

    public void setReadStateVisible(boolean visible) {
        chatSettings.setShowReadStatus(visible);
    }

    public boolean isReadStateVisible() {
        return chatSettings.getShowReadStatus();
    }


    /**
     * LoginSettings decides this; shouldShowCompany combines it with the selected company id.
     */
    public boolean isLoggedIn() {
        return profileSettings.isLoggedIn();
    }

    public void setImage(String image) {
        userSettings.setImage(image);
    }

    public void setWifiAutoDownloadAudio(boolean flag) {
        featureSettings.setWifiAudio(flag);
    }

    public void setWifiAutoDownloadDocuments(boolean flag) {
        featureSettings.setWifiDocuments(flag);
    }

    public void setWifiAutoDownloadImages(boolean flag) {
        featureSettings.setWifiImages(flag);
    }

    public void setWifiAutoDownloadVideos(boolean flag) {
        featureSettings.setWifiVideos(flag);
    }

    public void setBadgeSource(int source) {
        uiSettings.setBadgeChatSource(ChatBadgeMode.findByKey(source));
    }

    public void setAdvancedPushIp(String url) {
        profileSettings.setAdvancedPushUrl(url);
    }

    public boolean getCellularAutoDownloadAudio() {
        return featureSettings.getCellularAudio();
    }

    public boolean getCellularAutoDownloadDocuments() {
        return featureSettings.getCellularDocuments();
    }

    public boolean getCellularAutoDownloadImages() {
        return featureSettings.getCellularImages();
    }

    public boolean getCellularAutoDownloadVideos() {
        return featureSettings.getCellularVideos();
    }


    public boolean getWifiAutoDownloadAudio() {
        return featureSettings.getWifiAudio();
    }

    public boolean getWifiAutoDownloadDocuments() {
        return featureSettings.getWifiDocuments();
    }

    public boolean getWifiAutoDownloadImages() {
        return featureSettings.getWifiImages();
    }

    public boolean getWifiAutoDownloadVideos() {
        return featureSettings.getWifiVideos();
    }

    /**
     * @return the files update time for wifi or cellular, depending on the current connection
     */
    public long getChatCacheTime() {
        // The connection is checked on every call: when Wi-Fi is connected the files Wi-Fi update
        // time is returned, and in any other state the cellular one.
        return ComponentUtils.isWifiConnected(App.getAppContext()) ? listSettings.getFilesWifiUpdateTime()
                : listSettings.getFilesCellularUpdateTime();
    }

    /**
     * These accessors return the live store objects, so a change made through them is committed at
     * once and is seen by the forwarding methods of this class.
     */
    public AutoDownloadSettings getAutoDownloadSettings() {
        return featureSettings;
    }

    public TimeStorageSettings getTimeStorage() {
        return timeStorageSettings;
    }

    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    public PrivacySettings getPrivacySettings() {
        return privacySettings;
    }

    public de.weldetia.stashcat.settings2.UiSettings getUiSettings() {
        return uiSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public CompanyPreferences getSessionSettings() {
        return sessionSettings;
    }

    public CompanySettings getCompanySettings() {
        return securitySettings;
    }

    /** Events for EventBus **/
    public static class KeyChangedEvent {
        /**
         * Carries no data. UserSettings.setPrivateKey posts it whenever a non-null key is stored.
         */
        KeyChangedEvent() {}
    }

    // Event posted on login and logout
    private class SettingsChangedEvent {
        /**
         * true when posted by saveLogin, false when posted by logout.
         */
        private boolean value = false;

        SettingsChangedEvent(boolean response) {
            value = response;
        }
    }
}
