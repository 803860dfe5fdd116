/*
 * Tests what happens when a conversation opens in the app. bothHaveKeys gives both users key
 * pairs, and openConversation opens a chat from the chats tab. The server's view of the
 * conversation is then polled from the BERND peer's side: a plain conversation becomes encrypted
 * with a key that peer can decrypt, while a key the logged-in user can't read leads to a reset
 * dialog that, once confirmed, clears the stored key.
 */
package de.weldetia.stashcat.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

import java.security.KeyPair;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.fragments2.ConversationListFragment;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * Opening a conversation runs ChatKeyManager: a plain one is upgraded to end-to-end encryption
 * (a new content key for every member), one whose key Anna can't decrypt offers a key reset.
 */
public class ChatKeyManagerTest extends AppHarness {

    /**
     * Set by bothHaveKeys and read by conversation and the tests, so bothHaveKeys has to run first
     * in each test.
     */
    Peer bernd;
    KeyPair berndKeys;

    /** Bernd has a key pair, then Anna logs in and makes hers (as the OK of the app's key dialog does). */
    MainActivity bothHaveKeys() throws Exception {
        bernd = peer("LOGIN-BERND-2b81d4");
        berndKeys = CryptoUtils.generateKeyPair(2048);
        // Only the public key goes to the server as PEM. The private key stays in berndKeys for
        // decrypting the copies, and the server gets a placeholder.
        bernd.call("/security/store_key_pair", "public_key",
                CryptoUtils.exportKeyToPem(berndKeys.getPublic(), CryptoUtils.KeyType.publicKey),
                "private_key", "{\"private\":\"-\",\"salt\":\"-\"}");
        MainActivity main = logIn(ANNA_KEY);
        keyPairFromDialog("anna's passphrase");
        // The wait lasts until the app's stored user 1 has a non-empty public key. Before that,
        // opening a chat could not encrypt a key copy for that user.
        waitUntil("the app knows Anna's new public key (server's userinfo change)", () -> {
            User anna = UserManager.INSTANCE.getUser(1);
            return anna != null && !anna.getPublicKey().isEmpty();
        });
        return main;
    }

    TopBarActivity openConversation(MainActivity main, String name) {
        main.getTabLayout().getTabAt(1).select();
        ConversationListFragment page = waitForFragment(main, ConversationListFragment.class);
        // Calls onRefresh directly, as a pull would, so the conversations made after login are
        // listed.
        page.onRefresh(); // the user pulls the list down
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        clickInRow(list, rowWith(list, name), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        return chat;
    }

    /**
     * Reads the conversation from the BERND peer's side, so "key" is that member's copy.
     */
    JSONObject conversation(long id) throws Exception {
        return bernd.call("/message/conversation", "conversation_id", String.valueOf(id)).getJSONObject("conversation");
    }

    @Test
    public void plainConversationIsUpgradedWithAKeyForEveryMember() throws Exception {
        MainActivity main = bothHaveKeys();
        // Plain conversation with member 1, so it is listed for the logged-in user under both
        // first names.
        long id = bernd.call("/message/createConversation", "members", "[1]").getJSONObject("conversation").getLong("id");
        openConversation(main, "Bernd, Anna");
        // Checked errors from the call are rethrown as AssertionError, so they fail the wait
        // instead of being ignored.
        waitUntil("encrypted", () -> {
            try {
                return conversation(id).getBoolean("encrypted");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String berndsCopy = conversation(id).getString("key");
        // The decrypted key comes back as hex: 256 bits are 32 bytes, which make 64 hex
        // characters.
        assertEquals(64, BaseChat.decryptKey(berndKeys.getPrivate(),
                Hex.toHexString(Base64.decode(berndsCopy, Base64.DEFAULT))).length());
    }

    @Test
    public void keyAnnaCannotDecryptIsResetWhenSheAgrees() throws Exception {
        MainActivity main = bothHaveKeys();
        // Bernd encrypted the new conversation's key for himself only, also as Anna's copy
        String key = BaseChat.encryptKey(berndKeys.getPublic(), CryptoUtils.generateAesKey(256).getEncoded());
        // Newlines are removed from the Base64 key before it is put inside a JSON string. The same
        // copy, which only BERND can decrypt, goes to both members.
        long id = bernd.call("/message/createEncryptedConversation", "members",
                "[{\"id\":\"1\",\"key\":\"" + key.replace("\n", "") + "\"},{\"id\":\"2\",\"key\":\""
                        + key.replace("\n", "") + "\"}]").getJSONObject("conversation").getLong("id");
        // The rename gives the conversation a unique name, so openConversation can find its row.
        bernd.call("/message/changeConversationName", "conversation_id", String.valueOf(id), "name", "Key trouble");
        openConversation(main, "Key trouble");
        // Opening the chat finds the logged-in user's copy undecryptable and shows the reset
        // offer.
        AlertDialog dialog = (AlertDialog) waitFor("reset offer", AppHarness::shownDialog);
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("Reset chat key"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("keys reset", () -> {
            try {
                // After the reset, the BERND peer's stored copy is empty, which is taken as the
                // sign that the keys were reset.
                return conversation(id).getString("key").isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(conversation(id).getString("key").equals(key));
    }
}
