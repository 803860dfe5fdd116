/*
 * This Robolectric test covers the privacy page, reached through its entry on the settings hub,
 * with two server-backed switches and one that depends on the device. The online and read switches
 * are checked on the server, through settings and a Peer with the same key, and then in App
 * settings. The location switch is turned on, its permission request is answered with denials, and
 * the switch must turn itself off again.
 */
package de.weldetia.stashcat.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;

/**
 * Privacy: online status and read receipts (server) and location sharing (device, needs the
 * permission). The hub hides its entry by the flavour check; the test taps that hidden entry.
 */
public class PrivacyTest extends AppHarness {

    @Test
    public void switchesReachTheServerAndADeniedPermissionTurnsLocationOff() throws Exception {
        TopBarActivity a = openSettings(ANNA_KEY);
        a.findViewById(R.id.ll_privacy).performClick();
        waitForFragment(a, PrivacyFragment.class);
        Peer anna = peer(ANNA_KEY);

        a.findViewById(R.id.switch_online_state).performClick();
        a.findViewById(R.id.switch_read_state).performClick();
        // The server is polled first and the local settings afterwards. Both flags must read false
        // in each place.
        waitUntil("server settings", () -> {
            JSONObject settings = settings(anna);
            return !settings.optBoolean("online_status") && !settings.optBoolean("read_status");
        });
        waitUntil("stored", () -> !App.getSettings().isOnlineStateVisible() && !App.getSettings().isReadStateVisible());

        CompoundButton location = a.findViewById(R.id.switch_use_location);
        location.performClick();
        // Location sharing is stored as on as soon as the switch is tapped, before any permission
        // answer arrives.
        assertTrue(App.getSettings().isLocationSharingEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The last permission request is answered the way the system would deny it:
        // PERMISSION_DENIED for each requested permission, passed straight to the activity's
        // onRequestPermissionsResult.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        waitUntil("switch off", () -> !location.isChecked());
        assertFalse(App.getSettings().isLocationSharingEnabled());
    }

    /** /account/settings of the peer's user, as the server holds them. */
    static JSONObject settings(Peer peer) {
        // A failed call becomes an AssertionError, so this helper can be used inside waitUntil
        // lambdas, which cannot throw checked exceptions.
        try {
            return peer.call("/account/settings").getJSONObject("settings");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
