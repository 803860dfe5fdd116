/*
 * Both tests open the settings hub through openSettings. The first waits for the status text
 * loaded from the server, then checks the shown name, the e-mail held in App settings and three
 * entries that stay GONE. The second confirms a reset and checks that the local session ended. It
 * also checks that the server's device list for that user shrank from two to one.
 */
package de.weldetia.stashcat.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONException;
import org.junit.Test;

import java.io.IOException;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.globals.App;

/** The settings hub (main tabs → options menu → Settings) and the reset it offers. */
public class SettingsHubTest extends AppHarness {

    @Test
    public void hubShowsTheUserWithTheStatusFromTheServer() {
        TopBarActivity hub = openSettings("LOGIN-BERND-2b81d4");
        waitUntil("status from /users/info", () -> visibleTexts(hub).contains("In the office"));
        assertTrue(visibleTexts(hub).contains("Bernd Brandt"));
        // The e-mail is read from App settings, not from the screen.
        assertEquals("bernd@standin.localhost", App.getSettings().getEmail());
        // flavour check and the fixed GONE row: no notifications, privacy or view entry
        for (int id : new int[]{R.id.ll_notifications, R.id.ll_privacy, R.id.ll_view}) {
            assertEquals(View.GONE, hub.findViewById(id).getVisibility());
        }
    }

    @Test
    public void resetEndsTheSessionAndReturnsToTheWelcomeScreen() throws IOException, JSONException {
        TopBarActivity hub = openSettings("LOGIN-CLARA-95e0f1");
        Peer otherDevice = peer("LOGIN-CLARA-95e0f1");
        // Two devices are listed: the app's and the peer's.
        assertEquals(2, otherDevice.call("/account/list_active_devices").getJSONArray("devices").length());

        click(hub, R.id.bnReset);
        // The reset runs only after its dialog is confirmed.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        StartActivity start = follow(StartActivity.class);
        waitForFragment(start, WelcomeFragment.class);

        assertFalse(App.getSettings().isLoggedIn());
        // Only the peer's device remains, so the reset also removed the app's device on the
        // server.
        assertEquals(1, otherDevice.call("/account/list_active_devices").getJSONArray("devices").length());
    }
}
