/*
 * The tests open the account page through openSettings and its account row, then check every
 * change against the server through a Peer logged in as the same user. The e-mail row and switch
 * sit in a hidden header, so tapHidden clicks them directly after asserting that they are hidden.
 * rowNamed finds a device row by its shown name. call turns checked exceptions into AssertionError
 * so that server reads can run inside waitUntil lambdas. The tests cover the quota and e-mail
 * switch, changing the e-mail, re-encrypting the private key on a password change, and removing
 * another device.
 */
package de.weldetia.stashcat.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat_api.utils.CryptoUtils;

/** The account page (hub → Account) and what it opens: e-mail, password, active devices. */
public class AccountTest extends AppHarness {

    /**
     * Goes from the settings hub to AccountFragment and returns the same screen, which now hosts
     * that fragment.
     */
    TopBarActivity openAccount(String key) {
        TopBarActivity hub = openSettings(key);
        click(hub, R.id.ll_account);
        waitForFragment(hub, AccountFragment.class);
        return hub;
    }

    /** The e-mail row and switch sit in a header the flavour check hides: tapped as that entry would be. */
    static void tapHidden(TopBarActivity a, int id) {
        // The hidden check comes first, so the test fails if the header ever becomes visible.
        assertFalse(a.findViewById(id).isShown());
        a.findViewById(id).performClick();
    }

    @Test
    public void accountPageShowsQuotaAndSwitchesEmailNotifications() throws Exception {
        TopBarActivity a = openAccount(ANNA_KEY);
        waitUntil("quota", () -> visibleTexts(a).contains("0.0kb of 100.0mb used"));
        Peer anna = peer(ANNA_KEY);
        // Precondition: e-mail notifications are on before the switch is tapped.
        assertTrue(anna.call("/account/settings").getJSONObject("settings").getBoolean("notifications"));
        tapHidden(a, R.id.switch_email);
        waitUntil("server switched off", () -> !call(anna, "/account/settings").optJSONObject("settings").optBoolean("notifications"));
    }

    @Test
    public void changedEmailReachesTheServer() throws Exception {
        TopBarActivity a = openAccount("LOGIN-BERND-2b81d4");
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        tapHidden(a, R.id.ll_email);
        waitForFragment(a, ChangeEmailFragment.class);
        type(a, R.id.et_email, "bernd@other.localhost");
        // The repeat differs only by a trailing space, and the mismatch toast is still expected,
        // so the two fields must match exactly with no trimming.
        type(a, R.id.et_email_repeat, "bernd@other.localhost ");
        click(a, R.id.action_apply);
        // The toast is read right after the click, without waiting.
        assertEquals(a.getString(R.string.toast_email_repeat_fail), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_email_repeat, "bernd@other.localhost");
        click(a, R.id.action_apply);
        waitForFragment(a, AccountFragment.class);
        assertEquals(a.getString(R.string.toast_email_success), ShadowToast.getTextOfLatestToast());
        assertEquals("bernd@other.localhost", bernd.call("/account/settings").getJSONObject("settings").getString("email"));
    }

    @Test
    public void invalidEmailIsRefusedWithAMessage() {
        TopBarActivity a = openAccount(ANNA_KEY);
        tapHidden(a, R.id.ll_email);
        waitForFragment(a, ChangeEmailFragment.class);
        type(a, R.id.et_email, "no-at-sign");
        type(a, R.id.et_email_repeat, "no-at-sign");
        click(a, R.id.action_apply);
        // The refusal toast is waited for, unlike the mismatch toast, which is read at once.
        waitUntil("refusal", () -> a.getString(R.string.toast_email_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newPasswordReencryptsThePrivateKeyOnTheServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The RSA pair is stored under the user's passphrase so that the expected private key is
        // known.
        peer("LOGIN-CLARA-95e0f1").storeKeyPair(pair, "clara's passphrase");
        TopBarActivity a = openAccount("LOGIN-CLARA-95e0f1");
        // The stored pair is unlocked first so that the app holds the private key it must
        // re-encrypt.
        keyPairFromDialog("clara's passphrase");
        click(a, R.id.ll_password);
        waitForFragment(a, PasswordChangeFragment.class);
        type(a, R.id.et_actual_password, "not-my-password");
        type(a, R.id.et_new_password, "clara-new-secret");
        type(a, R.id.et_new_password_repeat, "clara-new-secret");
        click(a, R.id.action_apply);
        waitUntil("old_password_incorrect", () -> a.getString(R.string.toast_pw_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong current password the apply action must be disabled.
        assertFalse(a.findViewById(R.id.action_apply).isEnabled());

        // Only the current-password field is retyped; the new-password fields keep their values.
        type(a, R.id.et_actual_password, "clara-secret");
        click(a, R.id.action_apply);
        waitForFragment(a, AccountFragment.class);
        Peer clara = peer("LOGIN-CLARA-95e0f1");
        JSONObject keys = clara.call("/security/get_private_key").getJSONObject("keys");
        JSONObject stored = new JSONObject(keys.getString("private_key"));
        // The stored key must now decrypt with the SHA-512 hex of the new password.
        String pem = CryptoUtils.decryptWithSha(stored.getString("private"),
                CryptoUtils.sha512Hex("clara-new-secret"), stored.getString("salt"));
        assertEquals(CryptoUtils.exportKeyToPem(pair.getPrivate(), CryptoUtils.KeyType.privateKey), pem);
        // A failing login would throw from Peer.call, so this line confirms the new password is
        // accepted.
        clara.call("/auth/login", "email", "clara@standin.localhost", "password", "clara-new-secret");
    }

    @Test
    public void anotherDeviceIsListedAndRemoved() throws Exception {
        // The peer is created before the page opens, so its device is one of the listed rows.
        Peer phone = peer(ANNA_KEY);
        TopBarActivity a = openAccount(ANNA_KEY);
        click(a, R.id.ll_active_devices);
        waitForFragment(a, ActiveDevicesFragment.class);
        RecyclerView list = a.findViewById(R.id.recycler);
        int devices = phone.call("/account/list_active_devices").getJSONArray("devices").length();
        // The server's device count is the expected row count.
        waitUntil("rows", () -> list.getAdapter().getItemCount() == devices);
        View row = waitFor("the peer's row", () -> rowNamed(list, "peer"));
        // The app's own device row, named after the app and test device, shows no delete icon.
        assertEquals(View.GONE, rowNamed(list, a.getString(R.string.app_name) + "-Android35-robolectric_robolectric-v1.0")
                .findViewById(R.id.iv_delete_device).getVisibility());
        row.findViewById(R.id.iv_delete_device).performClick();
        waitUntil("row gone", () -> list.getAdapter().getItemCount() == devices - 1);
        assertEquals(a.getString(R.string.device_deactivated), ShadowToast.getTextOfLatestToast());
        boolean phoneLoggedOut = false;
        // Peer.call throws AssertionError when the server refuses it; catching it shows that the
        // removed device's session has ended.
        try {
            phone.call("/account/settings");
        } catch (AssertionError refused) {
            phoneLoggedOut = true;
        }
        assertTrue(phoneLoggedOut);
    }

    /**
     * Scans only the rows currently attached to the list and returns null if none matches, which
     * is why callers poll it.
     */
    static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_device_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Wraps Peer.call so that lambdas can use it without declaring checked exceptions.
     */
    static JSONObject call(Peer peer, String path) {
        try {
            return peer.call(path);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
