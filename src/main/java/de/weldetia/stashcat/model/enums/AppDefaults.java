/*
 * Groups the app's fallback settings as static constants on a single-constant enum, so INSTANCE is
 * never needed to read them. Names are prefixed by area: notifications, login and server
 * addresses, proxy, privacy, user keys, media and data, UI sorting and badges, account, company
 * settings, socket service, cert store and file lists. Several values are ids taken from other
 * enums rather than literals, which ties these defaults to those enums' ids.
 */
package de.weldetia.stashcat.model.enums;

import de.weldetia.stashcat_api.model.f.NotificationSetting;

/**
 * Enum to get the default values and constants that are used in the app.
 */

public enum AppDefaults {
    INSTANCE;

    public static final boolean NOTIFICATION_PUSH_ENABLED = true;
    public static final boolean NOTIFICATION_PUSH_REGISTERED = false;
    public static final boolean NOTIFICATION_PUSH_CENSORED = false;
    public static final boolean NOTIFICATION_WAS_PUSH_INFO_SHOWN = false;

    public static final boolean LOGIN_USING_ADVANCED_URL_SETTINGS = false;
    /**
     * The two advanced addresses below are exactly LOGIN_BASE_API_PREFIX and
     * LOGIN_BASE_PUSH_PREFIX joined to this base, and LOGIN_SERVER_URL reuses the advanced API
     * address.
     */
    public static final String LOGIN_BASE_SERVER_URL = "chatservice.example";
    public static final String LOGIN_ADVANCED_API_URL = "api.chatservice.example";
    public static final String LOGIN_ADVANCED_PUSH_URL = "push.chatservice.example";
    public static final String LOGIN_SERVER_URL = LOGIN_ADVANCED_API_URL;
    public static final String LOGIN_BASE_API_PREFIX = "api.";
    public static final String LOGIN_BASE_PUSH_PREFIX = "push.";

    public static final boolean LOGIN_USING_PROXY = false;
    /**
     * Host and port default together to null and -1, in line with LOGIN_USING_PROXY being false.
     */
    public static final String PROXY_HOST = null;
    public static final int PROXY_PORT = -1;

    public static final boolean PRIVACY_PIN_ENABLED = false;
    public static final int PRIVACY_PIN_DELAY = -1;
    public static final boolean PRIVACY_SEND_LOCATION = false;
    public static final boolean PRIVACY_FINGERPRINT_ENABLED = true;

    public static final long USER_ID = -1L;
    public static final long USER_KEY_VERSION = 1L;
    public static final long USER_KEY_CREATION_TIME = 0;
    public static final boolean USER_NEEDS_TO_CONVERT_KEY_PAIR = false;
    public static final boolean USER_NEEDS_TO_DECRYPT_PRIVATE_KEY = false;
    public static final boolean USER_NEEDS_TO_GENERATE_KEYPAIR = false;

    /**
     * Calls such as ImageSize.MEDIUM.getTypeId() are not compile-time constants: they run when
     * AppDefaults is initialized, and they initialize the named enum first. Both image sizes
     * resolve to MEDIUM's id, 1920, so ImageSize.findByKey(1920) maps them back.
     */
    public static final int DATA_IMAGE_SIZE_WIFI = ImageSize.MEDIUM.getTypeId();
    public static final int DATA_IMAGE_SIZE_CELLULAR = ImageSize.MEDIUM.getTypeId();
    public static final boolean MEDIA_SETTINGS_WIFI_IMAGES = true;
    public static final boolean MEDIA_SETTINGS_CELLULAR_IMAGES = false;
    public static final boolean MEDIA_SETTINGS_WIFI_VIDEOS = true;
    public static final boolean MEDIA_SETTINGS_CELLULAR_VIDEOS = false;
    public static final boolean MEDIA_SETTINGS_WIFI_AUDIO = true;
    public static final boolean MEDIA_SETTINGS_CELLULAR_AUDIO = false;
    public static final boolean MEDIA_SETTINGS_WIFI_DOCUMENTS = true;
    public static final boolean MEDIA_SETTINGS_CELLULAR_DOCUMENTS = false;

    public static final int DATA_AUTO_UPDATE_FILES_TIME_WIFI = 300;
    /**
     * The cellular interval is six times the WiFi one (1800 against 300).
     */
    public static final int DATA_AUTO_UPDATE_FILES_TIME_CELLULAR = 1800;

    public static final long TIME_STORAGE_DEFAULT_TIME = 0;

    /**
     * Each of these resolves to 0: SortField.FIRST_NAME, SortOrder.UP and ChatBadgeMode.SECTION
     * below all carry id 0.
     */
    public static final int UI_SORT_NAME_TYPE = SortField.FIRST_NAME.getTypeId();
    public static final int UI_SORT_NAME_ORDER = SortOrder.UP.getTypeId();
    public static final boolean UI_BADGE_CHAT_HIDE_MUTED = false;
    public static final boolean UI_BADGE_OVERVIEW_HIDE_MUTED = false;
    public static final int UI_BADGE_CHAT_SOURCE = ChatBadgeMode.SECTION.getTypeId();
    public static final boolean UI_SEARCH_HIGHLIGHT_FOUND_MESSAGE = true;

    public static final long COMPANY_ID = -1L;
    public static final long COMPANY_MANAGER = -1L;
    public static final boolean ACCOUNT_SEND_EMAIL_NOTIFICATIONS = true;
    public static final boolean ACCOUNT_SHOW_ONLINE_STATUS = true;
    public static final boolean ACCOUNT_SHOW_READ_STATUS = true;

    public static final boolean COMPANY_IS_MEMBER = false;
    public static final boolean COMPANY_IS_ADMIN = false;
    public static final boolean COMPANY_ONLINE_PAYMENT = false;
    public static final boolean COMPANY_FREEMIUM = false;
    public static final long COMPANY_QUOTA = 0;
    public static final long COMPANY_USER_COUNT = 0;
    public static final int COMPANY_MAX_USERS = 0;
    /**
     * These string defaults hold NotificationSetting ids, so they follow whatever ids that enum
     * defines.
     */
    public static final String COMPANY_SETTINGS_DEVICE_ENCRYPTION = NotificationSetting.DEFAULT_ON.getTypeId();
    public static final boolean COMPANY_SETTINGS_ENCRYPTION = true;
    public static final boolean COMPANY_SETTINGS_ALLOW_UNENCRYPTED_CHANNELS = true;
    public static final boolean COMPANY_SETTINGS_CAN_CHANGE_PASSWORD = true;
    public static final boolean COMPANY_SETTINGS_CAN_CHANGE_EMAIL = true;
    public static final String COMPANY_SETTINGS_SEND_LOCATION = NotificationSetting.DEFAULT_OFF.getTypeId();
    public static final boolean COMPANY_SETTINGS_FILE_IMPORT = true;
    public static final boolean COMPANY_SETTINGS_FILE_EXPORT = true;
    public static final String COMPANY_SETTINGS_PIN_ENABLED = NotificationSetting.DEFAULT_OFF.getTypeId();
    public static final int COMPANY_SETTINGS_MAX_PIN_DELAY = -1;
    public static final boolean COMPANY_SETTINGS_SHARE_LINKS = true;
    public static final int COMPANY_SETTINGS_CLIENT_COUNT = -1;
    public static final String COMPANY_SETTINGS_CENSOR_PUSH = NotificationSetting.DEFAULT_ON.getTypeId();

    public static final boolean SOCKET_SERVICE_SETTING_IS_USING_SERVICE = false;

    public static final long LOGIN_CERTSTORE_VERSION = 0L;
    /**
     * The default cert store version of 0 is below this minimum of 2.
     */
    public static final long LOGIN_CERTSTORE_MIN_VERSION = 2L;
    /**
     * Both file list defaults are null rather than empty strings.
     */
    public static final String FILES_GALLERY_LISTS = null;
    public static final String FILES_CLOUD_LIST = null;
}
