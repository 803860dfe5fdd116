/*
 * Fetches one chat, a channel or a conversation, from the server and, depending on its encryption
 * state, either upgrades it to encryption or offers the user a reset of its content key. The
 * constructor chooses the load path. Each load path updates the shared caches and then calls
 * verifyAndUpgrade or promptContentKeyReset. verifyAndUpgrade asks the server whether an upgrade
 * is available before upgradeEncryption builds a new AES key, encrypts it for every member's
 * public key and submits the per-member keys. The UpgradeCallback is called only after the server
 * confirms the upgrade.
 */
package de.weldetia.stashcat.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.channel.CompanyChannelRequest;
import de.weldetia.stashcat_api.request.conversation.ConversationRefRequest;
import de.weldetia.stashcat_api.d.chat.ChatUsersParams;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.User;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class ChatKeyManager {
    private String tag = getClass().getSimpleName();

    private ApiClient api;
    private SettingsManager session;
    private UpgradeCallback listener;

    /**
     * Work starts here, with no separate start call. api, session and listener are assigned before
     * the load begins because the load callbacks read all three.
     */
    public ChatKeyManager(BaseChat chat, UpgradeCallback listener) {
        api = ApiProvider.getApiClient();
        session = App.getFileCache();

        this.listener = listener;

        if (chat.getChatInfo() == RecipientType.Channel) {
            loadChannel(chat.getId());
        } else {
            loadConversation(chat.getId());
        }
    }

    private void loadChannel(long channelId) {
        // The channel is requested in the context of the company currently selected in the
        // settings.
        ApiRequests.requestChannel(new CompanyChannelRequest(session.getSelectedCompanyId(), channelId), new ChannelCallbacks.ChannelMembersListener() {
            // An empty result does nothing: no upgrade and no prompt.
            @Override
            public void onEmpty() {
            }

            @Override
            public void onLoaded(Channel channel, List<User> users) {
                // The shared channel and user caches are refreshed before the encryption decision,
                // whichever branch follows.
                DataHolder.INSTANCE.updateChannel(channel);
                UserManager.INSTANCE.updateUsers((ArrayList<User>) users);

                // An unencrypted channel is upgraded only when isRequestRequired is set. An
                // unencrypted channel without that flag is left alone.
                if (!channel.isEncrypted() && channel.isRequestRequired()) {
                    verifyAndUpgrade(channelId, RecipientType.Channel, channel.getUserIds());
                } else if (channel.isEncrypted()) {
                    // The decrypted key comes from the session's private key.
                    // promptContentKeyReset compares it with the stored encrypted key.
                    promptContentKeyReset(RecipientType.Channel , channelId, channel.getEncryptionKey(), channel.getDecryptedKey(session.getPrivateKey()));
                }
            }
        });
    }

    /**
     * A reset is offered only when the chat has an encrypted key but it decrypts to an empty
     * string. For example, encKey "abc" and decKey "" shows the dialog. Any other pair returns
     * silently. Both strings must be non-null, since isEmpty is called on each.
     */
    private void promptContentKeyReset(RecipientType chatType, long chatId, String encKey, String decKey) {
        boolean requestReset = (!encKey.isEmpty() && decKey.isEmpty());

        if (requestReset) {
            ViewUtils.runSafely(null, () -> {
                // The dialog attaches to whatever activity is current when the runnable executes.
                // If there is none, only an error is logged.
                Context context = App.getCurrentActivity();
                if (context != null) {
                    AlertDialog contentKeyReset = new AlertDialog.Builder(context).create();
                    contentKeyReset.setTitle(context.getResources().getString(R.string.title_chat_reset_contentkey));
                    contentKeyReset.setMessage(context.getResources().getString(R.string.intro_chat_reset_contentkey));
                    // Only the positive button triggers a server-side reset. The neutral button
                    // just closes the dialog.
                    contentKeyReset.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.bn_ok_chat_reset_contentkey),
                            (dialog, which) -> resetContentKey(chatType, chatId));
                    contentKeyReset.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.abort),
                            (dialog, which) -> {
                            });
                    contentKeyReset.show();
                } else {
                    StashLog.error(tag, "Context was null");
                }
            });
        }
    }

    private void loadConversation(long conversationId) {
        // Without a private key in the file cache, conversations are skipped entirely, so no
        // upgrade check and no prompt happen.
        if(App.getFileCache().getPrivateKey()!=null) {
            api.getGroupApi().getConversation(new ConversationRefRequest(conversationId), (conversation, message) -> {
                DataHolder.INSTANCE.updateConversation(conversation);
                // Unlike channels, every unencrypted conversation is checked for an upgrade, with
                // no request-required flag.
                if (!conversation.isEncrypted()) {
                    ArrayList<Long> userIds = conversation.getUserIds();
                    // The current user's id is appended to the member ids, so it is part of the
                    // list that the new key is encrypted for.
                    userIds.add(session.getUserId());
                    verifyAndUpgrade(conversationId, RecipientType.Conversation, userIds);
                } else {
                    promptContentKeyReset(RecipientType.Conversation, conversationId, conversation.getEncryptionKey(), conversation.getDecryptedKey(session.getPrivateKey()));
                }
            }, ComponentUtils::handleApiError);
        }
    }


    /**
     * The upgrade runs only when the server answers true. A false answer is ignored, and errors go
     * to handleApiError.
     */
    private void verifyAndUpgrade(long chatId, RecipientType chatType, ArrayList<Long> userIds) {
        ChatUsersParams getUpgradeAvailableParams = new ChatUsersParams(chatType, chatId);
        api.getGroupApi().getEncryptionUpgradeAvailable(getUpgradeAvailableParams, verifyAvailable -> {
            if (verifyAvailable) {
                upgradeEncryption(chatId, chatType, userIds);
            }
        }, ComponentUtils::handleApiError);
    }

    /**
     * The upgrade is all-or-nothing. For a chat with three members, three ChannelKey entries are
     * built, each holding one member's id and the AES key encrypted with that member's public key.
     * If any member's key fails to import or to encrypt, the method returns before any request is
     * sent, and the listener is not called.
     */
    private void upgradeEncryption(long chatId, RecipientType chatType, ArrayList<Long> userIds) {
        ArrayList<User> userArrayList = UserManager.INSTANCE.getUsersFromArray(userIds);
        ArrayList<ChannelKey> channelKeys = new ArrayList<>();
        // A 256-bit key gives the 32 raw bytes that are encrypted separately for each member.
        SecretKey sk = CryptoUtils.generateAesKey(256);
        if (sk != null) {
            byte[] aesKey = sk.getEncoded(); //raw unecrypted 32 byte aes key
            for (User user : userArrayList) {
                PublicKey pk = null;
                String encryptedKey = "";
                try {
                    pk = (PublicKey) CryptoUtils.importKeyFromPem(
                            user.getPublicKey(),
                            CryptoUtils.KeyType.publicKey);
                    encryptedKey = BaseChat.encryptKey(pk, aesKey);
                } catch (Exception e) {
                    StashLog.error(tag, Log.getStackTraceString(e));
                }
                // A failed import leaves pk null, and a failed encryption leaves encryptedKey
                // empty. Either one aborts the whole upgrade.
                if (pk != null && encryptedKey != null && !encryptedKey.isEmpty()) {
                    channelKeys.add(new ChannelKey(user.getId(), encryptedKey));
                } else {
                    return;
                }
            }
            ChatUsersParams upgradeEncParams = new ChatUsersParams(chatType, chatId, channelKeys);
            api.getGroupApi().upgradeEncryption(upgradeEncParams, callback -> {
                // The listener is notified only on a true answer. A false answer is only logged.
                if (callback) {
                    StashLog.debug(tag, "EncryptionUpgrade successfully");
                    if(this.listener != null){
                        this.listener.onComplete();
                    }

                } else {
                    StashLog.debug(tag, "EncryptionUpgrade fail");
                }
            }, ComponentUtils::handleApiError);
        } else {
            StashLog.error(tag, "AES-Key was null");
        }
    }


    /**
     * The outcome is only logged. No callback reports it, and the chat is not reloaded.
     */
    private void resetContentKey(RecipientType chatType, long chatId) {
        ChatUsersParams resetParams = new ChatUsersParams(chatType, chatId);
        api.getMessageApi().resetContentKey(resetParams, callback -> {
            if (callback) {
                StashLog.debug(tag, "Content Key resetted");
            } else {
                StashLog.debug(tag, "Content Key fail");
            }
        }, ComponentUtils::handleApiError);
    }

    /**
     * Invoked once, after the server confirms the encryption upgrade.
     */
    public interface UpgradeCallback {
        void onComplete();
    }
}
