package de.weldetia.stashcat.permissiondialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.activities.UploadActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.database.MessageDatabase;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat_api.StandInServer;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * After login DataHolder runs PermissionChecker with the company's settings. The company of this
 * class's seed requires location and a device PIN, allows no file import and keeps content one second.
 */
public class PermissionCheckerTest extends AppHarness {

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("src/test/resources/de/weldetia/stashcat/permissiondialogs/policy-seed.json");
    }

    /**
     * With this company's policy DataHolder re-runs the check every 2 s until it passes, for the
     * process's life; a new process (the next test) has no such loop.
     */
    @After
    public void stopCheckLoop() throws Exception {
        Field handler = DataHolder.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(DataHolder.INSTANCE)).removeCallbacksAndMessages(null);
    }

    private AlertDialog dialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        return (AlertDialog) waitFor("dialog " + text, () -> {
            Dialog d = shownDialog();
            return d != null && visibleTexts(d.getWindow().getDecorView()).contains(text) ? d : null;
        });
    }

    /** Location is asked first; once it is allowed, the device PIN; its button opens the PIN setup. */
    @Test
    public void requiredLocationThenPinAreAsked() {
        MainActivity main = logIn(ANNA_KEY);
        dialog(R.string.title_location);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(location, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);

        dialog(R.string.title_pin);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        follow(UnLockActivity.class);
    }

    /**
     * No file import: the share target is switched off. Content older than the TTL (counted from the
     * settings' load) is deleted when the app comes back and reloads them.
     */
    @Test
    public void importIsOffAndOldContentIsDeleted() throws Exception {
        MainActivity main = logIn(ANNA_KEY);
        ComponentName share = new ComponentName(main, UploadActivity.class);
        waitUntil("share target off", () -> main.getPackageManager().getComponentEnabledSetting(share)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        waitUntil("socket", SocketManager::isConnected);
        peer("LOGIN-BERND-2b81d4").call("/message/send", "channel_id", "30", "text", "Old news");
        waitUntil("message stored", () -> stored("Old news"));
        settle(1100);
        toBackground();
        toForeground();
        waitUntil("message deleted", () -> !stored("Old news"));
    }

    private static boolean stored(String text) {
        for (Message m : new MessageDatabase(RuntimeEnvironment.getApplication()).getMessagesPage(30, RecipientType.Channel, 100, 0)) {
            if (text.equals(m.getText())) {
                return true;
            }
        }
        return false;
    }
}
