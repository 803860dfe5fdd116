package de.weldetia.stashcat.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;


import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.permissiondialogs.EncryptionKeyDialog;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/**
 * The personal key pair. Its set-up dialog (EncryptionKeyDialog) opens only when UserSettings
 * flags a missing or old pair, and those flags always read false in this build: checkEncryption
 * shows nothing. The dialog's OK runs KeyPairRenewer, tested here as that OK would run it.
 */
public class KeyPairRenewerTest extends AppHarness {

    @Test
    public void newKeyPairIsStoredOnTheServerUnderThePassphrase() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        assertTrue(new EncryptionKeyDialog(main).checkEncryption());
        assertEquals(null, shownDialog());

        assertTrue(renewKeyPair("my passphrase"));

        JSONObject keys = peer(ANNA_KEY).call("/security/get_private_key").getJSONObject("keys");
        JSONObject stored = new JSONObject(keys.getString("private_key"));
        String pem = CryptoUtils.decryptWithSha(stored.getString("private"), CryptoUtils.sha512Hex("my passphrase"),
                stored.getString("salt"));
        assertEquals(CryptoUtils.exportKeyToPem(App.getSettings().getPrivateKey(), CryptoUtils.KeyType.privateKey), pem);
        assertEquals(CryptoUtils.exportKeyToPem(App.getSettings().getPublicKey(), CryptoUtils.KeyType.publicKey),
                keys.getString("public_key"));
    }
}
