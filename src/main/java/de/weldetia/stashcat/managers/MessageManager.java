/*
 * Loads and refreshes single messages from the server and writes them into the MessageDataManager
 * repository. sendAfterKeyCheck and sendAfterKeyUpgrade send a visibility toggle and reload the
 * message when the toggle reports it has started. Every load or refresh takes a number from a
 * static counter, and isLatestAnswer keeps the highest applied number per message id, so a slower,
 * older answer cannot overwrite a newer one. Callbacks are still invoked for dropped answers.
 */
package de.weldetia.stashcat.managers;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import de.weldetia.stashcat.callbacks.ToggleRequests;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.endpoints.TagApi;
import de.weldetia.stashcat_api.request.conversation.HashRequest;
import de.weldetia.stashcat_api.request.conversation.MessageIdRequest;
import de.weldetia.stashcat_api.request.message.MessageTagRequest;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.messages.Seen;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MessageManager {

    private MessageDataManager repository;
    private ApiClient api;
    /** Per message id, the number of the latest request whose answer was applied; an older answer that comes later is dropped. */
    private static final Map<Long, Long> appliedRequest = new ConcurrentHashMap<>();
    /**
     * Static, so request numbers keep increasing across all MessageManager instances.
     */
    private static final AtomicLong requestCount = new AtomicLong();

    /**
     * merge stores the maximum and returns it, so the check passes only for a number at least as
     * high as any applied before. For example, requests 3 and 5 for message 7: answer 5 arrives,
     * stores 5 and returns true. Answer 3 arrives later, merge keeps 5, and 5 ≠ 3 gives false.
     */
    private static boolean isLatestAnswer(long messageId, long request) {
        return appliedRequest.merge(messageId, request, Math::max) == request;
    }

    public MessageManager() {
        api = ApiClient.peekInstance();
        repository = MessageDataManager.INSTANCE;
    }

    /**
     * The reload is started from onStarted. onFinished does nothing.
     */
    public void sendAfterKeyCheck(Message message, @Nullable MessageCallback callback) {
        ToggleRequests.setVisible(new MessageIdRequest(message.getId()), new BaseCallbacks.BaseStateListener() {
            @Override
            public void onStarted() {
                reloadMessage(message, callback);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * A null hash returns silently, and the callback is never called.
     */
    public void loadMessage(String hash, @Nullable MessageCallback callback, @Nullable SignedRequestTask.ResultListener errorListener) {
        if (hash == null) {
            return;
        }

        // The number is taken when the request is issued, so answers are ordered by issue time,
        // not arrival time.
        long request = requestCount.incrementAndGet();
        ApiProvider.getApiClient().getGroupApi().getMessageByHash(
                new HashRequest((hash)), (message, user) -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    UserManager.INSTANCE.updateUser(user);
                    MessageDataManager modifier = repository;
                    modifier.decryptIfNeeded(message);
                    message.setKind("message");
                    // Only the repository insert is skipped for a stale answer. The seen-list
                    // repair and the callback still run.
                    if (isLatestAnswer(message.getId(), request)) modifier.insertMessage(message);

                    ArrayList<Seen> seenList = message.getSeen();
                    UserManager.INSTANCE.repairSeenList(seenList);
                    message.setSeen(seenList);

                    if (callback != null) {
                        callback.onMessageReady(message);
                    }
                }), errorListener != null ? errorListener : ComponentUtils::handleApiError);
    }

    /**
     * Mirrors sendAfterKeyCheck but sends setHidden instead of setVisible.
     */
    public void sendAfterKeyUpgrade(Message message, @Nullable MessageCallback callback) {
        ToggleRequests.setHidden(new MessageIdRequest(message.getId()), new BaseCallbacks.BaseStateListener() {
            @Override
            public void onStarted() {
                reloadMessage(message, callback);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void refreshMessage(Message message, @Nullable MessageCallback callback) {
        long request = requestCount.incrementAndGet();
        api.getTaskApi().addTagToMessage(new MessageTagRequest(message.getId(), 2L), new TagApi.TagAddedCallback() {
            @Override
            public void onResult(Message message) {
                // The message returned by the server shadows the argument. Its id is used for the
                // staleness check, and updateMessage is used here instead of insertMessage.
                if (isLatestAnswer(message.getId(), request)) repository.updateMessage(message);
                if (callback != null) {
                    callback.onMessageReady(message);
                }
            }
        }, ComponentUtils::handleApiError);
    }

    public void refreshMessageFallback(Message message, @Nullable MessageCallback callback) {
        long request = requestCount.incrementAndGet();
        api.getTaskApi().removeTagFromMessage(new MessageTagRequest(message.getId(), 2L), new TagApi.TagRemovedCallback() {
            @Override
            public void onResult(Message message) {
                // Same staleness check and update as refreshMessage, applied to the answer of the
                // tag removal.
                if (isLatestAnswer(message.getId(), request)) repository.updateMessage(message);
                if (callback != null) {
                    callback.onMessageReady(message);
                }
            }
        }, ComponentUtils::handleApiError);
    }

    /**
     * Reloads by hash with the default error handling. A message without a hash is not reloaded.
     */
    public void reloadMessage(Message message, @Nullable MessageCallback callback) {
        loadMessage((message.getHash()), callback, null);
    }

    public interface MessageCallback {
        void onMessageReady(Message message);
    }

}
