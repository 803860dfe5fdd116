/*
 * Builds one ChannelKey for each given user id of an existing encrypted chat. The constructor
 * itself starts the work, so creating the object is the whole call. On success the keys come in
 * the order of userIds. The first failure reports one error and stops, with no partial key list.
 */
package de.weldetia.stashcat.other;

import android.os.AsyncTask;

import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.utils.CryptoUtils;

import org.spongycastle.util.encoders.Hex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

/**
 * Hands a chat's content key to further members: the key, stored encrypted for the own user,
 * is decrypted with the own private key and encrypted again with each member's public key. Works
 * on the thread pool; the callback runs there.
 */
public class ChatKeyDistributor {

    public interface ResultCallback {
        void onError(ContentInfo error);

        void onSuccess(ChannelKey[] keys);
    }

    public ChatKeyDistributor(long[] userIds, PrivateKey privateKey, PublicKey publicKey, String encryptedChatKey,
                              ResultCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String chatKey = BaseChat.decryptKey(privateKey, encryptedChatKey);
            // An empty string from decryptKey marks failure, so nothing is encrypted for anyone.
            if (chatKey.isEmpty()) {
                callback.onError(new ContentInfo("chat key could not be decrypted", "ChatKeyDistributor"));
                return;
            }
            // The decrypted chat key is a hex string; Hex.decode turns it back into the raw key
            // bytes that each member's entry wraps.
            byte[] rawKey = Hex.decode(chatKey);
            ArrayList<ChannelKey> keys = new ArrayList<>();
            for (long userId : userIds) {
                User user = UserManager.INSTANCE.getUser(userId);
                String key = "";
                if (user != null && user.getPublicKey() != null && !user.getPublicKey().isEmpty()) {
                    key = BaseChat.encryptKey((PublicKey) CryptoUtils.importKeyFromPem(user.getPublicKey(),
                            CryptoUtils.KeyType.publicKey), rawKey);
                }
                // Covers both a member with no usable public key and an encryption that returned
                // empty; the error names the user id.
                if (key.isEmpty()) {
                    callback.onError(new ContentInfo("user " + userId + " has no public key", "ChatKeyDistributor"));
                    return;
                }
                keys.add(new ChannelKey(userId, key));
            }
            callback.onSuccess(keys.toArray(new ChannelKey[0]));
        });
    }
}
