/*
 * Keeps an in-memory cache of the newest usable message for each channel and each conversation,
 * saves messages to the local message database, loads pages of messages from the server, and
 * reports changes as events on a lazily created asynchronous event bus. The enum constructor
 * subscribes to the socket, settings and send-service buses and starts filling the cache from the
 * database. Until that fill is done, getLastMessage does no fallback loading. Server results pass
 * through decryptAllMessages, then the caller's callback, then processMessages, which saves them,
 * updates the cache and posts an update event. One lock guards both cache maps, and a download
 * counter goes up when fetches start and down in both server response handlers.
 */
package de.weldetia.stashcat.chat;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.managers.MessageManager;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.notification.MessageNotification;
import de.weldetia.stashcat.other.SendService;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat.transfer.TransferPayloads;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.conversation.MessageListRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton, das die letzten Nachrichten der Channels und Conversations im Cache hält, Nachrichten
 * in der DB speichert, vom Server lädt und dazu Events auslöst.
 */

@SuppressLint("UseSparseArrays")
public enum MessageDataManager
{
    /**
     * Enum singleton: the constructor below runs once, on first access to INSTANCE, and does all
     * the bus registration and the initial load.
     */
    INSTANCE;

    private static final String TAG = de.weldetia.stashcat.chat.MessageDataManager.class.getSimpleName();

    /**
     * Created by getEventBus on first use; subscribers receive events on that bus's own thread
     * pool, not on the posting thread.
     */
    private static com.google.common.eventbus.AsyncEventBus eventBus;

    /**
     * Shared cached pool for database work and server requests; threads get the class name in
     * their names for logging.
     */
    private static ExecutorService messageDataManagerExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat(TAG + "-data-thread-%d").build());

    /**
     * Page size for database and server loads; getNewMessages uses it when the chat has no
     * archived date.
     */
    public static final int messageBlockSize = 60;
    /**
     * Newest valid message per channel id; its contents are read and changed only while holding
     * lastMessagesLock.
     */
    private HashMap<Long, Message> lastChannelMessages = new HashMap<>();
    /**
     * Newest valid message per conversation id, under the same lock rule as the channel map.
     */
    private HashMap<Long, Message> lastConversationMessages = new HashMap<>();
    /**
     * Separate lock object rather than the maps themselves, because clear() swaps in new map
     * instances while holding it.
     */
    private final Object lastMessagesLock = new Object();

    /**
     * When set, gets the new counter value after every increment and decrement.
     */
    private MessageCountListener messageDownloadActionsCountListener          = null;
    /**
     * Number of message loads that were started and have not yet reported success or failure.
     */
    private long                 messagesToDownload                           = 0;

    /**
     * Set at the end of initFromDB's background task; before that, a missing cache entry may only
     * mean the initial database load is still running.
     */
    private boolean finishedDBLoading = false;

    MessageDataManager()
    {
        // The three registrations below connect the @Subscribe handlers further down (sync, socket
        // notification, key change, send result) to their buses.
        SocketManager.eventBus.register(this);
        SettingsManager.bus.register(this);
        SendService.eventBus.register(this);
        // Returns at once; the cache is filled on a background thread.
        initFromDB();
    }

    private void addedMessageDownload()
    {
        // Raised before the listener is told, so the listener always receives the already
        // incremented count.
        messagesToDownload++;
        if (messageDownloadActionsCountListener != null)
            messageDownloadActionsCountListener.onCountIncreased(messagesToDownload);
    }

    private boolean allowToSignalize(final Message message)
    {
        // Returns true only if the message targets a chat other than the open one and that chat is
        // not muted right now. A chat ChatManager does not know counts as unmuted. Example: a
        // message for channel 5 while channel 5 is open gives false; the same message while
        // conversation 5 is open gives true, because the type differs.
        final ChatManager chatManager = ChatManager.INSTANCE;
        RecipientType currentType = chatManager.getCurrentChatType();
        long currentId = chatManager.getCurrentChatId();
        RecipientType type = message.getTargetType();
        long id = message.getTargetId();
        BaseChat targetChat = chatManager.getChat(id, type);
        boolean isMuted = targetChat != null ? targetChat.isMutedNow() : false;
        boolean differentChat = type != currentType || id != currentId;
        return differentChat && !isMuted;
    }

    /**
     * Entschlüsselt alle verschlüsselten Nachrichten, für die ein Key bekannt ist.
     *
     * @param messages Nachrichten
     * @return die erfolgreich entschlüsselten Nachrichten, die nicht gerade versendet werden
     */
    private ArrayList<Message> decryptAllMessages(Collection<Message> messages)
    {
        // Only messages that were encrypted on entry and readable afterwards are returned; plain
        // messages are skipped and so are absent from the result.
        ArrayList<Message> decryptedMessages = new ArrayList<>();
        for (Message message : messages)
        {
            if (!message.isEncrypted()) continue;
            String decryptedKey = getDecryptedKey(message);
            // Without a key for the chat the message stays encrypted and is left out.
            if (decryptedKey.isEmpty()) continue;

            // Decryption changes the message object in place, so the caller's own collection also
            // holds the readable text.
            message.decrypt(decryptedKey);
            // Messages still in SENDING state are decrypted but not returned, so callers do not
            // write them back to the database.
            if (!message.isEncrypted() && message.getReadState() != DeliveryStatus.SENDING)
                decryptedMessages.add(message);
        }

        return decryptedMessages;
    }

    /**
     * Like the other database helpers here, opens a new MessageDatabase on the application context
     * and runs synchronously on the calling thread.
     */
    private void deleteMessagesByChatInDB(long chatId, RecipientType type)
    {
        new MessageDatabase(App.getAppContext()).deleteChatMessages(chatId, type);
    }

    private void deleteMessagesByChatsInDB(Collection<? extends BaseChat> messages)
    {
        new MessageDatabase(App.getAppContext()).deleteChats(messages);
    }

    private void finishedMessageDownload()
    {
        // Lowered before the listener is told, mirroring addedMessageDownload.
        messagesToDownload--;
        if (messageDownloadActionsCountListener != null) messageDownloadActionsCountListener.onCountDecreased(messagesToDownload);
    }

    private String getDecryptedKey(Message encryptedMessag)
    {
        // The key ChatManager holds for the message's target chat; the decrypt paths skip
        // decryption when it is empty.
        return ChatManager.INSTANCE
                .getEncryptionKey(encryptedMessag.getTargetType(), encryptedMessag.getTargetId());
    }

    /**
     * Synchronized so that concurrent first calls create just one bus and one thread pool.
     */
    public static synchronized com.google.common.eventbus.AsyncEventBus getEventBus()
    {
        if (eventBus == null)
        {
            eventBus = new com.google.common.eventbus.AsyncEventBus(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat(TAG + "-event-thread-%d").build()));
        }
        return eventBus;
    }

    private Message getLastMessageFromDB(long id, RecipientType type)
    {
        MessageDatabase db = new MessageDatabase(App.getAppContext());
        return db.loadMessage(id, type);
    }

    private ArrayList<Message> getLastMessagesFromDB()
    {
        MessageDatabase db = new MessageDatabase(App.getAppContext());
        return db.getLatestMessages();
    }

    private ArrayList<Message> getMessagesByDateFromDB(long id, RecipientType type, Date date, boolean before)
    {
        MessageDatabase db = new MessageDatabase(App.getAppContext());
        // The before flag is passed straight to the database query, which decides on which side of
        // the date the messages lie.
        return db.getMessagesAroundDate(id, type, date, before);
    }

    private ArrayList<Message> getMessagesFromDB(long targetId, RecipientType type, long limit, long offset)
    {
        MessageDatabase db = new MessageDatabase(App.getAppContext());
        return db.getMessagesPage(targetId, type, limit, offset);
    }

    /**
     * Fills the cache with no date or validity check, so a later message for the same chat
     * replaces an earlier one; target types other than Channel and Conversation are ignored.
     */
    private void insertLastMessages(Collection<Message> messages)
    {
        synchronized (lastMessagesLock)
        {
            for (Message message : messages)
            {
                switch (message.getTargetType())
                {
                    case Channel:
                        lastChannelMessages.put(message.getTargetId(), message);
                        break;
                    case Conversation:
                        lastConversationMessages.put(message.getTargetId(), message);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Copies the values under the lock so callers can iterate and decrypt without holding it; the
     * Message objects are shared with the cache, not copied.
     */
    private ArrayList<Message> snapshotValues(HashMap<Long, Message> map)
    {
        synchronized (lastMessagesLock)
        {
            return new ArrayList<>(map.values());
        }
    }

    private void insertOrUpdateMessageInDB(Message message)
    {
        // Single-message save with a false flag; batches go through saveMessages instead.
        new MessageDatabase(App.getAppContext()).saveMessageWithFlag(message, false);
    }

    private void insertOrUpdateMessagesInDB(Collection<Message> messages)
    {
        new MessageDatabase(App.getAppContext()).saveMessages(messages);
    }

    public static boolean isValidLastMessage(Message message)
    {
        // A message can stand as a chat's last message when it is non-null, has text, at least one
        // file, a valid location or type NONE, and its kind is "message". Short-circuiting on the
        // null check keeps the later getters from running on null. Example: kind "message", empty
        // text, no files, invalid location, type NONE is valid; this is the placeholder that
        // getLastMessage builds.
        boolean valid = message != null;
        valid = valid && (!message.getText().isEmpty() || message.getFiles().size() >= 1 || message.getLocation().isValid() || message.getMessageType() == ContentType.NONE);
        valid = valid && message.getKind() != null && message.getKind().equals("message");
        return valid;
    }

    private void makeMessageReadInDB(final Message message)
    {
        // Returns before the row is updated; the write happens later on the executor.
        messageDataManagerExecutor.execute(() -> new MessageDatabase(App.getAppContext()).markMessageRead(message));
    }

    private void signalizeLastMessageChanged(Message message)
    {
        // Each signalize method posts to the asynchronous bus, so subscribers run later on bus
        // threads and must not expect the cache or database to be in the same state as at posting
        // time.
        getEventBus().post(new LastMessageChangedEvent(message));
    }

    private void signalizeLoadedAndJump(ArrayList<Message> messages, int jumpIndex)
    {
        getEventBus().post(new MessagesLoadedAndJump(messages, jumpIndex));
    }

    private void signalizeMessageUpdated(Message message)
    {
        getEventBus().post(new MessageUpdatedEvent(message));
    }

    private void signalizeMessagesLoaded()
    {
        getEventBus().post(new MessagesLoadedEvent());
    }

    private void signalizeMessagesUpdated(final ArrayList<Message> messages)
    {
        getEventBus().post(new MessagesUpdatedEvent(messages));
    }

    private void updateLastMessage(Message message)
    {
        // Wraps one message in a list so single updates follow the same comparison rules as
        // batches.
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        updateLastMessage(messages);
    }

    /**
     * Aktualisiere die Cachierte letzte Nachricht, wenn die übergebene neuer ist, als die gespeicherte.
     *
     * @param messages Nachrichten, die aktualisierte Nachrichtendaten beinhalten
     */
    private void updateLastMessage(ArrayList<Message> messages)
    {
        // Holds the last message that actually replaced a cache entry; only that one is announced,
        // so a batch touching several chats produces one LastMessageChangedEvent, for the last
        // replacement.
        Message lastValidMessage = null;

        for (Message updatedMessage : messages)
        {
            if (!isValidLastMessage(updatedMessage)) continue;

            final long chatId = updatedMessage.getTargetId();
            final RecipientType type = updatedMessage.getTargetType();

            Message lastCached = getLastCachedMessage(chatId, type);

            // A message replaces the cached one when there is none, when it was sent later, when
            // the cached one is a NONE placeholder, or when both were sent at the same time and
            // only the cached copy is still encrypted. Example: cached 10:00 encrypted, incoming
            // 10:00 decrypted replaces it; incoming 09:55 does not. The null test comes first, so
            // lastCached is non-null in the later checks.
            boolean updateMessage = lastCached == null;
            updateMessage = updateMessage || updatedMessage.getSentDate() != null && updatedMessage.getSentDate().after(lastCached.getSentDate());
            updateMessage = updateMessage || lastCached.getMessageType() == ContentType.NONE;
            updateMessage = updateMessage || updatedMessage.getSentDate().equals(lastCached.getSentDate()) && !updatedMessage.isEncrypted() && lastCached.isEncrypted();

            if (updateMessage)
            {
                // Decrypts before storing so the cache holds readable text wherever ChatManager
                // has a key.
                decryptIfNeeded(updatedMessage);
                synchronized (lastMessagesLock)
                {
                    // A target type other than Channel or Conversation stores nothing, yet still
                    // counts as a replacement for the event below.
                    switch (updatedMessage.getTargetType())
                    {
                        case Channel:
                            lastChannelMessages.put(chatId, updatedMessage);
                            break;
                        case Conversation:
                            lastConversationMessages.put(chatId, updatedMessage);
                            break;
                    }
                }

                lastValidMessage = updatedMessage;
            }
        }

        if (lastValidMessage != null) signalizeLastMessageChanged(lastValidMessage);
    }

    /*****************************************************************************************************************
     * Public area
     *******************************************************************************************************************/

    public void checkNewMessages(BaseChat chat, Date archiveDateAfterLoading, @Nullable MessageLoadCallback callback)
    {
        // Setting the archived date first makes getNewMessages use it as the "after" timestamp
        // with the large limit; a null date loads the newest block instead.
        chat.setArchivedDate(archiveDateAfterLoading);
        getMessagesFromServerWithASYNC(chat, false, callback);
    }

    public void clear()
    {
        synchronized (lastMessagesLock)
        {
            // Swaps in fresh maps instead of clearing them, so lists already built by
            // snapshotValues stay intact.
            lastConversationMessages = new HashMap<>();
            lastChannelMessages = new HashMap<>();
        }
    }

    /**
     * @param message zu entschlüsselnde Nachricht
     * @return ob die Nachricht entschlüsselt wurde - false, wenn kein Key bekannt ist
     */
    public boolean decryptIfNeeded(Message message)
    {
        // Tries only the ChatManager key; the chat-key fallback and its database save need the
        // two-argument overload.
        return decryptIfNeeded(message, null);
    }

    public boolean decryptIfNeeded(Message message, @Nullable BaseChat chat)
    {
        // The returned flag stays true unless the message is still encrypted after both attempts,
        // so plain messages and those decrypted with the ChatManager key both give true.
        boolean encrypted = true;
        if (message.isEncrypted())
        {
            String decryptedKey = getDecryptedKey(message);

            if (!decryptedKey.isEmpty())
                message.decrypt(decryptedKey);

            // Second attempt: a key taken from the chat with the private key from the file cache.
            // Only a success on this path saves the message and updates the cache here; after a
            // success with the ChatManager key, saving is left to the caller.
            if (message.isEncrypted())
            {
                if (chat != null)
                {
                    String chatKey = chat.getDecryptedKey(App.getFileCache().getPrivateKey());
                    message.decrypt(chatKey);

                    if (!message.isEncrypted())
                    {
                        insertOrUpdateMessageInDB(message);
                        // The nested decryptIfNeeded call in updateLastMessage returns at once,
                        // because the message is already decrypted.
                        updateLastMessage(message);
                    }
                }
                encrypted = !message.isEncrypted();
            }
        }
        return encrypted;
    }

    public void decryptLastMessage(long chatId, RecipientType type)
    {
        // Acts only on an encrypted cached message; when the ChatManager key decrypts it, the
        // event is posted first and the database write follows.
        Message lastMessage = getLastCachedMessage(chatId, type);
        if (lastMessage != null && lastMessage.isEncrypted())
        {
            if (decryptIfNeeded(lastMessage))
            {
                signalizeLastMessageChanged(lastMessage);
                insertOrUpdateMessageInDB(lastMessage);
            }
        }
    }

    public void doDelikeMessage(Message message)
    {
        // Like doLikeMessage, doMarkMessage and doRemoveMarkMessage, builds a new MessageManager
        // for each call and passes null as the second argument; nothing is cached or saved here.
        MessageManager manager = new MessageManager();
        manager.sendAfterKeyUpgrade(message, null);
    }

    public void doLikeMessage(Message message)
    {
        MessageManager manager = new MessageManager();
        manager.sendAfterKeyCheck(message, null);
    }

    public void doMarkMessage(Message message)
    {
        MessageManager manager = new MessageManager();
        manager.refreshMessage(message, null);
    }

    public void doMarkMessageRead(Message message)
    {
        // Only unread messages are handled: the local row is marked read on the executor, and the
        // server is told only if an API client exists.
        if (message.isUnread())
        {
            StashLog.d(TAG, "Message was unread - %s", message.getText());
            makeMessageReadInDB(message);
            ApiClient api = ApiProvider.getApiClient();
            if (api != null)
            {
                api.getPushRegistrationApi().markMessageRead(message.getId());
            }
        }
    }

    public void doRemoveMarkMessage(Message message)
    {
        MessageManager manager = new MessageManager();
        manager.refreshMessageFallback(message, null);
    }

    public void finishChat(final BaseChat chat)
    {
        // Clears the unread count for the chat's id and type; cached messages are not touched.
        ChatManager.INSTANCE.clearUnread(chat.getId(), chat.getChatInfo());
    }

    @Nullable
    public Message getLastCachedMessage(long chatId, RecipientType type)
    {
        // Stays null for an unknown chat id and for types other than Channel and Conversation.
        Message lastCached = null;
        synchronized (lastMessagesLock)
        {
            switch (type)
            {
                case Channel:
                    if (lastChannelMessages.containsKey(chatId))
                        lastCached = lastChannelMessages.get(chatId);
                    break;
                case Conversation:
                    if (lastConversationMessages.containsKey(chatId))
                        lastCached = lastConversationMessages.get(chatId);
                    break;
                default:
                    break;
            }
        }

        return lastCached;
    }

    /**
     * Gibt die gecachte letzte Nachricht zurück. Ist sie nicht gültig, wird asynchron versucht, sie aus der DB
     * oder vom Server zu laden; wird keine gefunden, wird eine leere Nachricht als letzte Nachricht gesetzt.
     *
     * @param chat chat
     * @return lastMessage
     */
    @Nullable
    public Message getLastMessage(BaseChat chat)
    {
        Message cachedMessage = getLastCachedMessage(chat.getId(), chat.getChatInfo());

        // Fallback only when the cache has no usable message and the initial database load is
        // done. It runs on the executor, so this call still returns the possibly null cached
        // value, and any later result arrives as a LastMessageChangedEvent.
        if (!isValidLastMessage(cachedMessage) && finishedDBLoading)
        {
            messageDataManagerExecutor.execute(() -> {
                Message dbMessage = getLastMessageFromDB(chat.getId(), chat.getChatInfo());
                // When the database has nothing usable either, the newest messages are requested
                // from the server as a preview. The server path already passes them through
                // processMessages, so the callback only handles the case where none of them is
                // usable.
                if (!isValidLastMessage(dbMessage))
                    getNewMessages(chat, true, new MessageLoadCallback()
                    {
                        @Override
                        public void onFailure()
                        {
                            StashLog.error(TAG, "failed to recieve message");
                        }

                        @Override
                        public void onMessagesReceived(ArrayList<Message> messages)
                        {
                            boolean residesLast = false;
                            for (Message m : messages)
                            {
                                if (isValidLastMessage(m))
                                {
                                    residesLast = true;
                                    break;
                                }
                            }

                            // Placeholder with type NONE and the chat's last action date.
                            // isValidLastMessage accepts it, so later calls find a usable cache
                            // entry and do not start the fallback again.
                            if (!residesLast)
                            {
                                Message newMessage = new Message();
                                newMessage.setSentDate(chat.getLastAction());
                                newMessage.setMessageType(ContentType.NONE);
                                newMessage.setTarget(chat.getChatInfo(), chat.getId());
                                newMessage.setKind("message");
                                updateLastMessage(newMessage);
                            }
                        }
                    });
                else
                {
                    // Uses the chat-key fallback too before caching the database copy.
                    decryptIfNeeded(dbMessage, chat);
                    updateLastMessage(dbMessage);
                }
            });
        }

        // Runs on the caller's thread; if the chat key succeeds, this also writes to the database
        // and may post an event.
        if (cachedMessage != null)
            decryptIfNeeded(cachedMessage, chat);

        return cachedMessage;
    }

    public void getMessagesFromServer(BaseChat chat, boolean asPreview, int limit, final int offset, @Nullable Date afterTime, @Nullable Date beforeTime, @Nullable final MessageLoadCallback callback)
    {
        RecipientType type = chat.getChatInfo();
        String encryptionKey = ChatManager.INSTANCE.getEncryptionKey(type, chat.getId());

        MessageListRequest msgListRequest = new MessageListRequest(type, chat.getId());

        // Request shapes: both dates give a time window plus a limit; only afterTime gives "after"
        // plus a limit; anything else, including only beforeTime, gives limit and offset and
        // ignores beforeTime. Example: loadOlderMessages passes both dates with offset -1, so the
        // offset is never sent.
        if (afterTime != null && beforeTime != null)
        {
            msgListRequest.setTimestamp(afterTime);
            msgListRequest.setBeforeTimestamp(beforeTime);
            msgListRequest.setLimit(limit);
        } else if (afterTime != null)
        {
            msgListRequest.setTimestamp(afterTime);
            msgListRequest.setLimit(limit);
        } else
        {
            msgListRequest.setLimit(limit);
            msgListRequest.setOffset(offset);
        }
        msgListRequest.setKeyword(encryptionKey);
        msgListRequest.setPreview(asPreview);

        // Without an API client nothing is requested and neither callback fires.
        ApiClient apiClient = ApiClient.peekInstance();
        if (apiClient != null)
            apiClient.getGroupApi().getMessageContent(msgListRequest, (msgList, userList) -> {
                // Users are updated first so that sender data exists before listeners see the
                // messages.
                UserManager.INSTANCE.updateUsers(userList);
                decryptAllMessages(msgList);

                // The callback gets the whole list, including messages that are still encrypted,
                // and runs before processMessages saves them.
                if (callback != null)
                    callback.onMessagesReceived(msgList);

                processMessages(msgList);
                finishedMessageDownload();
            }, error -> {
                // Failures reach the callback before the shared API error handling, and then the
                // counter is lowered.
                if (callback != null)
                    callback.onFailure();
                ComponentUtils.handleApiError(error);
                finishedMessageDownload();
            });

    }

    public void getMessagesFromServerWithASYNC(BaseChat chat, boolean asPreview, int limit, final int offset, @Nullable Date afterTime, @Nullable Date beforeTime, @Nullable final MessageLoadCallback callback)
    {
        // Counted on the caller's thread, before the request is queued, so the listener sees the
        // pending load at once.
        addedMessageDownload();
        messageDataManagerExecutor.execute(() -> getMessagesFromServer(chat, asPreview, limit, offset, afterTime, beforeTime, callback));
    }

    /**
     * Lädt asynchron die neuesten Nachrichten des Chats vom Server
     *
     * @param chat     channel/conversation
     * @param callback Callback mit Nachrichten
     */
    public void getMessagesFromServerWithASYNC(BaseChat chat, boolean asPreview, @Nullable MessageLoadCallback callback)
    {
        // Does not count here; getNewMessages raises the counter on the executor thread.
        messageDataManagerExecutor.execute(() -> getNewMessages(chat, asPreview, callback));
    }

    public void getNewMessages(BaseChat chat, boolean asPreview, @Nullable MessageLoadCallback callback)
    {
        addedMessageDownload();
        Date archiveDate = chat.getArchivedDate();
        // With an archived date, everything after it is requested with a limit of 100000; without
        // one, the newest 60 from offset 0.
        int limit = archiveDate == null ? messageBlockSize : 100000;

        getMessagesFromServer(chat, asPreview, limit, 0, archiveDate, null, callback);
    }

    public void initFromDB()
    {
        // Runs on AsyncTask's shared pool, not on this class's executor; the flag is set only
        // after the cache is filled and the loaded event is posted.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ArrayList<Message> messages = getLastMessagesFromDB();
            insertLastMessages(messages);
            signalizeMessagesLoaded();
            finishedDBLoading = true;
        });
    }

    /**
     * Fügt ein neue Nachricht in den Cache und die DB ein und informiert etwaige listener.
     *
     * @param message Neue Nachricht
     */
    public void insertMessage(final Message message)
    {
        // Null is ignored. Decryption with the ChatManager key happens on the caller's thread; the
        // database write, the update event and the cache update then run on the executor in that
        // order.
        if (message == null) return;
        decryptIfNeeded(message);
        messageDataManagerExecutor.execute(() -> {
            insertOrUpdateMessageInDB(message);
            signalizeMessageUpdated(message);
            updateLastMessage(message);
        });
    }

    /**
     * Sucht eine Nachricht heraus, auf die mit dem Jumpend zum Chat hingewiesen wird
     *
     * @param chat    channel/conversation
     * @param message Nachricht, auf die verwiesen wird
     */
    public void jumpToMessage(BaseChat chat, Message message)
    {
        messageDataManagerExecutor.execute(() -> {
            // Loads the stored messages on the after side of the target's sent date, as chosen by
            // the false flag.
            ArrayList<Message> messagesAroundDate = getMessagesByDateFromDB(chat.getId(), chat.getChatInfo(), message.getSentDate(), false);
            decryptAllMessages(messagesAroundDate);
            int index = 0;
            for (int i = 0; i < messagesAroundDate.size(); i++)
            {
                // Swaps in the caller's instance of the matching id so the receiver gets that
                // exact object; if no id matches, the jump index stays 0.
                if (message.getId() == messagesAroundDate.get(i).getId())
                {
                    messagesAroundDate.set(i, message);
                    index = i;
                    break;
                }
            }
            signalizeLoadedAndJump(messagesAroundDate, index);
        });
    }

    public void loadMessagesFromDB(BaseChat chat, int offset, int limit, final MessageLoadCallback callback)
    {
        // Runs on the caller's thread. The callback receives every loaded message, but only the
        // newly decrypted ones are written back, so the database keeps their readable form.
        ArrayList<Message> messages = getMessagesFromDB(chat.getId(), chat.getChatInfo(), limit, offset);
        ArrayList<Message> decrypted = decryptAllMessages(messages);
        if (callback != null)
            callback.onMessagesReceived(messages);
        insertOrUpdateMessagesInDB(decrypted);
    }

    /**
     * Lade die ersten {@link #messageBlockSize} Nachrichten aus der DB
     *
     * @param chat     channel/conversation
     * @param callback Callback mit Nachrichten
     */
    public void loadMessagesFromDB(BaseChat chat, final MessageLoadCallback callback)
    {
        messageDataManagerExecutor.execute(() -> {
            int offset = 0;
            int limit = messageBlockSize;
            loadMessagesFromDB(chat, offset, limit, callback);
        });
    }

    public void loadOlderMessages(BaseChat chat, int offset, int limit, final MessageLoadCallback callback)
    {
        // The callback is called without a null check here, so it must not be null.
        addedMessageDownload();
        messageDataManagerExecutor.execute(() -> {
            ArrayList<Message> messages = getMessagesFromDB(chat.getId(), chat.getChatInfo(), limit, offset);
            if (messages.size() > 0)
            {
                ArrayList<Message> decrypted = decryptAllMessages(messages);
                callback.onMessagesReceived(messages);
                insertOrUpdateMessagesInDB(decrypted);
                // The first and last entries of the page give the after and before dates for a
                // server request covering the same time window with twice the limit. Example:
                // offset 60, limit 60 reads database rows 60 to 119, then asks the server for up
                // to 120 messages between those two dates, with no callback.
                Message oldestMessage = messages.get(0);
                Message newestMessage = messages.get(messages.size() - 1);
                getMessagesFromServerWithASYNC(chat, false, limit * 2, -1, oldestMessage.getSentDate(), newestMessage.getSentDate(), null);
            } else
            {
                // With nothing stored, the same offset and limit page is requested from the server
                // and the results are passed on unchanged.
                getMessagesFromServer(chat, false, limit, offset, null, null, new MessageLoadCallback()
                {
                    @Override
                    public void onFailure()
                    {
                        callback.onFailure();
                    }

                    @Override
                    public void onMessagesReceived(ArrayList<Message> messages)
                    {
                        callback.onMessagesReceived(messages);
                    }
                });
            }

        });
    }

    @com.google.common.eventbus.Subscribe
    public void onMessageSync(TransferPayloads.MessagePayload payload)
    {
        // Stores the synced message and clears the unread count of its chat.
        Message message = payload.getMessage();
        insertMessage(message);
        ChatManager.INSTANCE.clearUnread(message.getTargetId(), message.getTargetType());
    }

    @com.google.common.eventbus.Subscribe
    public void onNotified(final TransferPayloads.ModelPayload payload)
    {
        StashLog.d(TAG, "Socket Notified");
        final de.weldetia.stashcat_api.model.registration.MessageEvent event = payload.getItem();
        final Message message = event.getMessage();
        // insertMessage already tried the ChatManager key on this thread, so the chat lookup below
        // runs only when the message is still encrypted after that.
        insertMessage(message);
        if (message.isEncrypted())
        {
            long targetId = message.getTargetId();
            RecipientType targetType = message.getTargetType();
            // The chat arrives through a callback; the notification decision waits for the
            // decryption attempt, so the notification can show readable content.
            ChatManager.INSTANCE.getChat(targetId, targetType, (chat) -> {
                if (chat != null)
                {
                    String key = chat.getDecryptedKey(App.getFileCache().getPrivateKey());
                    if (key != null && !key.isEmpty())
                    {
                        message.decrypt(key);
                        ChatManager.INSTANCE.updateEncryptionKeyAsync(chat);
                    }
                }

                if (allowToSignalize(message))
                {
                    new MessageNotification(App.getAppContext(), event);
                }
            });
        } else if (allowToSignalize(message))
        {
            new MessageNotification(App.getAppContext(), event);
        }

        // Counted for every notified message, whether or not a notification was shown, and
        // possibly before the chat callback above has run.
        ChatManager.INSTANCE.addUnread(message.getTargetId(), message.getTargetType(), 1);
    }

    @com.google.common.eventbus.Subscribe
    public void onPrivateKeyUpdated(SettingsManager.KeyChangedEvent event)
    {
        // After a private key change, retries the cached last messages with ChatManager keys,
        // saves those that became readable and posts one event per message; runs on the settings
        // bus's delivery thread.
        ArrayList<Message> decrypted = decryptAllMessages(snapshotValues(lastChannelMessages));
        insertOrUpdateMessagesInDB(decrypted);

        for (Message m : decrypted)
            signalizeLastMessageChanged(m);

        decrypted = decryptAllMessages(snapshotValues(lastConversationMessages));
        insertOrUpdateMessagesInDB(decrypted);

        for (Message m : decrypted)
            signalizeLastMessageChanged(m);
    }

    @com.google.common.eventbus.Subscribe
    public void onSent(final SendService.SendResult result)
    {
        Message message = result.getMessage();
        // Only successful sends are stored and update their chat.
        if (result.isSuccess())
        {
            de.weldetia.stashcat.chat.MessageDataManager.INSTANCE.insertMessage(message);
            ChatManager.INSTANCE.updateChat(message);
        }
    }

    /**
     * Neue Daten vom Server oder der Datenbank in den lokalen Speicher verarbeiten
     *
     * @param messages Nachrichten
     */
    public void processMessages(ArrayList<Message> messages)
    {
        // Order: database, then cache, then event; everything runs on the calling thread, which
        // for server results is the response thread.
        insertOrUpdateMessagesInDB(messages);
        updateLastMessage(messages);
        signalizeMessagesUpdated(messages);
    }

    public void removeChatMessageFromCache(long chatId, RecipientType type)
    {
        // Cache only; the database rows stay until removeChatMessages deletes them.
        synchronized (lastMessagesLock)
        {
            switch (type)
            {
                case Channel:
                    lastChannelMessages.remove(chatId);
                    break;
                case Conversation:
                    lastConversationMessages.remove(chatId);
                    break;
                default:
            }
        }
    }

    public void removeChatMessages(final long chatId, final RecipientType type)
    {
        // Cache entry first, then database rows, both on the executor.
        messageDataManagerExecutor.execute(() -> {
            removeChatMessageFromCache(chatId, type);
            deleteMessagesByChatInDB(chatId, type);
        });
    }

    public void removeChatMessages(final ArrayList<? extends BaseChat> chats)
    {
        messageDataManagerExecutor.execute(() -> {
            // Cache entries are removed one chat at a time, then all chats' rows are deleted in
            // one database call.
            for (BaseChat chat : chats) removeChatMessageFromCache(chat.getId(), chat.getChatInfo());
            deleteMessagesByChatsInDB(chats);
        });
    }

    public void updateLastMessageIfNewer(BaseChat newer, BaseChat older)
    {
        Message lastMessage = getLastCachedMessage(older.getId(), older.getChatInfo());

        Date newerAction = newer.getLastAction();
        Date olderAction = older.getLastAction();
        // An update is needed when the newer copy's last action is before the older copy's, or
        // when only the older copy has one. Example: newer null and older 10:00 gives true; both
        // null gives false.
        boolean needUpdate = false;
        if (newerAction != null && olderAction != null)
            needUpdate = newerAction.before(olderAction);
        else needUpdate = olderAction != null;

        // Refetches the newest messages only if a cached last message exists and its sent date
        // differs from the older copy's last action by more than the threshold given to
        // DateFormatter.isTimeDifferenceExceeded.
        if (needUpdate && lastMessage != null && DateFormatter.isTimeDifferenceExceeded(lastMessage.getSentDate(), olderAction, 1L))
        {
            getMessagesFromServerWithASYNC(older, false, null);
        }
    }

    public void updateMessage(Message message)
    {
        // Runs decryption, event, cache update and then the database write on the executor; the
        // write comes last here, unlike in insertMessage.
        messageDataManagerExecutor.execute(() -> {
            decryptIfNeeded(message);
            signalizeMessageUpdated(message);
            updateLastMessage(message);
            insertOrUpdateMessageInDB(message);
        });
    }

    /**
     * On the server path, onMessagesReceived is called on the API response thread with the
     * decrypted list, before the messages are saved.
     */
    public interface MessageLoadCallback
    {
        void onFailure();

        void onMessagesReceived(ArrayList<Message> messages);
    }

    /**
     * Receives the counter value after each change made by addedMessageDownload and
     * finishedMessageDownload.
     */
    public interface MessageCountListener
    {
        void onCountIncreased(long count);

        void onCountDecreased(long count);
    }

    /*****************************************************************************************************************
     * Events area
     *******************************************************************************************************************/

    public class EventMarker
    {

    }

    /**
     * Posted by updateLastMessage, decryptLastMessage and onPrivateKeyUpdated with the message now
     * serving as its chat's last message.
     */
    public class LastMessageChangedEvent extends MessageEvent
    {
        LastMessageChangedEvent(Message message)
        {
            super(message);
        }
    }

    public class MessageUpdatedEvent extends MessageEvent
    {
        private MessageUpdatedEvent(Message message)
        {
            super(message);
        }
    }

    /**
     * jumpIndex is the target's position in the list, or 0 when jumpToMessage found no matching
     * id.
     */
    public class MessagesLoadedAndJump extends MessagesEvent
    {
        private int jumpIndex;

        private MessagesLoadedAndJump(ArrayList<Message> messages, int jumpIndex)
        {
            super(messages);
            this.jumpIndex = jumpIndex;
        }

        public int getJumpIndex()
        {
            return jumpIndex;
        }
    }

    /**
     * Carries no data; posted once initFromDB has filled the cache.
     */
    public class MessagesLoadedEvent
    {
        private MessagesLoadedEvent()
        {
        }
    }

    public class MessagesUpdatedEvent extends MessagesEvent
    {
        private MessagesUpdatedEvent(ArrayList<Message> messages)
        {
            super(messages);
        }
    }

    public class PlaceholderEvent
    {

    }

    /**
     * Holds the message instance itself, so subscribers share the object with the cache and the
     * caller.
     */
    private abstract class MessageEvent
    {
        Message message;

        private MessageEvent(Message message)
        {
            this.message = message;
        }

        public Message getMessage()
        {
            return message;
        }
    }

    private abstract class MessagesEvent
    {
        private Collection<Message> messages;

        private MessagesEvent(Collection<Message> messages)
        {
            this.messages = messages;
        }

        /**
         * Returns a new list on every call, so subscribers can change it without affecting each
         * other, though the messages inside are shared.
         */
        public ArrayList<Message> getMessages()
        {
            return new ArrayList<>(messages);
        }
    }

}
