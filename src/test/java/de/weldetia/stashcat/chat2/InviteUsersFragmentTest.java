/*
 * Invites a user into a channel through the UI and checks the invitation the user finds in
 * /notifications/get. inviteBernd is the shared path from the channels list to InviteUsersFragment
 * and returns only once the success toast shows, so the server reads after it see the sent
 * invitation. For the encrypted channel the test first sets up key pairs on both sides, creates
 * the channel with its AES key encrypted for Anna's public key, and at the end decrypts the key in
 * the invitation with Bernd's private key to compare it with the original.
 */
package de.weldetia.stashcat.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.util.encoders.Hex;

import java.security.KeyPair;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments2.ChannelsFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * Chat info → "Invite contacts" (InviteUsersFragment): the chosen users get an invitation; into an
 * encrypted channel each of them also gets the channel key, encrypted for them (ChatKeyDistributor).
 */
public class InviteUsersFragmentTest extends AppHarness {

    /** Opens the channel's info from the channels tab, then "Invite contacts", and invites Bernd. */
    void inviteBernd(ChannelsFragment channels, String channel) {
        // channels must already list the channel; its row is chosen by the visible name.
        RecyclerView list = channels.getView().findViewById(R.id.recyclerView);
        clickInRow(list, rowWith(list, channel), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        click(chat, R.id.ll_click_area);
        waitForFragment(chat, ChatMemberListFragment.class);
        click(chat, R.id.ll_invite_channel);
        TopBarActivity invite = follow(TopBarActivity.class);
        waitForFragment(invite, InviteUsersFragment.class);
        RecyclerView users = invite.findViewById(R.id.recycler_view);
        // Bernd's row is selected, then action_apply in the invite screen's menu sends the
        // invitation.
        clickInRow(users, rowWith(users, "Bernd Brandt"), R.id.rl_item);
        clickMenu(invite, R.id.action_apply);
        waitUntil("sent", () -> "The invitation was sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chosenUserIsInvited() throws Exception {
        peer(ANNA_KEY).call("/channels/create", "company", "1", "channel_name", "Open room", "password", "",
                "encrypted", "false", "description", "");
        // The ChannelsFragment shown by the main screen after logging in is what inviteBernd
        // starts from.
        inviteBernd(waitForFragment(logIn(ANNA_KEY), ChannelsFragment.class), "Open room");
        String invites = peer("LOGIN-BERND-2b81d4").call("/notifications/get", "limit", "10", "offset", "0").toString();
        // Plain text checks on the notifications JSON: some entry is an invite and some name is
        // Open room, without tying both to one entry.
        assertTrue(invites.contains("\"type\":\"invite\"") && invites.contains("\"name\":\"Open room\""));
    }

    @Test
    public void invitedUserGetsTheEncryptedChannelKeyForHisOwnKey() throws Exception {
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        // A fresh key pair of size 2048; the server gets its public half, while the private_key
        // field holds only dashes, so the real private half stays in the test for decrypting
        // later.
        KeyPair berndKeys = CryptoUtils.generateKeyPair(2048);
        bernd.call("/security/store_key_pair", "public_key",
                CryptoUtils.exportKeyToPem(berndKeys.getPublic(), CryptoUtils.KeyType.publicKey),
                "private_key", "{\"private\":\"-\",\"salt\":\"-\"}");
        MainActivity main = logIn(ANNA_KEY);
        // Anna's key pair, as the OK of the app's key dialog makes it
        keyPairFromDialog("anna's passphrase");
        // A random 256-bit AES key as raw bytes; the same bytes are compared, in hex, at the end.
        byte[] channelKey = CryptoUtils.generateAesKey(256).getEncoded();
        // The channel is created through Anna's peer with the key encrypted for the public key the
        // dialog stored in the settings.
        peer(ANNA_KEY).call("/channels/create", "company", "1", "channel_name", "Secret room", "password", "",
                "encrypted", "true", "description", "",
                "encryption_key", BaseChat.encryptKey(App.getSettings().getPublicKey(), channelKey));
        ChannelsFragment channels = waitForFragment(main, ChannelsFragment.class);
        channels.onRefresh(); // the user pulls the list down

        // The refresh above comes first so the list contains Secret room, which inviteBernd looks
        // up by name.
        inviteBernd(channels, "Secret room");
        // The first notification is taken as this invitation.
        JSONObject invite = bernd.call("/notifications/get", "limit", "10", "offset", "0")
                .getJSONArray("notifications").getJSONObject(0);
        String berndsCopy = invite.getJSONObject("content").getJSONObject("channel").getString("key");
        // The key in the invitation is Base64; it is decoded and turned into hex as decryptKey's
        // input, and the decrypted result must equal the original key in hex.
        assertEquals(Hex.toHexString(channelKey), BaseChat.decryptKey(berndKeys.getPrivate(),
                Hex.toHexString(Base64.decode(berndsCopy, Base64.DEFAULT))));
    }
}
