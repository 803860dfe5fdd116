package de.weldetia.stashcat.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.database.ChatStore;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.other.SocketManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.channel.ChannelPagedRequest;
import de.weldetia.stashcat_api.request.channel.CompanyChannelRequest;
import de.weldetia.stashcat_api.request.channel.CompanyTimestampRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationRefRequest;
import de.weldetia.stashcat_api.request.conversation.FileListRequest;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ChatManager keeps the local channels and conversations up to date with the server and the
 * local database.
 * <p>
 * It emits various events via the event bus {@link #getEventBus()} to reflect changes of
 * {@link BaseChat} objects identified by id {@link BaseChat#getId()} and a {@link RecipientType}.
 * <p>
 * How to use:
 * You should register yourself on the event bus returned by getEventBus and handle any of the
 * produced events, for example a {@link ChatInsertedEvent},
 * or alternatively respond to the specific chat type, for example a {@link ChannelInsertedEvent}.
 * <p>
 *
 * @see MessageDataManager
 * @see ChatsUpdateFinishedEvent
 * @see ChannelsUpdateFinishedEvent
 * @see ConversationsUpdateFinishedEvent
 * @see ChatInsertedEvent
 * @see ChatRemovedEvent
 * @see ChatUpdatedEvent
 * @see ChannelsUpdatedEvent
 * @see ConversationsUpdatedEvent
 * @see ChannelUpdatedEvent
 * @see ConversationUpdatedEvent
 */
@SuppressLint ("UseSparseArrays")
public enum ChatManager {
    INSTANCE;
    private static final long minDifferenceBetweenUpdates = 30;
    private static final String TAG = ChatManager.class.getSimpleName();
    private static long currentChatId = -1;
    private static RecipientType currentChatType = RecipientType.NONE;
    private static com.google.common.eventbus.AsyncEventBus eventBus;
    ConcurrentHashMap<String, Long> decryptingKeys;
    private Map<Long, BaseChat> channels = new HashMap<>();
    private Map<Long, BaseChat> conversations = new HashMap<>();
    private ExecutorService channelDataExecutor;
    private ExecutorService conversationDataExecutor;
    private Date latestChannelUpdate;
    private Date latestConversationUpdate;
    public ConcurrentHashMap<Long, String> keysMapChannel = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, String> keysMapConversation = new ConcurrentHashMap<>();
    private boolean isUpdatingChannels = false;
    private boolean isUpdatingConversations = false;
    private int unreadChannels = 0;
    private int unreadConversations = 0;
    private volatile int toDecryptChats = 0;
    private KeyDecryptionListener chatKeyDecryptionStateListener = null;
    // key decryptions are spread over half of the available cores
    private ExecutorService cryptoExecutor = Executors.newFixedThreadPool (getCoresForCrypto (),
            new com.google.common.util.concurrent.ThreadFactoryBuilder ().setNameFormat ("chat-crypto-thread-%d").build ());

    ChatManager () {
        // initialize channelDataExecutor and conversationDataExecutor with one single thread each,
        // so the updates of one chat type run in sequence
        setExecutor (RecipientType.Conversation,
                     Executors.newFixedThreadPool (1, getThreadFactory (RecipientType.Conversation)));
        setExecutor (RecipientType.Channel,
                     Executors.newFixedThreadPool (1, getThreadFactory (RecipientType.Channel)));

        // register to receive events from the SocketManager
        SocketManager.eventBus.register (this);
        // register to receive events from the MessageDataManager
        // this is required to keep updated about the last messages inside channels and conversations.
        MessageDataManager.getEventBus ()
                      .register (this);
        // register to receive events from the SettingsManager (e.g. private key changes.)
        SettingsManager.bus.register (this);

        UserManager.getEventBus ().register(this);

        decryptingKeys = new ConcurrentHashMap<> ();
        // get channels and conversations from the local database
        getConversationsFromDB ();
        getChannelsFromDB ();
        // since all database objects are now loaded, decrypt their keys on the crypto executor.
        updateAllEncryptionKeys ();
    }

    private void addedChatKeyToDecrypt () {
        toDecryptChats++;
        if (chatKeyDecryptionStateListener != null) {
            chatKeyDecryptionStateListener.onKeyAdded (toDecryptChats, getChatCount ());
        }
    }

    private void deleteFiles (Collection<BaseChat> chats) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute (() -> {
            for (BaseChat c : chats) {
                ApiRequests.requestChannelFiles (new ChannelPagedRequest (c.getId (), 2000, 0), new ChannelCallbacks.FileListListener () {

                    @Override
                    public void onEmpty () {

                    }

                    @Override
                    public void onLoaded (List<File> apiFiles) {
                        long userId = App.getFileCache ()
                                         .getUserId ();
                        for (File f : apiFiles) {
                            long senderId = f.getSenderId ();
                            java.io.File localFile = FileCacheUtils.getLocalFile (f);
                            StashLog.d (TAG, "onFiles: %s", f.getName ());
                            if (!localFile.exists () || senderId == userId) {
                                continue;
                            }
                            boolean deleted = localFile.delete ();
                            if (deleted) {
                                StashLog.d (TAG, "deleteFiles: deleted %s", f.getName ());
                            } else {
                                StashLog.d (TAG, "deleteFiles: failed to delete %s", f.getName ());
                            }
                        }
                    }
                });

            }
        });
    }

    private void finishedChatKeyDecryption () {
        toDecryptChats--;
        if (chatKeyDecryptionStateListener != null) {
            chatKeyDecryptionStateListener.onKeyDecrypted (toDecryptChats, getChatCount ());
        }
    }

    private ChatStore getChatDatabaseUtils () {
        return new ChatStore (App.getAppContext ());
    }

    /**
     * @return half of the available processors, at least one.
     */
    private static int getCoresForCrypto () {
        int availableProcessors = Runtime.getRuntime ()
                                         .availableProcessors ();
        return availableProcessors >= 2 ?
               availableProcessors / 2 :
               1;
    }

    public static synchronized com.google.common.eventbus.AsyncEventBus getEventBus () {
        if (eventBus == null) {
            eventBus = new com.google.common.eventbus.AsyncEventBus (Executors.newCachedThreadPool (
                    new com.google.common.util.concurrent.ThreadFactoryBuilder ()
                            .setNameFormat (TAG + "-event-thread-%d")
                            .build ()));
        }
        return eventBus;
    }

    private int getUnreadChatCount (ArrayList<? extends BaseChat> array, RecipientType chatType) {
        return getUnreadChatCount (array, chatType, App.getFileCache ()
                                                       .getUiSettings ()
                                                       .isHideMutedChats ());
    }

    private int getUnreadChatCount (ArrayList<? extends BaseChat> array,
                                    RecipientType chatType,
                                    boolean ignoreArchivedChats) {
        int count = 0;
        Calendar cal = Calendar.getInstance ();
        for (BaseChat c : array) {
            if (ignoreArchivedChats && c.isArchived (cal)) {
                continue;
            }
            if (c != null && c.getType () > 0) {
                if (chatType != currentChatType || c.getId () != currentChatId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Updates the local chats of the given type with newChats on the executor of that type and
     * fires events to the event bus.
     *
     * @param chatType                  type of the chats to update
     * @param newChats                  chats to update
     * @param receivedChatsAreCompleted whether the received Chats are complete, i.e. missing
     *                                  objects correspond to chats that are not a part of
     *                                  this list anymore and get removed.
     */
    private void processChats (final RecipientType chatType,
                               final Collection<? extends BaseChat> newChats,
                               final boolean receivedChatsAreCompleted) {
        // the single threaded executor of the chat type keeps all updates in sequence
        getExecutor (chatType).execute (() -> {
            // get our saved chats
            final Map<Long, BaseChat> localChats = getChatMap (chatType);
            // make them to our set of chats that are missing.
            // For now, we treat all chats as missing, the received ones get removed later on.
            // Note: this is a copy, so the map itself is not modified here.
            Set<BaseChat> missingChats = new HashSet<> (localChats.values ());
            // make a list of our newly received chats.
            final ArrayList<BaseChat> filteredNewChats = new ArrayList<> (newChats);
            // changedChats: the known chats that have changed since the last update.
            ArrayList<BaseChat> changedChats = new ArrayList<> ();
            // chatIntersection: the received chats that we have saved before.
            HashSet<BaseChat> chatIntersection = new HashSet<> (filteredNewChats);

            chatIntersection.retainAll (missingChats);
            // we can now remove all those elements from the filteredNewChats that we have saved before.
            filteredNewChats.removeAll (chatIntersection);
            // and remove all from missingChats that were found on the server.
            missingChats.removeAll (chatIntersection);
            // now, for every chat that we got from the server and have saved before, we
            // check, if we got new information for that chat.
            for (BaseChat chat : chatIntersection) {
                long chatId = chat.getId ();
                BaseChat localChat = localChats.get (chatId);
                // decrypt the key again, if it has changed or is not known yet.
                if (localChat == null || localChat.hasDifferentKey (chat) || !getKeysMap (chat.getChatInfo ()).containsKey (
                        chatId)) {
                    updateEncryptionKeyAsync (chat);
                }

                if (chat.getName ()
                        .isEmpty ()) {
                    updateNeededChatProperties (chat);
                }

                // default to true, so chats without a local counterpart count as changed.
                boolean chatHasChanged = true;

                if (localChat != null) {
                    // merge the local chat data into the received chat object.
                    chat.mergeFrom (localChat);
                    chatHasChanged = localChat.hasChanged (chat);
                }
                if (chatHasChanged) {
                    changedChats.add (chat);
                    MessageDataManager.INSTANCE.updateLastMessageIfNewer (localChat, chat);
                }
            }
            // new chats need their keys and names as well
            for (BaseChat chat : filteredNewChats) {
                updateEncryptionKeyAsync (chat);
                if (chat.getName ()
                        .isEmpty ()) {
                    updateNeededChatProperties (chat);
                }
            }

            // only remove the missingChats, if we were given a completed list of chats.
            if (!receivedChatsAreCompleted) {
                missingChats = new HashSet<> ();
            }

            removeChats (missingChats, localChats);

            // update our local memory first and notify the receivers, the database is written afterwards.
            // note that the lists only contain new, changed or missing chats, so receivers may get
            // empty lists.
            putChats (filteredNewChats, localChats);
            putChats (changedChats, localChats);

            if (filteredNewChats.size () > 0 || changedChats.size () > 0 || missingChats.size () > 0) {
                signaliseChatsUpdated (chatType,
                                       filteredNewChats,
                                       changedChats,
                                       new ArrayList<> (missingChats));
            }
            // regardless of whether there was a change, always signalise that chats have been updated.
            signaliseChatsUpdatedFinished (chatType);
            signaliseUnreadChatsIfChanged (chatType);

            // remove all chats that are no longer on the server from the database, together with
            // their messages and, for channels, their cached files.
            // this happens after all receivers are notified.
            if (missingChats.size () > 0 && receivedChatsAreCompleted) {
                ArrayList<BaseChat> missingChatsList = new ArrayList<> (missingChats);
                if (chatType == RecipientType.Channel) {
                    deleteFiles (missingChatsList);
                }
                removeChatsFromDB (missingChatsList);
                MessageDataManager.INSTANCE.removeChatMessages (missingChatsList);
            }

            // save completely new chats, i.e. everything that we didn't have before.
            if (filteredNewChats.size () > 0) {
                insertOrUpdateChatsInDB (filteredNewChats);
            }
            // also update the db instance of those chats that changed
            if (changedChats.size () > 0) {
                insertOrUpdateChatsInDB (changedChats);
            }

            setIsUpdating (chatType, false);
        });
    }

    private void putChats (final Collection<BaseChat> chatsToPut, Map<Long, BaseChat> localChats) {
        for (BaseChat c : chatsToPut) {
            localChats.put (c.getId (), c);
        }
    }

    private void removeChats (final Collection<BaseChat> badChats, Map<Long, BaseChat> localChats) {
        for (BaseChat c : badChats) {
            localChats.remove (c.getId ());
        }
    }

    private void setIsUpdating (RecipientType chatType, boolean isUpdating) {
        switch (chatType) {
            case Channel:
                isUpdatingChannels = isUpdating;
                break;
            case Conversation:
                isUpdatingConversations = isUpdating;
                break;
        }
    }

    private void updateNeededChatProperties (BaseChat chat) {
        if (chat.getChatInfo () == RecipientType.Conversation && chat.getName ()
                                                                     .isEmpty ()) {
            ArrayList<User> members = UserManager.INSTANCE.getUsersFromArray (chat.getUserIds ());
            ((Conversation) chat).updateName (members);
        }
    }

    /**
     * This adds to a chat's unread counter.
     *
     * @param chatId   the given chat's id
     * @param chatType the chat's type
     * @param addCount what to add to the unread counter
     */
    public void addUnread (long chatId, RecipientType chatType, int addCount) {
        BaseChat c = getChat (chatId, chatType);
        if (c != null) {
            c = c.copy ();
            c.setType (c.getType () + addCount);
            updateChat (c);
        }
    }

    public void clear () {
        clearChat (RecipientType.Channel);
        clearChat (RecipientType.Conversation);
    }

    public void clearChat (RecipientType chatType) {
        ExecutorService executor = getExecutorService (chatType);
        if (executor != null) {
            setExecutor (chatType, Executors.newFixedThreadPool (1, getThreadFactory (chatType)));
            executor.shutdownNow ();
        }

        setChatMap (chatType, new HashMap<> ());
        setKeysMap (chatType, new ConcurrentHashMap<> ());

        switch (chatType) {
            case Channel:
                latestChannelUpdate = null;
                unreadChannels = 0;
                break;
            case Conversation:
                latestConversationUpdate = null;
                unreadConversations = 0;
                break;
        }
        setIsUpdating (chatType, false);
        signaliseChatsCleared (chatType);
    }

    /**
     * Reset's a chat's unread messages to 0.
     *
     * @param chatId   the given chat's id
     * @param chatType the chat's type
     */
    public void clearUnread (long chatId, RecipientType chatType) {
        BaseChat c = getChat (chatId, chatType);
        if (c != null && c.getType () != 0) {
            c = c.copy ();
            c.setType (0);
            updateChat (c);
        }
    }

    public Channel getChannel (long channelId) {
        return (Channel) channels.get (channelId);
    }

    public ArrayList<Channel> getChannelsArray () {
        // copy the values into a new list and cast them, relying on the map
        // only holding channels
        return new ArrayList<> ((Collection<? extends Channel>) (Collection<?>) channels.values ());
    }

    public void getChannelsFromDB () {
        ArrayList dbChannels = getChatDatabaseUtils ().getChannelsByCompany (App.getFileCache ()
                                                                                .getSelectedCompanyId ());
        putChats (dbChannels, channels);
        signaliseChatsUpdated (RecipientType.Channel, dbChannels, new ArrayList<> (), new ArrayList<> ());
        signaliseUnreadChatsIfChanged (RecipientType.Channel);
    }

    /**
     * Gets the chat with the current id from the local data only, this may also return null even
     * though a chat exists on the server.
     *
     * @param chatId   the id of the chat
     * @param chatType of the chat, see {@link RecipientType}
     * @return a suiting Instance of the Chat, or null if not existing locally
     */
    @Nullable
    public BaseChat getChat (long chatId, RecipientType chatType) {
        Map<Long, BaseChat> map = getChatMap (chatType);
        return map != null ? map.get (chatId) : null;
    }

    /**
     * Gets the chat with the current id from the local data or requests it, if it is not existing.
     *
     * @param chatId   the id of the chat
     * @param chatType of the chat, see {@link RecipientType}
     * @param callback the callback interface that allows to receive the loaded chat data.
     *                 its {@link ChatLoadCallback#onChatLoaded(BaseChat)} might get called from a
     *                 non Main UI Thread.
     */
    public void getChat (long chatId, RecipientType chatType, ChatLoadCallback callback) {
        BaseChat localChat = getChatLocal (chatId, chatType);
        if (localChat == null) {
            updateChatFromServer (chatType, chatId, callback);
        } else {
            callback.onChatLoaded (localChat);
        }
    }

    @Nullable
    public BaseChat getChatCopy (long chatId, RecipientType chatType) {
        BaseChat chat = getChat (chatId, chatType);
        return chat != null ? chat.copy () : null;
    }

    public long getChatCount () {
        return conversations.size () + channels.size ();
    }

    @Nullable
    public BaseChat getChatFromDB (RecipientType chatType, long chatId) {
        BaseChat chat = null;
        switch (chatType) {
            case Channel:
                chat = getChatDatabaseUtils ().getChannel (chatId);
                break;
            case Conversation:
                chat = getChatDatabaseUtils ().getConversation (chatId);
                break;
        }
        return chat;
    }

    /**
     * Gets the chat with the given id and type from our local list or the database.
     *
     * @param chatId   the given chat's id
     * @param chatType corresponding chat type
     * @return if existing, {@link BaseChat}
     */
    @Nullable
    public BaseChat getChatLocal (long chatId, RecipientType chatType) {
        BaseChat c = getChat (chatId, chatType);
        if (c == null) {
            c = getChatFromDB (chatType, chatId);
        }
        return c;
    }

    public Map<Long, BaseChat> getChatMap (RecipientType chatType) {
        Map<Long, BaseChat> chatMap;
        switch (chatType) {
            case Channel:
                chatMap = channels;
                break;
            case Conversation:
                chatMap = conversations;
                break;
            default:
                chatMap = new HashMap<> ();
        }
        return chatMap;
    }

    public ArrayList<BaseChat> getChatsArray (RecipientType chatType) {
        Map<Long, BaseChat> map = getChatMap (chatType);
        return map != null ? new ArrayList<> (map.values ()) : new ArrayList<> ();
    }

    public Conversation getConversation (long conversationId) {
        return (Conversation) conversations.get (conversationId);
    }

    /**
     * Returns a {@link Conversation} also known as direct message from the user id given.
     *
     * @param userId the member of this chat
     * @return a direct chat object
     */
    @Nullable
    public Conversation getConversationByUserId (long userId) {
        return getConversationByUserId (new long[]{ userId });
    }

    /**
     * Returns the {@link Conversation} whose members are exactly the user ids given. The
     * chat itself may consist of several users and be a general conversation.
     *
     * @param userIds the members of this chat
     * @return a direct chat object
     */
    @Nullable
    public Conversation getConversationByUserId (long[] userIds) {
        Conversation result = null;
        ArrayList<Conversation> chats = getConversationsArray ();
        ArrayList<Long> uids = new ArrayList<> (com.google.common.primitives.Longs.asList (userIds));

        for (Conversation conversation : chats) {
            ArrayList<Long> chatUids = conversation.getUserIds ();
            if (chatUids == null || chatUids.size () != userIds.length) {
                continue; // skip if not a possible result
            }
            if (userIds.length != chatUids.size ()) {
                continue;
            }
            // if not a subset, we skip
            if (!chatUids.containsAll (uids)) {
                continue;
            }
            if (!uids.containsAll (chatUids)) {
                continue;
            }

            result = conversation;
            break;
        }

        return result;
    }

    public ArrayList<Conversation> getConversationsArray () {
        // copy the values into a new list and cast them, relying on the map
        // only holding conversations
        return new ArrayList<> ((Collection<? extends Conversation>) (Collection<?>) conversations
                .values ());
    }

    public void getConversationsFromDB () {
        ArrayList dbConversations = getChatDatabaseUtils ().getConversations ();
        putChats (dbConversations, conversations);
        signaliseChatsUpdated (RecipientType.Conversation, dbConversations, new ArrayList<> (), new ArrayList<> ());
        signaliseUnreadChatsIfChanged (RecipientType.Conversation);
    }

    public long getCurrentChatId () {
        return currentChatId;
    }

    public RecipientType getCurrentChatType () {
        return currentChatType;
    }

    /**
     * @param chatId   the id of the chat
     * @param chatType of the chat, see {@link RecipientType}
     * @return the encryption key of the chat as a String
     */
    public String getEncryptionKey (RecipientType chatType, long chatId) {
        Map<Long, String> keysMap = getKeysMap (chatType);

        String key;
        if (keysMap.containsKey (chatId)) {
            key = keysMap.get (chatId);
        } else {
            BaseChat chat = getChat (chatId, chatType);
            if (chat != null) {
                updateEncryptionKeyAsync (chat);
                if (keysMap.containsKey (chatId)) {
                    return keysMap.get (chatId);
                }
            }
            key = "";
        }
        return key;
    }

    public Executor getExecutor (RecipientType chatType) {
        Executor executor;
        switch (chatType) {
            case Channel:
                executor = channelDataExecutor;
                break;
            case Conversation:
                executor = conversationDataExecutor;
                break;
            default:
                executor = AsyncTask.THREAD_POOL_EXECUTOR;
                break;
        }
        return executor;
    }

    public ExecutorService getExecutorService (RecipientType chatType) {
        ExecutorService executor = null;
        switch (chatType) {
            case Channel:
                executor = channelDataExecutor;
                break;
            case Conversation:
                executor = conversationDataExecutor;
                break;
        }
        return executor;
    }

    public Map<Long, String> getKeysMap (RecipientType chatType) {
        Map<Long, String> keysMap;
        switch (chatType) {
            case Channel:
                keysMap = keysMapChannel;
                break;
            case Conversation:
                keysMap = keysMapConversation;
                break;
            default:
                keysMap = new HashMap<> ();
        }
        return keysMap;
    }

    public ThreadFactory getThreadFactory (RecipientType chatType) {
        ThreadFactory factory;
        switch (chatType) {
            case Channel:
                factory = new com.google.common.util.concurrent.ThreadFactoryBuilder ().setNameFormat (TAG + "channel-data-thread-%d")
                                                         .build ();
                break;

            default:
                factory = new com.google.common.util.concurrent.ThreadFactoryBuilder ().setNameFormat (TAG + "conversation-data-thread-%d")
                                                         .build ();
                break;
        }
        return factory;
    }

    public int getUnreadChannels () {
        return unreadChannels;
    }

    public int getUnreadConversations () {
        return unreadConversations;
    }

    /**
     * Inserts the given chat in the list of chats.<br>
     * Should <b>only</b> be used for fresh chats, that aren't in the list yet.
     *
     * @param chat to be inserted
     */
    public void insertChat (BaseChat chat) {
        RecipientType chatType = chat.getChatInfo ();
        if (chat.getId () < 0) {
            return;
        }
        getExecutor (chatType).execute (() -> {
            Map<Long, BaseChat> chatMap = getChatMap (chatType);

            // only chats that are not in the chat list yet get added here
            if (!chatMap.containsKey (chat.getId ())) {
                updateNeededChatProperties (chat);
                boolean inWrongCompany =
                        chat.getChatInfo () == RecipientType.Channel && ((Channel) chat).getCompany () != App
                                .getFileCache ()
                                .getSelectedCompanyId ();

                if (!inWrongCompany) { // dont add elements which are in the wrong list
                    chatMap.put (chat.getId (), chat);
                    signaliseChatInserted (chat);
                }
                insertOrUpdateChatInDB (chat);
            }
        });
    }

    /**
     * Saves the Chat into the database, if its id is not negative.
     *
     * @param chat the chat object to insert
     * @see Conversation
     * @see Channel
     */
    public void insertOrUpdateChatInDB (BaseChat chat) {
        if (chat.getId () >= 0) {
            getChatDatabaseUtils ().saveChat (chat);
        }
    }

    /**
     * Inserts or updates the given chats in the database.
     *
     * @param chats to be added or updated
     */
    public void insertOrUpdateChatsInDB (final ArrayList<BaseChat> chats) {
        getChatDatabaseUtils ().saveChats (chats);
    }

    public boolean isUpdatingChannels () {
        return isUpdatingChannels;
    }

    public boolean isUpdatingConversations () {
        return isUpdatingConversations;
    }

    @com.google.common.eventbus.Subscribe
    public void onLastMessageChanged (MessageDataManager.LastMessageChangedEvent event) {
        Message m = event.getMessage ();
        updateLastMessage (m);
    }

    @com.google.common.eventbus.Subscribe
    public void onObjectChanged (TransferPayloads.IdAndGroup event) {
        switch (event.getGroup ()) {
            case Channel:
                updateChannels ();
                break;
            case Conversation:
                updateConversations ();
                break;
        }
    }

    @com.google.common.eventbus.Subscribe
    public void onPrivateKeyChanged (SettingsManager.KeyChangedEvent event) {
        updateAllEncryptionKeys ();
    }

    @com.google.common.eventbus.Subscribe
    public void onReceiveKey (TransferPayloads.GroupAndId payload) {
        updateChatFromServer (payload.getGroup (), payload.getId ());
    }

    @com.google.common.eventbus.Subscribe
    public void onUsersUpdated (UserManager.UsersUpdatedEvent event) {
        getExecutor (RecipientType.Conversation).execute (() -> {
            // fill in the names of conversations that have none yet.
            ArrayList<BaseChat> conversations = getChatsArray (RecipientType.Conversation);
            ArrayList<BaseChat> updatedChats = new ArrayList<> ();
            for (BaseChat c : conversations) {
                if (!c.getName ()
                      .isEmpty ()) {
                    continue;
                }
                Conversation copy = (Conversation) c.copy ();
                updateNeededChatProperties (copy);
                if (copy.getName ()
                        .isEmpty ()) {
                    continue;
                }

                updatedChats.add (copy);
            }
            if (updatedChats.size () > 0) {
                Map<Long, BaseChat> map = getChatMap (RecipientType.Conversation);
                putChats (updatedChats, map);
                signaliseChatsUpdated (RecipientType.Conversation, new ArrayList<> (), updatedChats, new ArrayList<> ());
            }
        });
    }

    /**
     * This will remove a chat from the chat list, the database and all messages that belong to it.
     *
     * @param chat the given chat
     */
    public void removeChat (BaseChat chat) {
        removeChat (chat.getChatInfo (), chat.getId ());
    }

    public void removeChat (RecipientType chatType, long chatId) {
        getExecutor (chatType).execute (() -> {
            Map<Long, BaseChat> chatMap = getChatMap (chatType);
            if (chatMap.containsKey (chatId)) {
                BaseChat chat = chatMap.get (chatId);
                chatMap.remove (chatId);
                signaliseChatRemoved (chat);
                removeChatFromDB (chatType, chatId);
                MessageDataManager.INSTANCE.removeChatMessages (chatId, chatType);
            }
        });
    }

    public void removeChatFromDB (RecipientType chatType, long chatId) {
        getChatDatabaseUtils ().deleteChat (chatType, chatId);
    }

    /**
     * This will remove chats from the database.
     *
     * @param chats the collection of chats to remove
     */
    public void removeChatsFromDB (ArrayList<BaseChat> chats) {
        getChatDatabaseUtils ().deleteChats (chats);
    }

    public boolean setChatMap (RecipientType chatType, Map<Long, BaseChat> map) {
        boolean didSet = true;
        switch (chatType) {
            case Channel:
                channels = map;
                break;
            case Conversation:
                conversations = map;
                break;
            default:
                didSet = false;
                break;
        }
        return didSet;
    }

    /**
     * Set's the current id and type to reflect what group is currently open and viewed by the user.
     *
     * @param id   current open chat
     * @param type current open chat type
     */
    public void setCurrentChatId (long id, RecipientType type) {
        currentChatId = id;
        currentChatType = type;
    }

    public void setExecutor (RecipientType chatType, ExecutorService executor) {
        switch (chatType) {
            case Channel:
                channelDataExecutor = executor;
                break;
            case Conversation:
                conversationDataExecutor = executor;
                break;
        }
    }

    public void setKeysMap (RecipientType chatType, ConcurrentHashMap<Long, String> map) {
        switch (chatType) {
            case Channel:
                keysMapChannel = map;
                break;
            case Conversation:
                keysMapConversation = map;
                break;
        }
    }

    void signaliseChatInserted (BaseChat chat) {
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chat.getChatInfo ()) {
            case Channel:
                b.post (new ChannelInsertedEvent (chat));
                break;
            case Conversation:
                b.post (new ConversationInsertedEvent (chat));
                break;
            default:
                b.post (new ChatInsertedEvent (chat));
        }
    }

    void signaliseChatRemoved (BaseChat chat) {
        long id = chat.getId ();
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chat.getChatInfo ()) {
            case Channel:
                b.post (new ChannelRemovedEvent (chat, id));
                break;
            case Conversation:
                b.post (new ConversationRemovedEvent (chat, id));
                break;
            default:
                b.post (new ChatRemovedEvent (chat, id));
        }
    }

    void signaliseChatUpdated (BaseChat chat) {
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chat.getChatInfo ()) {
            case Channel:
                b.post (new ChannelUpdatedEvent (chat));
                break;
            case Conversation:
                b.post (new ConversationUpdatedEvent (chat));
                break;
            default:
                b.post (new ChatUpdatedEvent (chat));
        }
    }

    void signaliseChatsCleared (RecipientType chatType) {
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chatType) {
            case Channel:
                b.post (new ChannelsClearedEvent ());
                b.post (new UnreadChannelCountEvent (0));
                break;
            case Conversation:
                b.post (new ConversationsClearedEvent ());
                b.post (new UnreadConversationCountEvent (0));
                break;
        }
    }

    void signaliseChatsUpdated (RecipientType chatType,
                                Collection<BaseChat> addedChats,
                                Collection<BaseChat> updatedChats,
                                Collection<BaseChat> removedChats) {
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        signaliseChatsUpdatedFinished (chatType);
        switch (chatType) {
            case Channel:
                b.post (new ChannelsUpdatedEvent (addedChats, updatedChats, removedChats));
                break;
            case Conversation:
                b.post (new ConversationsUpdatedEvent (addedChats, updatedChats, removedChats));
                break;
            default:
                b.post (new ChatsUpdatedEvent (addedChats, updatedChats, removedChats));
        }
    }

    void signaliseChatsUpdatedFinished (RecipientType chatType) {
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chatType) {
            case Channel:
                b.post (new ChannelsUpdateFinishedEvent ());
                break;
            case Conversation:
                b.post (new ConversationsUpdateFinishedEvent ());
                break;
            default:
                b.post (new ChatsUpdateFinishedEvent ());
        }
    }

    void signaliseKeyChanged (BaseChat chat, String key) {
        getEventBus ().post (new ChatKeyChangedEvent (chat, key));
    }

    void signaliseUnreadChatsIfChanged (RecipientType chatType) {
        int newUnreadCount = getUnreadChatCount (getChatsArray (chatType), chatType);
        com.google.common.eventbus.AsyncEventBus b = getEventBus ();
        switch (chatType) {
            case Channel:
                if (newUnreadCount != unreadChannels) {
                    unreadChannels = newUnreadCount;
                    b.post (new UnreadChannelCountEvent (newUnreadCount));
                }
                break;
            case Conversation:
                if (newUnreadCount != unreadConversations) {
                    unreadConversations = newUnreadCount;
                    b.post (new UnreadConversationCountEvent (newUnreadCount));
                }
                break;
        }
    }

    /**
     * Recreates all keys from chats to respond to possible key changes due to private key changes.
     */
    public void updateAllEncryptionKeys () {
        cryptoExecutor.execute (() -> {
            for (BaseChat chat : new ArrayList<> (channels.values ())) {
                updateEncryptionKey (chat);
            }
            for (BaseChat chat : new ArrayList<> (conversations.values ())) {
                updateEncryptionKey (chat);
            }
        });
    }

    public void updateChannel (long chatId) {
        updateChannel (chatId, null);
    }

    /**
     * Updates a channel via server request and then calls the interface given in params.
     *
     * @param chatId   of the Chat to request
     * @param callback interface for listeners to respond to a chat load request
     * @see ChatLoadCallback
     */
    public void updateChannel (final long chatId, final @Nullable ChatLoadCallback callback) {
        if (chatId >= 0) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute (() -> {
                ApiRequests.requestChannel (new CompanyChannelRequest (chatId), new ChannelCallbacks.ChannelMembersListener () {
                    @Override
                    public void onEmpty () {
                        if (callback != null) {
                            callback.onChatLoaded (null);
                        }
                    }

                    @Override
                    public void onLoaded (Channel channel, final List<User> userList) {
                        UserManager.INSTANCE.updateUsers ((ArrayList<User>) userList);
                        updateChat (channel);
                        if (callback != null) {
                            callback.onChatLoaded (channel);
                        }
                    }
                });
            });
        }
    }

    public void updateChannels () {
        updateChannels (true);
    }

    public void updateChannels (boolean allowThrottle) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute (() -> {
            if (isUpdatingChannels) {
                StashLog.i (TAG, "Channel is already Updating");
            } else {
                isUpdatingChannels = true;
                if (allowThrottle && !DateFormatter.isTimeDifferenceExceeded (latestChannelUpdate,
                                                                              new Date (),
                                                                              minDifferenceBetweenUpdates)) {
                    isUpdatingChannels = false;
                    signaliseChatsUpdatedFinished (RecipientType.Channel);
                    return;
                }
                ApiRequests.requestChannels (new CompanyTimestampRequest (App.getFileCache ()
                                                                             .getSelectedCompanyId ()), new ChannelCallbacks.ChannelsMembersListener () {
                    @Override
                    public void onEmpty () {
                        // if we have less than one channel data item get them from the DB
                        if (channels.size () < 1) {
                            getChannelsFromDB ();
                            signaliseChatsUpdated (RecipientType.Channel,
                                                   getChatsArray (RecipientType.Channel),
                                                   new ArrayList<> (), new ArrayList<> ());
                            signaliseChatsUpdatedFinished (RecipientType.Channel);
                            isUpdatingChannels = false;
                        } else {
                            // otherwise process the locally cached channels as an incomplete list
                            ArrayList<BaseChat> channelsArray = new ArrayList<> (channels.values ());
                            processChats (RecipientType.Channel, channelsArray, false);
                        }
                    }

                    @Override
                    public void onLoaded (final List<Channel> newChannels, List<User> userList) {
                        UserManager.INSTANCE.updateUsers ((ArrayList<User>) userList);
                        // call the update methods
                        processChats (RecipientType.Channel, newChannels, true);
                        latestChannelUpdate = new Date ();
                    }
                });
            }
        });
    }

    public void updateChat (BaseChat chat) {
        long chatId = chat.getId ();
        RecipientType chatType = chat.getChatInfo ();
        if (chatId < 0) {
            return;
        }
        getExecutor (chatType).execute (() -> {
            Map<Long, BaseChat> chatMap = getChatMap (chatType);
            if (chatMap.containsKey (chatId)) {
                updateNeededChatProperties (chat);
                BaseChat originalChat = chatMap.get (chatId);
                chat.mergeFrom (originalChat);
                boolean chatHasChanged = originalChat.hasChanged (chat);
                if (chatHasChanged) {
                    // dont update elements which are in the wrong company
                    boolean inWrongCompany =
                            chat.getChatInfo () == RecipientType.Channel && ((Channel) chat).getCompany () != App
                                    .getFileCache ()
                                    .getSelectedCompanyId ();

                    if (!inWrongCompany) {
                        chatMap.put (chatId, chat);
                        signaliseChatUpdated (chat);
                        signaliseUnreadChatsIfChanged (chatType);
                    }
                    insertOrUpdateChatInDB (chat);
                }
            } else { // fall back, insert the chat, if it is not in the chat list
                insertChat (chat);
            }
        });
    }

    public void updateChat (Message m) {
        StashLog.i (TAG, "Update Chat");
        RecipientType chatType = m.getTargetType ();
        long targetId = m.getTargetId ();
        getExecutor (chatType).execute (() -> {
            Map<Long, BaseChat> chatMap = getChatMap (chatType);
            if (chatMap.containsKey (targetId)) {
                BaseChat c = chatMap.get (targetId);
                if (c != null) {
                    c = c.copy ();

                    if (m.isEncrypted ()) {
                        PrivateKey pk = App.getFileCache ()
                                           .getPrivateKey ();
                        String key = c.getDecryptedKey (pk);
                        m.decrypt (key);
                    }

                    c.setLastAction (m.getSentDate ());
                    if (m.getSenderId () == App.getFileCache ()
                                               .getUserId ()) {
                        c.setType (0);
                    } else {
                        c.setType (targetId == currentChatId ? 0 : c.getType () + 1);
                    }
                    chatMap.put (targetId, c);
                    signaliseChatUpdated (c);
                    signaliseUnreadChatsIfChanged (chatType);
                    insertOrUpdateChatInDB (c);
                }
            } else {
                updateChatFromServer (chatType, targetId);
            }
        });
    }

    public void updateChatFromServer (RecipientType chatType, long chatId) {
        updateChatFromServer (chatType, chatId, null);
    }

    /**
     * Loads a chat silently and then gives it to the receivers of the ChatLoadCallback object
     * in it's method {@link ChatLoadCallback#onChatLoaded(BaseChat)}
     *
     * @param chatType type of the chat to load
     * @param chatId   id of the chat to load
     * @param callback receives the loaded chat, may be null
     */
    public void updateChatFromServer (RecipientType chatType, long chatId, ChatLoadCallback callback) {
        switch (chatType) {
            case Channel:
                updateChannel (chatId, callback);
                break;
            case Conversation:
                updateConversation (chatId, callback);
                break;
        }
    }

    public void updateChats () {
        updateChannels ();
        updateConversations ();
    }

    public void updateConversation (long chatId) {
        updateConversation (chatId, null);
    }

    /**
     * Updates a conversation via server request and then calls the interface given in callback.
     *
     * @param chatId   of the Chat to request
     * @param callback interface for listeners to respond to a chat load request
     * @see ChatLoadCallback
     */
    public void updateConversation (final long chatId, final @Nullable ChatLoadCallback callback) {
        if (chatId >= 0) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute (() -> {
                ApiClient apiRequest = ApiProvider.getApiClient ();
                ConversationRefRequest request = new ConversationRefRequest (chatId);
                apiRequest.getGroupApi ()
                          .getConversation (request, (conversation, userList) -> {
                              UserManager.INSTANCE.updateUsers (userList);
                              updateChat (conversation);
                              if (callback != null) {
                                  callback.onChatLoaded (conversation);
                              }
                          }, apiError -> {
                              if (callback != null) {
                                  callback.onChatLoaded (null);
                              }
                              ComponentUtils.handleApiError (apiError);
                          });
            });
        }
    }


    public void updateConversations () {
        updateConversations (true);
    }

    public void updateConversations (boolean allowThrottle) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute (() -> {
            // get all conversations
            boolean unlimitedSize = false;
            if (!isUpdatingConversations) {
                isUpdatingConversations = true;
                Date lastUpdate = App.getFileCache ()
                                     .getTimeStorage ()
                                     .getLastConversationUpdate ();
                // do throttle by timestamp
                if (allowThrottle && !DateFormatter.isTimeDifferenceExceeded (lastUpdate,
                                                                              new Date (),
                                                                              minDifferenceBetweenUpdates)) {
                    isUpdatingConversations = false;
                    signaliseChatsUpdatedFinished (RecipientType.Conversation);
                    return;
                }

                // without a suitable network only a limited number of conversations is requested
                if (NetworkUtils.isMobileAllowed (App.getAppContext ()) || NetworkUtils.isWifi (App.getAppContext ())) {
                    unlimitedSize = true;
                }
                ApiClient apiRequest = ApiProvider.getApiClient ();
                FileListRequest request = new FileListRequest ();
                request.setSkipUserObjects (true);
                if (!unlimitedSize) {
                    request.setLimit (20);
                }

                boolean finalUnlimitedSize = unlimitedSize;
                apiRequest.getGroupApi ()
                          .getConversations (request, (conversations, userList) -> {
                              UserManager.INSTANCE.updateUsers (userList);
                              processChats (RecipientType.Conversation, conversations, finalUnlimitedSize);
                              if (allowThrottle) {
                                  App.getFileCache ()
                                     .getTimeStorage ()
                                     .setLastConversationUpdate (new Date ());
                              }
                          }, apiError -> {
                              if (apiError.getCode () != ApiErrorCode.LOGIN_NEEDED_ERROR.getValue ()) {
                                  ArrayList<BaseChat> conversations =
                                          getChatsArray (
                                                  RecipientType.Conversation);
                                  processChats (RecipientType.Conversation, conversations, false);
                              }
                          });

            }
        });
    }

    /**
     * Decrypts and updates the encryption key of the current element.
     *
     * @param chat to update
     */
    public void updateEncryptionKey (final BaseChat chat) {
        addedChatKeyToDecrypt ();
        if (chat != null && chat.getEncryptionKey () != null && !chat.getEncryptionKey ()
                                                                     .isEmpty ()) {
            Long currentlyDecryptingKey = decryptingKeys.get (chat.getEncryptionKey ());
            if (currentlyDecryptingKey != null && currentlyDecryptingKey == chat.getId ()) {
                return;
            }
            decryptingKeys.put (chat.getEncryptionKey (), chat.getId ());
            Map<Long, String> keysMap = getKeysMap (chat.getChatInfo ());

            PrivateKey pk = App.getFileCache ()
                               .getPrivateKey ();
            if (keysMap != null && pk != null) {
                String newKeyString = chat.getDecryptedKey (pk);
                String oldKeyString = keysMap.containsKey (chat.getId ()) ?
                                      keysMap.get (chat.getId ()) :
                                      "";

                // only store and signalise new, non empty keys
                if (!newKeyString.isEmpty () && !newKeyString.equals (oldKeyString)) {
                    keysMap.put (chat.getId (), newKeyString);
                    MessageDataManager.INSTANCE.decryptLastMessage (chat.getId (), chat.getChatInfo ());
                    signaliseKeyChanged (chat, newKeyString);
                }
            }
            // we are done with this key, let listeners know and release it.
            finishedChatKeyDecryption ();
            decryptingKeys.remove (chat.getEncryptionKey ());
        }
    }

    /**
     * Decrypts the encryption key of the chat on the crypto executor.
     *
     * @param chat to update
     */
    public void updateEncryptionKeyAsync (final BaseChat chat) {
        addedChatKeyToDecrypt ();
        if (chat == null || chat.getEncryptionKey () == null || chat.getEncryptionKey ()
                                                                    .isEmpty ()) {
            return;
        }
        Long currentlyDecryptingKey = decryptingKeys.get (chat.getEncryptionKey ());
        if (currentlyDecryptingKey != null && currentlyDecryptingKey == chat.getId ()) {
            return;
        }
        cryptoExecutor.execute (() -> {
            updateEncryptionKey (chat);
        });
    }



    public void updateLastMessage (Message m) {
        getExecutor (m.getTargetType ()).execute (() -> {
            long targetId = m.getTargetId ();
            RecipientType type = m.getTargetType ();
            BaseChat c = getChat (targetId, type);
            if (c != null) {
                Date lastMessage = c.getLastAction ();
                Date current = m.getSentDate ();
                // if !(current is set AND ( last is not set OR current > last )) -> return
                if (current == null) { return; }
                if (lastMessage != null) {
                    if (current.compareTo (lastMessage) <= 0) {
                        return;
                    }
                }
                c = c.copy ();
                c.setLastAction (m.getSentDate ());
                Map<Long, BaseChat> chatMap = getChatMap (type);
                chatMap.put (targetId, c);
                signaliseChatUpdated (c);
                insertOrUpdateChatInDB (c);
                signaliseUnreadChatsIfChanged (c.getChatInfo ());
            }
        });
    }

    // Events

    public class ChatKeyChangedEvent {
        BaseChat chat;
        String key;

        private ChatKeyChangedEvent (BaseChat chat, String key) {
            this.chat = chat;
            this.key = key;
        }

        public BaseChat getChat () {
            return chat;
        }
    }

    public class ConversationsClearedEvent extends ChatsClearedEvent {
    }

    public class ChannelsClearedEvent extends ChatsClearedEvent {
    }

    public class ChatsClearedEvent {
    }

    public class UnreadChannelCountEvent {
        int count;

        private UnreadChannelCountEvent (int count) {
            this.count = count;
        }

        public int getCount () {
            return count;
        }
    }

    public class UnreadConversationCountEvent {
        int count;

        private UnreadConversationCountEvent (int count) {
            this.count = count;
        }

        public int getCount () {
            return count;
        }
    }

    public class ChannelUpdatedEvent extends ChatUpdatedEvent {
        private ChannelUpdatedEvent (BaseChat chat) {
            super (chat);
        }
    }

    public class ChannelRemovedEvent extends ChatRemovedEvent {
        private ChannelRemovedEvent (BaseChat chat, long chatId) {
            super (chat, chatId);
        }
    }

    public class ChannelInsertedEvent extends ChatInsertedEvent {
        private ChannelInsertedEvent (BaseChat chat) {
            super (chat);
        }
    }

    public class ChannelsUpdateFinishedEvent extends ChatsUpdateFinishedEvent {
    }

    public class ConversationUpdatedEvent extends ChatUpdatedEvent {
        private ConversationUpdatedEvent (BaseChat chat) {
            super (chat);
        }
    }

    public class ConversationRemovedEvent extends ChatRemovedEvent {
        private ConversationRemovedEvent (BaseChat chat, long chatId) {
            super (chat, chatId);
        }
    }

    public class ConversationInsertedEvent extends ChatInsertedEvent {
        private ConversationInsertedEvent (BaseChat chat) {
            super (chat);
        }
    }

    public class ConversationsUpdateFinishedEvent extends ChatsUpdateFinishedEvent {
    }

    public class ChatUpdatedEvent {
        BaseChat chat;

        private ChatUpdatedEvent (BaseChat chat) {
            this.chat = chat;
        }

        public BaseChat getChat () {
            return chat;
        }
    }

    public class ChatRemovedEvent {
        BaseChat chat;
        long chatId;

        private ChatRemovedEvent (BaseChat chat, long chatId) {
            this.chat = chat;
            this.chatId = chatId;
        }

        public BaseChat getChat () {
            return chat;
        }

        public long getChatId () {
            return chatId;
        }
    }

    public class ChatInsertedEvent {
        BaseChat chat;

        private ChatInsertedEvent (BaseChat chat) {
            this.chat = chat;
        }

        public BaseChat getChat () {
            return chat;
        }
    }

    public class ChannelsUpdatedEvent extends ChatsUpdatedEvent {
        private ChannelsUpdatedEvent (Collection<BaseChat> addedChats,
                                      Collection<BaseChat> updatedChats,
                                      Collection<BaseChat> removedChats) {
            super (addedChats, updatedChats, removedChats);
        }
    }

    public class ConversationsUpdatedEvent extends ChatsUpdatedEvent {
        private ConversationsUpdatedEvent (Collection<BaseChat> addedChats,
                                           Collection<BaseChat> updatedChats,
                                           Collection<BaseChat> removedChats) {
            super (addedChats, updatedChats, removedChats);
        }
    }

    public class ChatsUpdatedEvent {
        Collection<? extends BaseChat> chats;
        Collection<? extends BaseChat> added;
        Collection<? extends BaseChat> removed;

        private ChatsUpdatedEvent (Collection<? extends BaseChat> added,
                                   Collection<? extends BaseChat> chats,
                                   Collection<? extends BaseChat> removed) {
            this.chats = chats;
            this.added = added;
            this.removed = removed;
        }

        public Collection<? extends BaseChat> getChats () {
            return chats;
        }

        public Collection<? extends BaseChat> getAdded () {
            return added;
        }

        public Collection<? extends BaseChat> getRemoved () {
            return removed;
        }
    }

    public class ChatsUpdateFinishedEvent {
    }

    public interface ChatLoadCallback {
        void onChatLoaded (@Nullable BaseChat chat);
    }

    public interface KeyDecryptionListener {
        void onKeyAdded (long newCount, long got);

        void onKeyDecrypted (long newCount, long maxAmount);
    }
}
