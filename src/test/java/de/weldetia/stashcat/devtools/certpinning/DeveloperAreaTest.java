/*
 * Goes through the developer area of the hub and checks each tool by its effect. The push log
 * export is checked as a file in the cloud, the database copy as a file in the exports directory,
 * and the server settings switch through App.isLocked. The crash test is checked by the exception
 * it throws. The key test and certificate pinning pages report only to the log, so those tests
 * wait for a specific log message under BaseFragment.screenTag.
 */
package de.weldetia.stashcat.devtools.certpinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.gcm.PushLogExporter;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.StashPaths;

/** Hub → Developer area: push-log upload, database copy, crash test, "ignore server settings". */
public class DeveloperAreaTest extends AppHarness {

    /**
     * Each test enters through the hub and waits for the fragment, because the developer area's
     * views exist only once it is attached.
     */
    TopBarActivity openDeveloperArea(String key) {
        TopBarActivity hub = openSettings(key);
        click(hub, R.id.ll_dev);
        waitForFragment(hub, DeveloperAreaFragment.class);
        return hub;
    }

    @Test
    public void pushLogIsUploadedDatabaseCopiedAndTheCrashTestThrows() throws Exception {
        TopBarActivity a = openDeveloperArea("LOGIN-BERND-2b81d4");
        // the push log the notification code writes (PushLogExporter.appendLog) on this device
        try (FileWriter log = new FileWriter(PushLogExporter.getLogFile(a))) {
            log.write("01.01.2026 10:00:00:0000 -- MessageNotifier -- showNotifications\n");
        }
        click(a, R.id.ll_log_export);
        Peer bernd = peer("LOGIN-BERND-2b81d4");
        // The upload is asynchronous, so the peer's personal folder listing is polled until the
        // file appears.
        waitUntil("push log in the cloud", () -> {
            try {
                JSONArray files = bernd.call("/folder/get", "type", "personal", "type_id", "2")
                        .getJSONObject("content").getJSONArray("files");
                // Exactly one file is expected, named "push_log.txt".
                return files.length() == 1 && files.getJSONObject(0).getString("name").equals("push_log.txt");
            } catch (java.io.IOException | org.json.JSONException e) {
                // The supplier cannot throw checked exceptions, so server or JSON errors are
                // rethrown as assertion failures.
                throw new AssertionError(e);
            }
        });

        // The database copy writes to external storage, so both storage permissions are granted
        // before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, R.id.ll_clone_db);
        File copy = new File(StashPaths.exportsDir, "dbStashCat_v2.db");
        assertTrue(copy.exists());
        // Equal lengths show that the whole database file was copied.
        assertEquals(a.getDatabasePath("dbStashCat_v2.db").length(), copy.length());

        a.findViewById(R.id.switch_ignore_server_settings).performClick();
        // Toggling the switch to ignore server settings locks the app.
        assertTrue(App.isLocked());
        // The crash test button throws a NullPointerException on the click itself.
        assertThrows(NullPointerException.class, () -> a.findViewById(R.id.ll_exception).performClick());
    }

    /** The key test page checks the public key the server holds against the device's private key (its result goes to the log). */
    @Test
    public void keyTestPageFindsTheServersKeyMatchingTheDevicesKey() throws Exception {
        TopBarActivity a = openDeveloperArea(ANNA_KEY);
        // A key pair must exist before the key test page can compare the server's public key with
        // the local private key.
        keyPairFromDialog("my passphrase");
        click(a, R.id.ll_create_key);
        waitForFragment(a, UserKeyTestFragment.class);
        click(a, R.id.bn_decrypt_remote);
        // The page writes its verdict only to the log, so the log is polled for a message ending
        // in "= true".
        waitUntil("result logged", () -> org.robolectric.shadows.ShadowLog.getLogsForTag(de.weldetia.stashcat.base.BaseFragment.screenTag)
                .stream().anyMatch(l -> l.msg.endsWith("remote key matches local key = true")));
    }

    /** The certificate pinning page fetches the trusted domains' certificates (its result goes to the log). */
    @Test
    public void certificatePinningPageFetchesTheTrustedCertificates() {
        TopBarActivity a = openDeveloperArea(ANNA_KEY);
        click(a, R.id.ll_encrypt);
        waitForFragment(a, CertPinningFragment.class);
        click(a, R.id.bn_generate);
        // The fetch writes its result only to the log, and "size=1" is the certificate count the
        // test expects.
        waitUntil("result logged", () -> org.robolectric.shadows.ShadowLog.getLogsForTag(de.weldetia.stashcat.base.BaseFragment.screenTag)
                .stream().anyMatch(l -> l.msg.equals("getCert onResult: size=1")));
    }
}
