/*
 * Wraps the chat message and conversation endpoints: each public method sends its request payload
 * through the shared ConnectionManager to a path under baseUrl, parses the JSON reply with
 * org.json into Message, Conversation, User or File objects, and hands them to a per-call callback
 * interface, while failures are routed to the onErrorOccurs listener. The private parseMembers
 * helper is shared by the conversation methods to extract member users. The encryption check and
 * upgrade pick a /message or /channels path from the chat type in the payload; the remaining calls
 * address /message paths directly.
 */
package de.weldetia.stashcat_api.endpoints;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.a.UnknownApiError;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.d.chat.ChatUsersParams;
import de.weldetia.stashcat_api.request.conversation.ConversationIdRequest;
import de.weldetia.stashcat_api.request.conversation.FileListRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationNameRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationRefRequest;
import de.weldetia.stashcat_api.request.conversation.HashRequest;
import de.weldetia.stashcat_api.request.conversation.MemberIdsRequest;
import de.weldetia.stashcat_api.request.conversation.MemberKeysRequest;
import de.weldetia.stashcat_api.request.conversation.MessageSearchRequest;
import de.weldetia.stashcat_api.request.conversation.MessageIdRequest;
import de.weldetia.stashcat_api.request.conversation.MessageListRequest;
import de.weldetia.stashcat_api.request.conversation.SearchRequest;
import de.weldetia.stashcat_api.request.conversation.SendMessageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint suppression covers the HashMap keyed by Long in getConversations, which Android lint
 * would otherwise flag in favour of a sparse array.
 */
@SuppressLint("UseSparseArrays")
public class MessageApi {

    private final ConnectionManager client;
    private final String baseUrl;

    /**
     * Throws IllegalStateException for a null or empty base URL, so all endpoint URLs built below
     * have a non-empty prefix.
     */
    protected MessageApi(ConnectionManager client, String baseUrl) {
        this.client = client;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    /**
     * Returns an empty list, never null, when the conversation or its members array is missing, so
     * callers can pass the result straight to their callbacks.
     */
    private ArrayList<User> parseMembers(JSONObject conversation) {
        ArrayList<User> members = new ArrayList<>();
        if (conversation != null) {
            JSONArray membersJSA = conversation.optJSONArray("members");
            if (membersJSA != null) {
                JSONObject memberJSO;
                for (int i = 0; i < membersJSA.length(); i++) {
                    memberJSO = membersJSA.optJSONObject(i);
                    // Only object entries with at least two keys become users: {"id":5} is
                    // dropped, while an object with an id and a name is kept; entries that are not
                    // objects come back null from optJSONObject and are skipped as well.
                    if (memberJSO != null && memberJSO.length() > 1) {
                        members.add(new User(memberJSO));
                    }
                }
            }
        }
        return members;
    }

    public interface EncryptionAvailableCallback {
        void onUpgradeAvailable(boolean couldUpgrade);
    }

    public void getEncryptionUpgradeAvailable(ChatUsersParams payload,
                                              EncryptionAvailableCallback callback,
                                              SignedRequestTask.ResultListener onErrorOccurs) {
        String url;
        // Only RecipientType.Conversation maps to the /message path; every other chat type is sent
        // to the /channels path.
        if (payload.getChatType() == RecipientType.Conversation) {
            url = baseUrl + "/message/encryptionUpgradeAvailable";
        } else {
            url = baseUrl + "/channels/encryptionUpgradeAvailable";
        }

        // A reply without "shouldUpgrade" reports false, so the caller sees no upgrade as
        // available.
        client.execute(url, payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onUpgradeAvailable(response.optBoolean("shouldUpgrade", false)), onErrorOccurs));
    }

    public interface EncryptionUpgradeCallback {
        void onUpgraded(boolean wasSuccessful);
    }

    public void upgradeEncryption(ChatUsersParams payload,
                                  EncryptionUpgradeCallback callback,
                                  SignedRequestTask.ResultListener onErrorOccurs) {
        String url;
        // Uses the same routing as getEncryptionUpgradeAvailable: conversations go to /message and
        // any other chat type to /channels, each with its own endpoint name.
        if (payload.getChatType() == RecipientType.Conversation) {
            url = baseUrl + "/message/upgradeConversationEncryption";
        } else {
            url = baseUrl + "/channels/upgradeChannelEncryption";
        }

        // A reply without a "success" flag is reported as a failed upgrade.
        client.execute(url, payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onUpgraded(response.optBoolean("success", false)), onErrorOccurs));
    }

    public interface ArchiveCallback {
        void onArchived(boolean archived);
    }

    public void archiveConversation(ConversationIdRequest payload,
                                    ArchiveCallback callback,
                                    SignedRequestTask.ResultListener onErrorOccurs) {
        // optBoolean without a default yields false when "success" is absent or not a boolean.
        client.execute(baseUrl + "/message/archiveConversation", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onArchived(response.optBoolean("success")), onErrorOccurs));
    }

    public interface ContactsCallback {
        void onContacts(ArrayList<User> contacts);
    }

    public void getAvailableContacts(SearchRequest payload, ContactsCallback callback,
                                     SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/availableContacts", payload, new SignedRequestTask.CallbackPair((response) -> {
            // The contacts arrive as an array under the "success" key, not under a dedicated name;
            // each element becomes one User in reply order.
            JSONArray result = response.optJSONArray("success");
            ArrayList<User> users = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                users.add(new User(result.optJSONObject(i)));
            }
            callback.onContacts(users);
        }, onErrorOccurs));
    }

    public interface ConversationCallback {
        void onConversation(Conversation conversation, @Nullable ArrayList<User> attributedUsers);
    }

    public void changeConversationName(ConversationNameRequest payload,
                                       ConversationCallback callback,
                                       SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/changeConversationName", payload,
                new SignedRequestTask.CallbackPair((response) -> {
            // The conversation object may be null; parseMembers then returns an empty list, and
            // the Conversation constructor receives null.
            JSONObject conversation = response.optJSONObject("conversation");
            ArrayList<User> attributedUsers = parseMembers(conversation);
            callback.onConversation(new Conversation(conversation), attributedUsers);
        }, onErrorOccurs));
    }

    public interface MessageListCallback {
        void onMessages(ArrayList<Message> messages, ArrayList<User> attributedUsers);
    }

    public void getMessageContent(MessageListRequest payload,
                                  MessageListCallback callback,
                                  SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/content", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    JSONArray result = response.optJSONArray("messages");
                    ArrayList<Message> messages = new ArrayList<>();
                    ArrayList<User> users = new ArrayList<>();
                    Message tempMessage;
                    JSONObject resultJSO;
                    JSONObject tempJSO;
                    // Array entries that are not objects are skipped, so the message list can be
                    // shorter than the reply array.
                    for (int i = 0; i < result.length(); i++) {
                        tempJSO = result.optJSONObject(i);
                        if (tempJSO != null) {
                            // The sender is collected once per message, so a user who wrote three
                            // of the messages appears three times in the users list; a message
                            // without a sender object adds no user.
                            resultJSO = tempJSO.optJSONObject("sender");
                            if (resultJSO != null) {
                                users.add(new User(resultJSO));
                            }
                            // Every message is stamped with the source, target id and keyword of
                            // the request, so it can be tied to the chat that was asked for, and
                            // each fetched message is marked TRANSMITTED.
                            tempMessage = new Message(payload.getSource(),
                                    payload.getTargetId(), payload.getKeyword(), tempJSO);
                            tempMessage.setReadState(DeliveryStatus.TRANSMITTED);
                            messages.add(tempMessage);
                        }
                    }
                    callback.onMessages(messages, users);
                }, onErrorOccurs));
    }

    public void getConversation(ConversationRefRequest payload,
                                ConversationCallback callback,
                                SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/conversation", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    JSONObject jConversation = response.optJSONObject("conversation");
                    // Members come from the same conversation object through parseMembers, so a
                    // missing conversation yields an empty user list alongside the Conversation.
                    ArrayList<User> users = parseMembers(jConversation);
                    callback.onConversation(new Conversation(jConversation), users);
                }, onErrorOccurs));
    }

    public interface ConversationListCallback {
        void onConversations(ArrayList<Conversation> conversations, @Nullable ArrayList<User> fullUsers);
    }

    public void getConversations(FileListRequest payload,
                                 ConversationListCallback callback,
                                 SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/conversations", payload, new SignedRequestTask.CallbackPair((response) -> {
            JSONArray jConversations = response.optJSONArray("conversations");
            ArrayList<Conversation> conversations = new ArrayList<>();
            ArrayList<User> users;
            // Members of all conversations are merged into this map by user id, so each user is
            // reported once; a later occurrence replaces an earlier one.
            Map<Long, User> attributedUsers = new HashMap<>();

            JSONObject jConversation;
            Conversation conversation;
            for (int i = 0; i < jConversations.length(); i++) {
                jConversation = jConversations.optJSONObject(i);
                if (jConversation != null) {
                    users = parseMembers(jConversation);
                    conversation = new Conversation(jConversation);
                    // When the parsed name is empty, the conversation's name is updated from its
                    // parsed members before the conversation is stored.
                    if (conversation.getName().isEmpty()) {
                        conversation.updateName(users);
                    }
                    conversations.add(conversation);
                    for (User user : users) {
                        attributedUsers.put(user.getId(), user);
                    }
                }
            }
            // Worked case: conversation A with users 1 and 2 and conversation B with users 2 and 3
            // yield two conversations and three users; the user order follows the HashMap, not the
            // reply.
            callback.onConversations(conversations, new ArrayList<>(attributedUsers.values()));
        }, onErrorOccurs));
    }

    public interface SingleConversationCallback {
        void onSingleConversation(Conversation payload);
    }

    public void createConversation(MemberIdsRequest payload,
                                   SingleConversationCallback callback,
                                   SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/createConversation", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    // Both create calls expect the new conversation under "conversation" and pass
                    // on only the Conversation, without member users.
                    JSONObject result = response.optJSONObject("conversation");
                    callback.onSingleConversation(new Conversation(result));
                }, onErrorOccurs));
    }

    public void createEncryptedConversation(MemberKeysRequest payload,
                                            SingleConversationCallback callback,
                                            SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/createEncryptedConversation", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    JSONObject result = response.optJSONObject("conversation");
                    callback.onSingleConversation(new Conversation(result));
                }, onErrorOccurs));
    }

    public void getMessageFiles(MessageSearchRequest payload,
                                ChannelApi.FilesCallback callback,
                                SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/files", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    ArrayList<File> files = new ArrayList<>();
                    JSONArray jFiles = response.optJSONArray("files");
                    File tempFile;
                    // Files are delivered through ChannelApi.FilesCallback.onResult, one File per
                    // array entry in reply order.
                    for (int i = 0; i < jFiles.length(); i++) {
                        tempFile = new File(jFiles.optJSONObject(i));
                        files.add(tempFile);
                    }
                    callback.onResult(files);
                }, onErrorOccurs));
    }

    public interface MessageCallback {
        void onMessage(Message payload);
    }

    public interface MessageHashCallback {
        void onMessageByHash(Message payload, @Nullable User attributedSender);
    }

    public void getMessageByHash(HashRequest payload,
                                 MessageHashCallback callback,
                                 SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/hash", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    JSONObject job = response.optJSONObject("message");
                    // When the reply has no "message" object, neither the callback nor the error
                    // listener is invoked; the sender is optional and is passed as null when
                    // absent.
                    if (job != null) {
                        User sender = null;
                        JSONObject jsender = job.optJSONObject("sender");
                        if (jsender != null) {
                            sender = new User(jsender);
                        }
                        callback.onMessageByHash(new Message(job), sender);
                    }
                }, onErrorOccurs));
    }

    public interface LikeCallback {
        void onLiked(boolean isLiked);
    }

    public void likeMessage(MessageIdRequest payload,
                            LikeCallback callback,
                            SignedRequestTask.ResultListener onErrorOccurs) {
        // The callback receives the server's success flag, which is false when absent.
        client.execute(baseUrl + "/message/like", payload,
                new SignedRequestTask.CallbackPair((response) ->
                        callback.onLiked(response.optBoolean("success")), onErrorOccurs));
    }

    public void sendMessage(SendMessageRequest payload,
                            MessageCallback callback,
                            SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/message/send", payload,
                new SignedRequestTask.CallbackPair((response) -> {
                    JSONObject jobj = response.optJSONObject("message");
                    // A reply without a "message" object becomes an UnknownApiError carrying the
                    // endpoint URL and the raw response, delivered through onErrorOccurs; this
                    // call therefore needs a non-null error listener.
                    if (jobj != null) {
                        callback.onMessage(new Message(jobj));
                    } else {
                        onErrorOccurs.onResult(new UnknownApiError(baseUrl + "/message/send", response));
                    }
                }, onErrorOccurs));
    }

    public void unlikeMessage(MessageIdRequest payload,
                              LikeCallback callback,
                              SignedRequestTask.ResultListener onErrorOccurs) {
        // Like likeMessage, this passes the success flag to LikeCallback.onLiked; the same
        // callback type serves both calls.
        client.execute(baseUrl + "/message/unlike", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onLiked(response.optBoolean("success")), onErrorOccurs));
    }
}
