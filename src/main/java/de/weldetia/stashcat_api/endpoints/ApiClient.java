/*
 * Keeps one process-wide client that builds every endpoint service for a pair of hosts and hands
 * the services out through getters. getInstance creates the client on first use, or again when
 * either host changes. The constructor prefixes both hosts with https and calls initServices,
 * which creates one ConnectionManager and passes it to the HTTP services. All services and URLs
 * live in static fields, so building a new client also changes what an older instance's getters
 * return.
 */
package de.weldetia.stashcat_api.endpoints;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.network.ApiRequestTask;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import org.json.JSONObject;

public class ApiClient {

    private static ApiClient instance = null;
    private static String baseUrl;
    private static String pushUrl;
    private static ConnectionManager connectionManager;
    private static AuthApi pushApi;
    private static CompanyApi companyApi;
    private static ChannelApi chatApi;
    private static MessageApi groupApi;
    private static SecurityApi messageApi;
    private static UserApi userApi;
    private static PushApi notificationApi;
    private static SocketConnection pushRegistrationApi;
    private static FileApi fileApi;
    private static AccountApi accountApi;
    private static NotificationApi contactApi;
    private static TagApi taskApi;
    private static SearchApi reportApi;
    private static RegisterApi meetingApi;
    private static PaymentApi logApi;
    private static GroupApi searchApi;
    private static boolean initialized = false;
    private final String tag = this.getClass().getSimpleName();

    public interface OnResultListener {
        void onResult(boolean valid);
    }

    /**
     * Creates a new instance of the api client.
     *
     * @param host To connect to the API
     * @param push To connect to the push server
     * @see ApiClient#getInstance(String, String)
     */
    protected ApiClient(String host, String push) {
        initialized = true;
        // Hosts are expected without a scheme; the prefix is added here, and getInstance compares
        // against this prefixed form.
        baseUrl = "https://" + host;
        pushUrl = "https://" + push;
        StashLog.d(tag, "BaseURL: " + baseUrl);
        StashLog.d(tag, "BasePushURL: " + pushUrl);
        initServices(baseUrl, pushUrl);
    }

    /**
     * Returns the static instance of the api client. If this instance does not exist or was
     * created for other hosts, a new client will be created.
     *
     * @param api_urlLong api host
     * @param api_url push host
     * @return the api instance
     * @see ApiClient#ApiClient(String, String)
     */
    public static ApiClient getInstance(String api_urlLong, String api_url) {
        // Both comparisons ignore letter case, so hosts that differ only in case reuse the
        // existing instance. Changing either host builds a new client and a new ConnectionManager,
        // and nothing here cancels tasks still running on the old manager.
        if (instance == null || !("https://" + api_urlLong).equalsIgnoreCase(baseUrl)
                || !("https://" + api_url).equalsIgnoreCase(pushUrl)) {
            instance = new ApiClient(api_urlLong, api_url);
        }
        return instance;
    }

    /**
     * Stored in a static field of ConnectionManager, so the listener stays in place when
     * getInstance replaces the client.
     */
    public static void setConnectionListener(ConnectionManager.OnCancelListener listener) {
        ConnectionManager.setCancelListener(listener);
    }

    /**
     * Gets instance api instance.
     * <p>
     * Will return null if the api client was not initialized.
     *
     * @return the api instance
     */
    @Nullable
    public static ApiClient peekInstance() {
        return instance;
    }

    private void initServices(String longUrl, String url) {
        // Every service built with this manager shares it, so one cancelAll on it stops their
        // pending requests together.
        connectionManager = new ConnectionManager();
        pushApi = new AuthApi(connectionManager, longUrl);
        companyApi = new CompanyApi(connectionManager, longUrl);
        chatApi = new ChannelApi(connectionManager, longUrl);
        groupApi = new MessageApi(connectionManager, longUrl);
        messageApi = new SecurityApi(connectionManager, longUrl);
        userApi = new UserApi(connectionManager, longUrl);
        notificationApi = new PushApi(connectionManager, longUrl);
        // SocketConnection is the only service built from the push URL, and PaymentApi receives no
        // URL at all.
        pushRegistrationApi = new SocketConnection(url);
        fileApi = new FileApi(connectionManager, longUrl);
        accountApi = new AccountApi(connectionManager, longUrl);
        contactApi = new NotificationApi(connectionManager, longUrl);
        taskApi = new TagApi(connectionManager, longUrl);
        reportApi = new SearchApi(connectionManager, longUrl);
        meetingApi = new RegisterApi(connectionManager, longUrl);
        logApi = new PaymentApi(connectionManager);
        searchApi = new GroupApi(connectionManager, longUrl);
    }

    /**
     * Trys to cancel all running network tasks.
     */
    public void cancelAll() {
        // Only requests started through the shared ConnectionManager are reached; the
        // ApiRequestTask in checkStatus is not handed to it.
        connectionManager.cancelAll();
    }

    public void checkStatus(String host, final OnResultListener listener,
                            ApiRequestTask.ApiResultCallback failureListener) {
        // The status check goes to the host passed in here, not to the stored base URL.
        new ApiRequestTask(host, c -> {

            JSONObject jsonStatus = c.optJSONObject("status");
            // A missing "status" object or "value" key yields null, which is reported to
            // failureListener as a ContentInfo with ApiErrorCode.ERROR. Any other value goes to
            // listener, and only "ok" in any letter case gives true: "OK" gives true, while "down"
            // gives false.
            String value = jsonStatus != null ? jsonStatus.optString("value", null) : null;

            if (value != null) {
                boolean valueOk = value.equalsIgnoreCase("ok");
                listener.onResult(valueOk);
            } else {
                failureListener.onResult(new ContentInfo(ApiErrorCode.ERROR));
            }
        }, failureListener).execute();
    }

    public CompanyApi getCompanyApi() {
        return companyApi;
    }

    public ChannelApi getChatApi() {
        return chatApi;
    }

    public SecurityApi getMessageApi() {
        return messageApi;
    }

    public AuthApi getPushApi() {
        return pushApi;
    }

    public MessageApi getGroupApi() {
        return groupApi;
    }

    public UserApi getUserApi() {
        return userApi;
    }

    public PushApi getNotificationApi() {
        return notificationApi;
    }

    public SocketConnection getPushRegistrationApi() {
        return pushRegistrationApi;
    }

    public FileApi getFileApi() {
        return fileApi;
    }

    public AccountApi getAccountApi() {
        return accountApi;
    }

    public NotificationApi getContactApi() {
        return contactApi;
    }

    public TagApi getTaskApi() {
        return taskApi;
    }

    public SearchApi getReportApi() {
        return reportApi;
    }

    public RegisterApi getMeetingApi() {
        return meetingApi;
    }

    public PaymentApi getLogApi() {
        return logApi;
    }

    public GroupApi getSearchApi() {
        return searchApi;
    }
}
