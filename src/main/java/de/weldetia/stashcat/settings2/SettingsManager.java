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
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.NotificationSetting;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.Executors;

/**
 * Facade over the individual settings stores. Most members forward to one store, and several
 * derived values combine the user's choice with the company settings.
 */
public class SettingsManager extends SettingsStore {

    /**
     * Events are delivered on a cached pool of threads named "Settings-event-thread-N", not on the
     * posting thread. Subscribers must handle their own threading.
     */
    public static AsyncEventBus bus = new AsyncEventBus(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("Settings-event-thread-%d").build()));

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
     * Every store is created eagerly and loads its own preferences file. PrivacySettings may write
     * a new device string here, and UserSettings starts loading the key pair in the background.
     */
    public SettingsManager(Context context) {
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
     * True when the company setting is OFF or REQUIRED, meaning the company fixes the value. Any
     * other value leaves the choice to the user.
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
    public void setUserInfo(de.weldetia.stashcat_api.model.status.UserSettings response) {
        setChatSourceFlag(response.isNotifications());
        setChatReadFlag(response.isOnlineStatus());
        setChatSyncFlag(response.isReadStatus());
    }

    /**
     * set user status
     **/
    public void setUserStatus(de.weldetia.stashcat_api.model.status.Company status) {
        userSettings.setStatus(status);
    }

    /**
     * set session and security related settings from company
     **/
    public void setSession(Company company) {
        // A null company marks both company stores with id -1. Logout relies on this to clear
        // company data.
        if (company == null) {
            sessionSettings.setCompanyId(-1L);
            securitySettings.setCompanyId(-1L);
        } else {
            sessionSettings.applyCompanyData(company);
            securitySettings.applyCompanyData(company.getSettings());
        }


    }

    public LoginSettings getSyncSettings() {
        return profileSettings;
    }

    public boolean isUsingSocketService() {
        return socketSettings.isUsingService();
    }

    public String getDeviceToken() {
        return syncSettings.getGalleryLists();
    }

    public void setDeviceToken(String token) {
        syncSettings.setGalleryLists(token);
    }

    public String getProfileImage() {
        return profileSettings.getAdvancedApiUrl();
    }

    public void setProfileImage(String profileImage) {
        profileSettings.setAdvancedApiUrl(profileImage);
    }

    public String getProfileLanguage() {
        return profileSettings.getAdvancedPushUrl();
    }

    public void setProfileLanguage(String profileLanguage) {
        profileSettings.setServerUrl(profileLanguage);
    }

    public boolean isProfileFlag() {
        return profileSettings.getAdvancedUrlSettings();
    }

    public void setSyncFlag(boolean flag) {
        profileSettings.setAdvancedUrlSettings(flag);
    }

    public String getProfileToken() {
        return profileSettings.getPushId();
    }

    public void setProfileToken(String token) {
        profileSettings.setPushId(token);
    }

    public String getConnectionId() {
        return profileSettings.getConnectionId();
    }

    public boolean isNotificationsEnabled() {
        return notificationSettings.getPushInfoShown();
    }

    public void setNotificationsEnabled(boolean enabled) {
        notificationSettings.setPushCensored(enabled);
    }

    public void setNotificationFlag(boolean censored) {
        notificationSettings.setPushInfoShown(censored);
    }

    public void setNotificationSound(boolean enabled) {
        notificationSettings.setPushEnabled(enabled);
    }

    public void setSearchHighlight(boolean enabled) {
        featureSettings.setCellularAudio(enabled);
    }

    public String getLanguage() {
        return profileSettings.getLanguage();
    }

    public String getDeviceId() {
        return this.profileSettings.getServerUrl();
    }

    public void setBadgeHideChat(boolean hide) {
        featureSettings.setCellularDocuments(hide);
    }

    public void setDeviceId(String deviceId) {
        // A null id is stored as an empty string.
        if (deviceId == null) {
            deviceId = "";
        }
        privacySettings.setPinCode(deviceId);
    }

    public void setBadgeHideOverview(boolean hide) {
        featureSettings.setCellularImages(hide);
    }

    public void setFingerprintAllowed(boolean enabled){
        this.privacySettings.setSendLocation(enabled);
    }

    public void setPrivacyPinEnabled(boolean enabled) {
        privacySettings.setPinEnabled(enabled);
    }

    public void setUiFlag1(boolean enabled) {
        featureSettings.setCellularVideos(enabled);
    }

    /**
     * Connection, user and company data are cleared before the event is posted, so subscribers
     * already see the logged out state.
     */
    public void logout() {
        profileSettings.clearSocketAndConnection();
        // false keeps the stored email. Only a full reset clears it.
        userSettings.reset(false);
        setSession(null);
        bus.post(new SettingsChangedEvent(false));
    }

    /**
     * Set User data from login
     *
     * @param email          Logged in users Email
     * @param userId         Logged in users id
     * @param connectionId   Socket connection id
     * @param xmppId         Socket id
     * @param firstName      Logged in users first name
     * @param lastName       Logged in users last name
     * @param profileImageId Id of the profile image of the user
     */
    public void login(String email, long userId, String connectionId, String xmppId,
                      String firstName, String lastName, String profileImageId) {
        // Name and id are stored before refreshUserInfo and the event, so both see the new user.
        // The key encryption secret is derived from these values.
        profileSettings.setSocketAndConnection(xmppId, connectionId);
        userSettings.setUserId(userId);
        userSettings.setEmail(email);
        userSettings.setFirstName(firstName);
        userSettings.setLastName(lastName);
        String secret = userSettings.getKeyEncryptionSecret();
        // An empty profileImageId keeps the stored image. A null one throws a NullPointerException
        // here.
        if (!profileImageId.isEmpty()) {
            userSettings.setImage(profileImageId);
        }
        refreshUserInfo();
        bus.post(new SettingsChangedEvent(true));
    }

    /**
     * Reset all settings
     */
    public void reset(boolean loggedOut) {
        // Each store receives loggedOut as its fullReset flag. UserSettings uses it to decide
        // whether the email is cleared.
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
    public void refreshUserInfo() {

        BaseRequest request = new BaseRequest();
        ApiClient apiClient = ApiClient.peekInstance();
        // Does nothing when no ApiClient instance exists yet.
        if (apiClient != null) {
            apiClient.getAccountApi().getSettings(request, new AccountApi.OnSettingsListener() {
                @Override
                public void onSettingsLoaded(de.weldetia.stashcat_api.model.status.UserSettings settings) {
                    App.getFileCache().setUserInfo(settings);
                }
            }, new SignedRequestTask.ResultListener() {
                @Override
                public void onResult(ContentInfo contentInfo) {
                    ComponentUtils.handleResult(contentInfo);
                }
            });
        }
    }

    public long getUserId() {
        return userSettings.getUserId();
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

    public void setPasswordHash(String passwordHash) {
        userSettings.setPasswordHash(passwordHash);
    }

    /**
     * @return The users email address
     */
    public String getUserEmail() {
        return userSettings.getEmail();
    }

    /**
     * Set the users email address
     *
     * @param email New email address
     */
    public void setUserEmail(String email) {
        userSettings.setEmail(email);
    }

    /**
     * @return maximum pin delay allowed by the company
     */
    public int getPinDelay() {
        // Returns the company's maximum, not the user's own delay. The user's value is written by
        // setPinDelay and read back through getEffectivePinDelay.
        return securitySettings.getMaxPinDelay();
    }

    public void setPinDelay(int delay) {
        privacySettings.setPinDelay(delay);
    }

    // The users pin delay, limited by the company maximum if one is set
    public int getEffectivePinDelay() {
        // A maximum of -1 or 0 means no company limit, and the user's value is returned unchanged,
        // including -1. Otherwise a user value above the limit, or not positive, is replaced. For
        // example, with max 300: user 600 gives 300, user -1 gives 300, and user 120 stays 120.
        int maxDelay = securitySettings.getMaxPinDelay();
        int pinDelay = privacySettings.getPinDelay();
        if (maxDelay != -1 && maxDelay != 0 && (pinDelay > maxDelay || pinDelay <= 0)) {
            pinDelay = maxDelay;
        }
        return pinDelay;
    }

    public long getLastPasswordUpdate() {
        return sessionSettings.getCompanyId();
    }

    /**
     * Get the users status
     *
     * @return The current status of the user
     */
    public de.weldetia.stashcat_api.model.status.Company getUserStatus() {
        return userSettings.getStatus();
    }

    /**
     * Get the Socket Id referenced to current logged in user
     *
     * @return Current Socket Id
     */
    public String getSyncKey() {
        return profileSettings.getSocketId();
    }

    public ImageSize getChatSort() {
        return listSettings.getImageSizeWifi();
    }

    public void setChatSort(ImageSize sort) {
        listSettings.setImageSizeWifi(sort);
    }

    public ImageSize getChannelSort() {
        return listSettings.getImageSizeCellular();
    }

    public void setChannelSort(ImageSize sort) {
        listSettings.setImageSizeCellular(sort);
    }

    /**
     * @return App locked state
     */
    public boolean isDeviceLocked() {
        // A locked App reports locked regardless of the company setting.
        return App.isLocked() || securitySettings.getShareLinks();
    }

    public boolean isNotificationMuted(){
        return uiSettings.isHighlightFound();
    }

    public boolean isPinLocked() {
        // A company setting of OFF or REQUIRED forces its own isEnabled() value. Otherwise the
        // user's stored choice applies.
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
        uiSettings.setSortNameType(type);
    }

    /**
     * @return The sort name type
     */
    public SortField getNotificationFilter() {
        return uiSettings.getSortNameType();
    }

    public boolean isPrivacyPinEnabled() {
        return privacySettings.isPinEnabled();
    }

    public boolean isPinEnabled() {
        // As with isDeviceLocked, a locked App forces true.
        return App.isLocked() || securitySettings.getFileExport();
    }

    public boolean isFingerprintEnabled() {
        // A locked App forces true here as well.
        return App.isLocked() || securitySettings.getFileImport();
    }

    public boolean isAutoLockEnabled() {
        // The three auto lock checks report true only when the company setting is neither OFF nor
        // REQUIRED.
        return !isOffOrRequired(securitySettings.getPinEnabled());
    }

    public boolean isAutoLockOnBackground() {
        return !isOffOrRequired(securitySettings.getSendLocation());
    }

    public boolean isAutoLockOnExit() {
        return !isOffOrRequired(securitySettings.getCensorPush());
    }

    public boolean isSocketAutoConnect() {
        boolean privacyEnabled = notificationSettings.getPushCensored();
        NotificationSetting setting = securitySettings.getCensorPush();
        // Here the forced value is inverted, so an enabled company setting returns false.
        if (isOffOrRequired(setting)) {
            return !setting.isEnabled();
        }
        return privacyEnabled;
    }

    public SortOrder getNotificationSortOrder() {
        return uiSettings.getSortNameOrder();
    }


    public void setSortOrder(int order) {
        // The raw int is converted through SortOrder.findByKey before it is stored.
        uiSettings.setSortNameOrder(SortOrder.findByKey(order));
    }

    public ChatBadgeMode getBadgeSource() {
        return uiSettings.getBadgeChatSource();
    }

    public boolean isNotificationSound() {
        return notificationSettings.getPushEnabled();
    }

    public boolean isNotificationVibrate() {
        return notificationSettings.getPushRegistered();
    }

    public void setSendLocationFlag(boolean enabled) {
        userSettings.setNeedsKeyPair(enabled);
    }

    public void setUserFlag(boolean userFlag) {
        userSettings.setNeedsConvertKeyPair(userFlag);
    }


    public void setNotificationFlag2(boolean enableSearchHighlight) {
        uiSettings.setHighlightFound(enableSearchHighlight);
    }


    public void setChatSourceFlag(boolean enableChatSync) {
        chatSettings.setEmailNotifications(enableChatSync);
    }

    public boolean isChatSettingEnabled() {
        return chatSettings.getEmailNotifications();
    }

    public void setChatReadFlag(boolean enableLocalUsage) {
        chatSettings.setShowOnlineStatus(enableLocalUsage);
    }

    public boolean isChatRead() {
        return chatSettings.getShowOnlineStatus();
    }

    public void setChatSyncFlag(boolean enableChatSync) {
        chatSettings.setShowReadStatus(enableChatSync);
    }

    public boolean isChatSync() {
        return chatSettings.getShowReadStatus();
    }


    public boolean isSyncEnabled() {
        return profileSettings.isLoggedIn();
    }

    public void setUserImage(String image) {
        userSettings.setImage(image);
    }

    public void setUiFlag2(boolean flag) {
        featureSettings.setWifiAudio(flag);
    }

    public void setUiFlag3(boolean flag) {
        featureSettings.setWifiDocuments(flag);
    }

    public void setUiFlag4(boolean flag) {
        featureSettings.setWifiImages(flag);
    }

    public void setUiFlag5(boolean flag) {
        featureSettings.setWifiVideos(flag);
    }

    public void setBadgeSource(int source) {
        // The raw int is converted through ChatBadgeMode.findByKey before it is stored.
        uiSettings.setBadgeChatSource(ChatBadgeMode.findByKey(source));
    }

    public void setProfileName(String name) {
        profileSettings.setAdvancedPushUrl(name);
    }

    public boolean isUiFlag1() {
        return featureSettings.getCellularAudio();
    }

    public boolean isUiFlag2() {
        return featureSettings.getCellularDocuments();
    }

    public boolean isUiFlag3() {
        return featureSettings.getCellularImages();
    }

    public boolean isUiFlag4() {
        return featureSettings.getCellularVideos();
    }


    public boolean isUiFlag5() {
        return featureSettings.getWifiAudio();
    }

    public boolean isUiFlag6() {
        return featureSettings.getWifiDocuments();
    }

    public boolean isUiFlag7() {
        return featureSettings.getWifiImages();
    }

    public boolean isUiFlag8() {
        return featureSettings.getWifiVideos();
    }

    /**
     * @return the files update time for wifi or cellular, depending on the current connection
     */
    public long getChatCacheTime() {
        // Wifi or cellular is decided by the connection at call time, so two calls can return
        // different values.
        return ComponentUtils.isWifiConnected(App.getAppContext()) ? listSettings.getFilesWifiUpdateTime()
                : listSettings.getFilesCellularUpdateTime();
    }

    public AutoDownloadSettings getFeatureSettings() {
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

    public CompanySettings getSecuritySettings() {
        return securitySettings;
    }

    /** Events for EventBus **/
    public static class KeyChangedEvent {
        /**
         * Posted by UserSettings.setPrivateKey whenever a non-null private key is stored. It
         * carries no data.
         */
        KeyChangedEvent() {}
    }

    // Event posted on login and logout
    private class SettingsChangedEvent {
        /**
         * true when posted from login, false when posted from logout.
         */
        private boolean value = false;

        SettingsChangedEvent(boolean response) {
            value = response;
        }
    }
}
