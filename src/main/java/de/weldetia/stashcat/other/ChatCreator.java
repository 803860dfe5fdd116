/*
 * Finds or creates the conversation for a set of user ids. create first checks DataHolder's cache,
 * and only on a miss does it call the server. It sends the encrypted request when buildKeys
 * returns keys and the plain one when it returns null. A created conversation is added to
 * DataHolder before the callback is posted, so lookups made in onSuccess already see it.
 */
package de.weldetia.stashcat.other;

import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.endpoints.MessageApi;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.conversation.MemberIdsRequest;
import de.weldetia.stashcat_api.request.conversation.MemberKeysRequest;
import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.security.PublicKey;
import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
 * Opens the conversation with the given users: an existing one is reused, else a new one is
 * created (/message/createConversation), encrypted (/message/createEncryptedConversation) when
 * the company wants encryption and every member has a public key. The callback runs on the main
 * thread (callers touch their views in it).
 */
public class ChatCreator {

    public interface Callback {
        void onFailure(ContentInfo error);

        void onSuccess(boolean created, Conversation conversation);
    }

    private final android.os.Handler mainThread = new android.os.Handler(android.os.Looper.getMainLooper());

    public void create(long[] userIds, Callback callback) {
        Conversation existing = DataHolder.INSTANCE.getConversationByUserId(userIds);
        if (existing != null) {
            // A cached conversation is reported with created set to false, directly on the calling
            // thread and without a network call.
            callback.onSuccess(false, existing);
            return;
        }
        MessageApi.SingleConversationCallback onCreated = conversation -> {
            DataHolder.INSTANCE.insertConversation(conversation);
            mainThread.post(() -> callback.onSuccess(true, conversation));
        };
        // Any null from buildKeys, whatever its cause, means the plain id-based request is sent.
        ChannelKey[] keys = buildKeys(userIds);
        if (keys != null) {
            ApiProvider.getApiClient().getGroupApi().createEncryptedConversation(new MemberKeysRequest(keys),
                    onCreated, error -> mainThread.post(() -> callback.onFailure(error)));
        } else {
            ApiProvider.getApiClient().getGroupApi().createConversation(new MemberIdsRequest(userIds),
                    onCreated, error -> mainThread.post(() -> callback.onFailure(error)));
        }
    }

    /**
     * A new content key encrypted for every member and the own user; null when the conversation
     * stays unencrypted.
     */
    private ChannelKey[] buildKeys(long[] userIds) {
        SettingsManager settings = App.getFileCache();
        // Encryption needs both the company setting and the own public key; without either, the
        // conversation is created in plain form.
        if (!settings.getCompanySettings().isEncryptionEnabled() || settings.getPublicKey() == null) {
            return null;
        }
        // A fresh 256-bit AES key is made for each conversation; its raw bytes are what each
        // member's key entry wraps.
        SecretKey secretKey = CryptoUtils.generateAesKey(256);
        if (secretKey == null) {
            return null;
        }
        byte[] rawKey = secretKey.getEncoded();
        ArrayList<ChannelKey> keys = new ArrayList<>();
        // The own user's entry comes first, wrapped with the own public key, so the creator can
        // decrypt the conversation too.
        keys.add(new ChannelKey(settings.getUserId(), BaseChat.encryptKey(settings.getPublicKey(), rawKey)));
        for (long userId : userIds) {
            User user = UserManager.INSTANCE.getUser(userId);
            // One member without a known user or public key makes the whole conversation
            // unencrypted rather than leaving that member out; for example, three ids where the
            // second has no key give null.
            if (user == null || user.getPublicKey() == null || user.getPublicKey().isEmpty()) {
                return null;
            }
            String key = BaseChat.encryptKey((PublicKey) CryptoUtils.importKeyFromPem(user.getPublicKey(),
                    CryptoUtils.KeyType.publicKey), rawKey);
            // An empty result from encryptKey counts as failure and also falls back to the plain
            // request.
            if (key.isEmpty()) {
                return null;
            }
            keys.add(new ChannelKey(userId, key));
        }
        return keys.toArray(new ChannelKey[0]);
    }
}
