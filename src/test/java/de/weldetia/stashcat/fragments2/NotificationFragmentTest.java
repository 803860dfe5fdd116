/*
 * Drives the notifications tab (page 4) as the ANNA_KEY user. Each test first builds the server
 * state through peer calls: a channel invite from the BERND peer, or a key request made by another
 * user joining an encrypted channel. It then logs in, pulls the list, waits for the load to finish
 * and taps a row. The results are checked on the server: membership, the key copy stored for the
 * requester, and the notifications left over.
 */
package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * The notifications tab (/notifications/get on a pull): answering a channel invitation
 * (/invite/accept|decline) and handing a channel key to a member who asks for it.
 */
public class NotificationFragmentTest extends AppHarness {

    /**
     * Login key of the peer that sends invites and asks for channel keys.
     */
    private static final String BERND = "LOGIN-BERND-2b81d4";

    /** The user opens the notifications tab and pulls the list down. */
    private RecyclerView swipeNotifications(MainActivity main) {
        // Selects the tab, then calls the page's onRefresh as a pull would. The wait below needs
        // that load to have finished before rows are tapped.
        main.getTabLayout().getTabAt(4).select();
        ((NotificationFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_main + ":4")).onRefresh();
        // the rows answered are those of this load (a reload asked for while one runs is dropped)
        waitUntil("notifications loaded", () -> !de.weldetia.stashcat.chat.NotificationDataManager.INSTANCE.isNotificationsUpdating);
        return ChannelsFragmentTest.page(main, 4);
    }

    private static long channelWithInvite(Peer from, String name) throws Exception {
        // Creates the channel in company 1 and invites user 1, the logged-in user, with an invite
        // text. This becomes the invitation row the test answers.
        long id = from.call("/channels/create", "company", "1", "channel_name", name).getJSONObject("channel").getLong("id");
        from.call("/channels/createInvite", "channel_id", String.valueOf(id), "users", "[1]", "text", "Join us");
        return id;
    }

    private void answerInvite(RecyclerView list, String channel, int button) {
        // The row text is built from the channel name, so each test finds its own invitation.
        clickInRow(list, rowWith(list, "You are invited to the channel " + channel + "."), R.id.touchArea);
        // The dialog must offer "Accept" before a button is pressed, so the tap really opened the
        // invitation dialog.
        assertTrue(visibleTexts(shownDialog().getWindow().getDecorView()).contains("Accept"));
        clickDialogButton(button);
    }

    private static boolean isMember(long channel) throws Exception {
        // Asks the server, as the logged-in user, whether that user belongs to the channel.
        return peer(ANNA_KEY).call("/channels/info", "channel_id", String.valueOf(channel))
                .getJSONObject("channels").getJSONObject("membership").getBoolean("is_member");
    }

    @Test
    public void acceptedInvitationAddsTheChannel() throws Exception {
        long corner = channelWithInvite(peer(BERND), "Corner");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeNotifications(main);

        answerInvite(list, "Corner", DialogInterface.BUTTON_POSITIVE);
        // The accepted mark appears in the inviter's row, looked up by the inviter's name.
        waitUntil("accepted mark", () -> visibleTexts(ChannelsFragmentTest.row(list, rowWith(list, "Bernd Brandt"))).contains("\u2713"));
        assertTrue(isMember(corner));
        // After accepting, the channel also appears on page 0, the channels list.
        rowWith(ChannelsFragmentTest.page(main, 0), "Corner");
    }

    @Test
    public void declinedInvitationIsMarked() throws Exception {
        long attic = channelWithInvite(peer(BERND), "Attic");
        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeNotifications(main);

        answerInvite(list, "Attic", DialogInterface.BUTTON_NEGATIVE);
        // The declined mark is searched in the whole list, since only this one invitation was
        // answered.
        waitUntil("declined mark", () -> visibleTexts(list).contains("\u2718"));
        // Declining must leave the user outside the channel on the server.
        assertFalse(isMember(attic));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA pairs are used for both users' key pairs.
        rsa.initialize(2048);
        return rsa.generateKeyPair();
    }

    /** Anna's new encrypted channel, with Bernd invited. */
    private static long encryptedChannel(Peer anna, KeyPair annaKeys, byte[] channelKey, String name) throws Exception {
        // The channel key is stored only encrypted with the owner's public key, so only the owner
        // can hand it on.
        long id = anna.call("/channels/create", "company", "1", "channel_name", name,
                "encryption_key", BaseChat.encryptKey(annaKeys.getPublic(), channelKey)).getJSONObject("channel").getLong("id");
        // Invites user 2, the BERND peer; joining later is what creates the key request.
        anna.call("/channels/createInvite", "channel_id", String.valueOf(id), "users", "[2]");
        return id;
    }

    /**
     * Bernd makes a key pair and joins the channel he was last invited to, which asks Anna for the
     * keys he lacks; Anna logs in and answers the request from her notifications.
     */
    private void annaAnswersBerndsKeyRequest(Peer anna, KeyPair annaKeys, Peer bernd, KeyPair berndKeys) throws Exception {
        // Only the public key matters here. The private key is a placeholder JSON, because the
        // requester's private key is kept in the test's KeyPair for decryption.
        bernd.call("/security/store_key_pair", "private_key", "{\"private\":\"-\",\"salt\":\"-\"}",
                "public_key", CryptoUtils.exportKeyToPem(berndKeys.getPublic(), CryptoUtils.KeyType.publicKey));
        // Takes the first notification as the invite. This holds as long as the requester has
        // received no other notification before.
        JSONArray invites = bernd.call("/notifications/get").getJSONArray("notifications");
        bernd.call("/invite/accept", "invite_id", invites.getJSONObject(0).getJSONObject("content").getString("id"));

        // Stores the logged-in user's key pair under a passphrase before login. The dialog step
        // after login enters the same passphrase, so the app can decrypt channel keys.
        anna.storeKeyPair(annaKeys, "anna's passphrase");
        MainActivity main = logIn(ANNA_KEY);
        keyPairFromDialog("anna's passphrase");
        RecyclerView list = swipeNotifications(main);
        // The request row's text is the notification_key_resetted string filled with the
        // requester's name.
        String request = main.getString(R.string.notification_key_resetted, "Bernd Brandt");
        clickInRow(list, rowWith(list, request), R.id.touchArea);
        // The row disappears once the app has sent the key copy, which is the end point the tests
        // wait for.
        waitUntil("request answered", () -> !visibleTexts(list).contains(request));
    }

    /** The key that Bernd's copy (Base64, encrypted for his public key) holds, in hex. */
    private static String decrypted(KeyPair berndKeys, String copy) {
        // The server's copy is Base64, while decryptKey takes hex, so it goes Base64 → bytes → hex
        // before decryption.
        return BaseChat.decryptKey(berndKeys.getPrivate(), Hex.toHexString(Base64.decode(copy, Base64.DEFAULT)));
    }

    @Test
    public void keyRequestGetsTheChannelKey() throws Exception {
        KeyPair annaKeys = newKeyPair();
        KeyPair berndKeys = newKeyPair();
        // A 256-bit AES key, shown as 64 hex characters when compared.
        byte[] channelKey = CryptoUtils.generateAesKey(256).getEncoded();
        Peer anna = peer(ANNA_KEY);
        long vault = encryptedChannel(anna, annaKeys, channelKey, "Vault");
        Peer bernd = peer(BERND);
        annaAnswersBerndsKeyRequest(anna, annaKeys, bernd, berndKeys);

        JSONObject seenByBernd = bernd.call("/channels/info", "channel_id", String.valueOf(vault)).getJSONObject("channels");
        // Decrypting the requester's copy with the requester's private key must give back the
        // original key.
        assertEquals(Hex.toHexString(channelKey), decrypted(berndKeys, seenByBernd.getString("key")));
        JSONArray left = anna.call("/notifications/get").getJSONArray("notifications");
        // No key_request notification whose content id is 2 (the requester's user id) may be left
        // over once it has been answered.
        for (int i = 0; i < left.length(); i++) {
            assertFalse(left.getJSONObject(i).getString("type").equals("key_request")
                    && left.getJSONObject(i).getJSONObject("content").getLong("id") == 2);
        }
    }

    @Test
    public void keyRequestGetsTheKeysOfAChannelAndAConversation() throws Exception {
        KeyPair annaKeys = newKeyPair();
        KeyPair berndKeys = newKeyPair();
        byte[] channelKey = CryptoUtils.generateAesKey(256).getEncoded();
        byte[] conversationKey = CryptoUtils.generateAesKey(256).getEncoded();
        Peer anna = peer(ANNA_KEY);
        long strongroom = encryptedChannel(anna, annaKeys, channelKey, "Strongroom");
        // Member 1 gets the conversation key encrypted with the owner's public key, while member 2
        // gets none. Member 2's copy can then only come from answering the request.
        long talk = anna.call("/message/createEncryptedConversation", "members", new JSONArray()
                .put(new JSONObject().put("id", "1").put("key", BaseChat.encryptKey(annaKeys.getPublic(), conversationKey)))
                .put(new JSONObject().put("id", "2")).toString()).getJSONObject("conversation").getLong("id");
        Peer bernd = peer(BERND);
        annaAnswersBerndsKeyRequest(anna, annaKeys, bernd, berndKeys);

        String channelCopy = bernd.call("/channels/info", "channel_id", String.valueOf(strongroom)).getJSONObject("channels").getString("key");
        String conversationCopy = bernd.call("/message/conversation", "conversation_id", String.valueOf(talk)).getJSONObject("conversation").getString("key");
        // One answered request must give both the channel key and the conversation key.
        assertEquals(Hex.toHexString(channelKey), decrypted(berndKeys, channelCopy));
        assertEquals(Hex.toHexString(conversationKey), decrypted(berndKeys, conversationCopy));
    }

    @Test
    public void keyRequestWithoutPublicKeyIsRefused() throws Exception {
        // Clara joins an encrypted channel of Anna's without ever having made a key pair
        Peer anna = peer(ANNA_KEY);
        // The channel is marked encrypted with a fixed encryption_key, and no key pair is ever
        // made for the invited user.
        long safe = anna.call("/channels/create", "company", "1", "channel_name", "Safe", "encryption_key", "a2V5")
                .getJSONObject("channel").getLong("id");
        // Invites user 3, whose accept below creates a key request from a user without a public
        // key.
        anna.call("/channels/createInvite", "channel_id", String.valueOf(safe), "users", "[3]");
        Peer clara = peer("LOGIN-CLARA-95e0f1");
        JSONArray invites = clara.call("/notifications/get").getJSONArray("notifications");
        clara.call("/invite/accept", "invite_id", invites.getJSONObject(0).getJSONObject("content").getString("id"));

        MainActivity main = logIn(ANNA_KEY);
        RecyclerView list = swipeNotifications(main);
        String request = main.getString(R.string.notification_key_resetted, "Clara Cordes");
        clickInRow(list, rowWith(list, request), R.id.touchArea);
        // Without a public key there is nothing to encrypt the key for, so only the
        // user_no_public_key message is shown.
        waitUntil("snackbar", () -> visibleTexts(main).contains(main.getString(R.string.user_no_public_key)));
        // The request row stays, because the request was not answered.
        assertTrue(visibleTexts(list).contains(request));
    }
}
