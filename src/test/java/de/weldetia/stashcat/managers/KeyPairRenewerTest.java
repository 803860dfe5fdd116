/*
 * Two tests cover the key-pair dialog that appears after login, first for a user with no stored
 * pair and then for one whose pair is already stored. Each drives the app through AppHarness
 * helpers and then checks the result against the server through a Peer that calls endpoints as the
 * same user. The first test compares the app's pair with what the server stores: the private key,
 * decrypted with the SHA-512 hex of the passphrase and the stored salt, and the public key PEM.
 * The second seeds a pair, an encrypted channel and a message through the Peer before logging in.
 * It then shows that only the right passphrase unlocks that pair and that the channel's text can
 * be read.
 */
package de.weldetia.stashcat.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;

import org.spongycastle.util.encoders.Hex;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.about.EncryptionInfoFragment;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.fragments2.ChannelsFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.permissiondialogs.EncryptionKeyDialog;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * The personal key pair after login (EncryptionKeyDialog): a user the server holds none for is
 * offered a new one (KeyPairRenewer); one whose pair another device stored is asked for its passphrase,
 * and then reads the encrypted channels.
 */
public class KeyPairRenewerTest extends AppHarness {

    @Test
    public void userWithoutKeyPairGetsANewOneStoredUnderThePassphrase() throws Exception {
        logIn(ANNA_KEY);
        Dialog dialog = keyDialog();
        // The repeat-passphrase row is expected to be visible here, because this user has no
        // stored pair and a new passphrase must be typed twice.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_password_repeat).getVisibility());
        // The info icon opens EncryptionInfoFragment in a new screen. back() returns to the dialog
        // so that keyPairFromDialog can still use it.
        dialog.findViewById(R.id.iv_encryption_info).performClick();
        waitForFragment(follow(TopBarActivity.class), EncryptionInfoFragment.class);
        back();
        keyPairFromDialog("my passphrase");

        // The private_key value is itself a JSON string, so it is parsed a second time to reach
        // its "private" and "salt" fields.
        JSONObject keys = peer(ANNA_KEY).call("/security/get_private_key").getJSONObject("keys");
        JSONObject stored = new JSONObject(keys.getString("private_key"));
        // The decryption key is the SHA-512 hex of the passphrase, not the raw passphrase.
        // Decrypting succeeds only if the app used that same derivation.
        String pem = CryptoUtils.decryptWithSha(stored.getString("private"), CryptoUtils.sha512Hex("my passphrase"),
                stored.getString("salt"));
        // Keys are compared as PEM text, so the check is on their encodings rather than on object
        // identity.
        assertEquals(CryptoUtils.exportKeyToPem(App.getSettings().getPrivateKey(), CryptoUtils.KeyType.privateKey), pem);
        assertEquals(CryptoUtils.exportKeyToPem(App.getSettings().getPublicKey(), CryptoUtils.KeyType.publicKey),
                keys.getString("public_key"));
    }

    @Test
    public void pairOfAnotherDeviceIsDecryptedWithItsPassphraseOnlyAndReadsEncryptedChannels() throws Exception {
        // The pair is generated in the test, so the expected private key is known exactly.
        KeyPair pair = CryptoUtils.generateKeyPair(2048);
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        bernd.storeKeyPair(pair, "my passphrase");
        // The 256-bit AES channel key is wrapped with the seeded public key. Only the matching
        // private key can unwrap it and read the channel.
        byte[] channelKey = CryptoUtils.generateAesKey(256).getEncoded();
        long vault = bernd.call("/channels/create", "company", "1", "channel_name", "Vault", "encryption_key",
                BaseChat.encryptKey(pair.getPublic(), channelKey)).getJSONObject("channel").getLong("id");
        // Element 0 of the result is sent as the ciphertext "text" and element 1 as its "iv", with
        // encrypted set to true.
        String[] text = CryptoUtils.encryptStringWithHexKey("the vault opens", Hex.toHexString(channelKey));
        bernd.call("/message/send", "channel_id", String.valueOf(vault), "text", text[0], "iv", text[1], "encrypted", "true");
        MainActivity main = logIn("LOGIN-BERND-2b81d4");
        enterPassphrase("not my passphrase");
        View field = shownDialog().findViewById(R.id.et_input);
        // A refused passphrase shows up as an animation on the input field, so the wait passes
        // once any animation is attached to it.
        waitUntil("refused: the field shakes", () -> !shadowOf(field).getAnimations().isEmpty());
        assertTrue(EncryptionKeyDialog.isShowing());

        enterPassphrase("my passphrase");
        waitUntil("decrypted", () -> !EncryptionKeyDialog.isShowing());
        // The private key the app holds after unlocking must equal the seeded one.
        assertEquals(CryptoUtils.exportKeyToPem(pair.getPrivate(), CryptoUtils.KeyType.privateKey),
                CryptoUtils.exportKeyToPem(App.getSettings().getPrivateKey(), CryptoUtils.KeyType.privateKey));

        RecyclerView list = waitForFragment(main, ChannelsFragment.class).getView().findViewById(R.id.recyclerView);
        clickInRow(list, rowWith(list, "Vault"), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, ChatFragment.class);
        // The plaintext can only appear if the channel key was unwrapped with the decrypted
        // private key.
        waitUntil("the message decrypted", () -> visibleTexts(chat).contains("the vault opens"));
    }
}
