/*
 * Enum singleton that gives screens one entry point to the chat, user, notification, message, file
 * and company managers, passing each clear, lookup, insert and update call on to them. The
 * constructor starts a background HandlerThread and subscribes to the socket and company event
 * buses, so reconnects and company updates reach this object. A reconnect runs updateAll on the
 * AsyncTask thread pool: the managers refresh in turn, then company settings are fetched, then the
 * private key. After a company settings fetch, or a company update for the selected company, the
 * shared task runnable is posted to the background handler, where it fetches the key again and
 * builds a PermissionChecker.
 */
package de.weldetia.stashcat.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.database.StatusStorage;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SendService;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.permissiondialogs.EncryptionKeyDialog;
import de.weldetia.stashcat.permissiondialogs.PermissionChecker;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.settings2.UserSettings;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.crypto.KeyWrapper;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.d.company.CompanyIdParams;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public enum DataHolder
{
    /**
     * The only instance. Enum construction runs the constructor below once, on first use of the
     * class.
     */
    INSTANCE;


    private static final String TAG = "DataHolder";

    private ChatManager chatDataManager;
    private FileDataManager fileDataManager;
    private UserManager userDataManager;
    private NotificationDataManager notificationDataManager;
    private MessageDataManager messageDataManager;
    private CompanyDataManager companyDataManager;
    /**
     * Captured once when the enum is initialised. updateCompanySettings reads through this field,
     * while the other methods call App.getFileCache() each time.
     */
    private SettingsManager settings = App.getFileCache();
    /**
     * Holds the latest PermissionChecker built by task. onOrientationChanged dismisses its
     * dialogs.
     */
    private PermissionChecker settingController;
    /**
     * initCompanySettingsUpdate posts task only while this is false.
     */
    private Boolean isSettingProceed = false;

    /**
     * Bound to mHandlerThread's looper in the constructor, so task and its retries run off the
     * main thread.
     */
    private Handler handler;
    /**
     * Each run fetches the private key and builds a new PermissionChecker. A reject re-posts this
     * task 2 s later, so it keeps retrying until an accept removes any pending run from the handler.
     */
    private Runnable task = new Runnable()
    {

        @Override
        public void run()
        {
            updatePrivateKey();
            settingController = new PermissionChecker(new PermissionChecker.CheckListener()
            {
                @Override
                public void onAccept()
                {
                    handler.removeCallbacks(task);
                }

                @Override
                public void onReject()
                {
                    handler.postDelayed(task, 2000);
                }
            });

        }
    };
    private HandlerThread mHandlerThread;


    DataHolder()
    {
        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        handler = new Handler(mHandlerThread.getLooper());
        // Registering makes the @Subscribe methods below receive socket and company events. Because it
        // happens in the constructor, it happens once, on first use of INSTANCE.
        SocketManager.eventBus.register(this);
        chatDataManager = ChatManager.INSTANCE;
        userDataManager = UserManager.INSTANCE;
        notificationDataManager = NotificationDataManager.INSTANCE;
        messageDataManager = MessageDataManager.INSTANCE;
        fileDataManager = FileDataManager.INSTANCE;
        companyDataManager = CompanyDataManager.INSTANCE;
        // A second registration, on the company bus, which delivers CompaniesUpdatedEvent to
        // onCompanyUpdated.
        CompanyDataManager.getEventBus().register(this);
    }

    /**
     * Fetches company settings, then queues task 1 s later when the selected company id matches
     * the session company id. The callback ignores the success flag, so a failed fetch queues the
     * task as well. Both updateAll and updateCompanyChange call this last.
     */
    private void initCompanySettingsUpdate() {
        updateCompanySettings(result -> {
            if (App.getFileCache().getSelectedCompanyId() == App.getFileCache().getSessionSettings().getCompanyId())
            {
                if (!isSettingProceed)
                    handler.postDelayed(task, 1000);
            }
        });
    }


    /**
     * Does nothing when no activity is current, so SendService is started only from a foreground
     * activity.
     */
    private static void startSendServiceInActivity()
    {
        final Activity activity = App.getCurrentActivity();
        if(activity != null)
        {
            Intent sendService = new Intent(activity, SendService.class);
            activity.startService(sendService);
        }
    }

    /**
     * Only the first matching branch runs. A changed creation time replaces the stored keys. If
     * the time is the same, a version-2 key that is not PEM is marked for conversion; for example,
     * time equal, keyVersion 2 and a non-PEM key set needsConvertKeyPair. Failing that, a stored
     * version 1 with a PEM key is raised to 2. The encryption check dialog runs afterwards in
     * every case.
     */
    private static void handleKeyUpdate(String apiPath, String old_priv, String old_pub, String old_keyid, long keyCreationTime, boolean fromStashcat, final long keyVersion) {
        UserSettings userSettings = App.getFileCache().getUserSettings();
        if (keyCreationTime != userSettings.getKeyCreationTime()) {
            KeyWrapper.updateKeys(old_priv, old_pub, old_keyid, keyCreationTime, fromStashcat, keyVersion, "");
        } else if (keyVersion == 2L && !CryptoUtils.isPrivateKeyPem(old_priv)) {
            App.getFileCache().getUserSettings().setNeedsConvertKeyPair(true);
        } else if (userSettings.getKeyVersion() == 1L && CryptoUtils.isPrivateKeyPem(old_priv)) {
            userSettings.setKeyVersion(2L);
        }
        new EncryptionKeyDialog(App.getCurrentActivity()).setDismissListener(() -> {
        }).checkEncryption();
    }


    /**
     * Empties every manager and the search manager. companyDataManager is cleared without the null
     * check the others have.
     */
    public void clearAll()
    {
        if(chatDataManager != null)             chatDataManager.clear();
        if(notificationDataManager != null)     notificationDataManager.clear();
        if(userDataManager != null)             userDataManager.clear();
        if(fileDataManager != null)             fileDataManager.clear();
        if(messageDataManager != null)          messageDataManager.clear();
        companyDataManager.clear();
        SearchManager.INSTANCE.clear();
    }

    /**
     * Drops only company-scoped data: channel chats, groups and company users. Conversations stay.
     * updateCompanyChange reloads what is cleared here.
     */
    public void clearCompanyChange()
    {
        if(chatDataManager != null)             chatDataManager.clearChat(RecipientType.Channel);
        if(userDataManager != null)
        {
            userDataManager.clearGroups();
            userDataManager.clearUsersCompanyChange();
        }
    }

    /**
     * These lookups return null both when the manager field is null and when ChatManager finds no
     * match.
     */
    @Nullable
    public Channel getChannel(long chatId)
    {
        return chatDataManager != null ?
            chatDataManager.getChannel(chatId) : null;
    }

    @Nullable
    public Conversation getConversation(long chatId)
    {
        return chatDataManager != null ?
            chatDataManager.getConversation(chatId) : null;
    }

    @Nullable
    public Conversation getConversationByUserId(long userId)
    {
        return chatDataManager != null ?
            chatDataManager.getConversationByUserId(userId) : null;
    }

    /**
     * Array overload for a conversation identified by several user ids, resolved by ChatManager.
     */
    @Nullable
    public Conversation getConversationByUserId(long[] userIds)
    {
        return chatDataManager != null ?
            chatDataManager.getConversationByUserId(userIds) : null;

    }

    /**
     * Returns an empty string instead of null when there is no manager. Note the argument order is
     * swapped for getEncryptionKey(forType, chatId).
     */
    public String getDecryptedChatKey(long chatId, RecipientType forType)
    {
        return chatDataManager != null ?
            chatDataManager.getEncryptionKey(forType, chatId) : "";
    }

    /**
     * Returns a new empty list instead of null, so callers can iterate without a check.
     */
    public ArrayList<Notification> getNotifications()
    {
        return notificationDataManager != null ?
            notificationDataManager.getNotificationsArray() : new ArrayList<>();
    }

    public void insertChannel(Channel channel)
    {
        if(chatDataManager != null)
            chatDataManager.insertChat(channel);
    }
    public void insertConversation(Conversation conversation)
    {
        if(chatDataManager != null)
            chatDataManager.insertChat(conversation);
    }
    @Subscribe
    public void onCompanyUpdated(CompanyDataManager.CompaniesUpdatedEvent event) {
        // Iterates a copy of the event's companies. The company whose id equals the cached
        // getSelectedCompanyId value and that carries settings resets PermissionChecker's showing
        // flag and queues the check task 2 s out.
        ArrayList<Company> companiesArray = new ArrayList<>(event.getCompanies());
        long companyId =  App.getFileCache().getSelectedCompanyId();
        for (Company company : companiesArray) {

            if (company.getId() == companyId && company.getSettings() != null) {
                PermissionChecker.setShowing(false);
                // Handler.postDelayed does not merge duplicate posts, so each matching event adds
                // another pending run of task.
                handler.postDelayed(task, 2000);

            }

        }
    }
    /**
     * Only logs. Data is refreshed on the reconnect event, not here.
     */
    @Subscribe
    public void onDisconnected(TransferPayloads.ConnectionLostEvent payload) {
        StashLog.i("DataHolder", "Socket Disconnected");

    }

    /**
     * Dismisses the latest checker's dialogs so they are not left attached to the old window.
     */
    public void onOrientationChanged() {
        if (settingController != null) {
            settingController.dismissAll();
        }
    }




    /**
     * After a reconnect the data is refreshed first, then SendService is started if it is not
     * running.
     */
    @Subscribe
    public void onReconnected(TransferPayloads.ReconnectedEvent payload) {
        updateAll();
        startSendService();
    }
    public void removeChannel(long chatId)
    {
        if(chatDataManager != null)
            chatDataManager.removeChat(RecipientType.Channel, chatId);
    }
    /**
     * Starts the service only when SendService.isRunning is false. The debug line is logged on
     * both paths.
     */
    public void startSendService()
    {
        if(!SendService.isRunning)
        {
            startSendServiceInActivity();
        }
        StashLog.d(TAG, "SendService was running");

    }

    /**
     * All steps run in order inside one pool task. Manager refreshes come first, then company
     * settings and the private key fetch.
     */
    public void updateAll()
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
        {
            StashLog.d(TAG, "UpdateAll");
            if(chatDataManager != null)
                chatDataManager.updateChats();
            if(notificationDataManager != null)
                notificationDataManager.updateNotifications(true);
            if(userDataManager != null)
                userDataManager.update();
            if(fileDataManager != null)
                fileDataManager.updateFiles();
            if(companyDataManager != null)
                companyDataManager.updateCompanies();
            initCompanySettingsUpdate();
            updatePrivateKey();
        });
    }
    public void updateChannel(Channel channel)
    {
        if(chatDataManager != null)
            chatDataManager.updateChat(channel);
    }
    /**
     * Channels and users are first loaded from the local database, then refreshed from the server,
     * before company settings are fetched again.
     */
    public void updateCompanyChange()
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
        {
            if(chatDataManager != null)
            {
                chatDataManager.getChannelsFromDB();
                chatDataManager.updateChannels();
            }
            if(userDataManager != null)
            {
                userDataManager.initFromDB();
                userDataManager.update();
            }
            initCompanySettingsUpdate();
        });
    }

    /**
     * Fetches company data for the id in settings.getSelectedCompanyId(). On success it stores
     * that data in socket settings only when the session company id is not -1, always saves the
     * statuses, then reports true. On error it reports false. callback may be null.
     */
    public void updateCompanySettings(@Nullable CompanySettingsCallback callback)
    {
        ApiClient client = ApiProvider.getApiClient();

        // Uses the selected company id at call time, so call this after the selection changes.
        CompanyIdParams params =
                new CompanyIdParams(settings.getSelectedCompanyId());

        client.getCompanyApi()
                .getCompanySettings(params,
                  privateCompanyData ->
                  {
                      if (settings.getSessionSettings().getCompanyId() != -1) {
                          settings.getCompanySettings().setCompanyData(privateCompanyData);
                      }
                      new StatusStorage(App.getAppContext()).saveStatuses(privateCompanyData.getStatuses());
                      if(callback != null)
                      {
                          callback.onResult(true);
                      }
                  },
                  error -> {
                      if (callback != null) {
                          callback.onResult(false);
                      }
                  });

    }

    public void updateConversation(Conversation conversation)
    {
        if(chatDataManager != null)
            chatDataManager.updateChat(conversation);
    }

    /**
     * The lambda reorders the values: publicKey goes to old_pub and salt to old_keyid. API errors
     * go to ComponentUtils.handleApiError.
     */
    public void updatePrivateKey() {
        ApiProvider.getApiClient().getMessageApi().getPrivateKey(new BaseRequest(),
                (userId, privateKey, salt, publicKey, time, deleted, keyVersion) ->
                        handleKeyUpdate(userId, privateKey, publicKey, salt, time, deleted, keyVersion),
                ComponentUtils::handleApiError);
    }

    /**
     * Refreshes conversations, files, notifications and companies. Unlike updateAll, it skips
     * channels, users, company settings and the key fetch.
     */
    public void updateStickyManagers()
    {

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
        {
            if(chatDataManager != null)
                chatDataManager.updateConversations();
            if(fileDataManager != null)
                fileDataManager.updateFiles();
            if(notificationDataManager != null)
                notificationDataManager.updateNotifications(true);
            if(companyDataManager != null)
                companyDataManager.updateCompanies();
        });
    }
    public interface CompanySettingsCallback
    {
        /**
         * true once the settings are stored, false when the request fails.
         */
        void onResult(boolean successful);
    }
}
