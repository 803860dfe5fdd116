/*
 * Covers two app-wide behaviours. Sending the app to the background must remove the downloads
 * folder under filesDir. The app's crash handler must write a new Error_ log into
 * StashPaths.errorDir, start StartActivity with a cleared task and try to exit with status 1. The
 * crash is produced by the developer area's button, then handed to the handler by the test. A
 * temporary SecurityManager turns the handler's exit into an exception so the checks can run.
 */
package de.weldetia.stashcat.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.globals.StashPaths;

/**
 * When the app goes to the background AppLockWatcher deletes the plain downloaded files
 * (files/downloads); the crash handler App.onCreate installs writes an error log and restarts.
 */
public class BackgroundCleanUpTest extends AppHarness {

    @Test
    public void leavingTheAppDeletesDownloads() throws Exception {
        StartActivity start = startApp();
        File downloaded = new File(new File(start.getFilesDir(), "downloads"), "report.pdf");
        // mkdirs returns false when the folder already exists, so isDirectory accepts an existing
        // downloads folder too.
        assertTrue(downloaded.getParentFile().mkdirs() || downloaded.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write("a file the user opened".getBytes());
        }

        toBackground();
        // The whole downloads folder must be gone, not just the file inside it.
        assertFalse(downloaded.getParentFile().exists());
    }

    /** The developer area's crash button: App's handler writes the error log and restarts StartActivity. */
    @Test
    @SuppressWarnings("removal")
    public void crashIsLoggedAndTheAppRestarts() throws Exception {
        TopBarActivity developer = openSettings(ANNA_KEY);
        click(developer, R.id.ll_dev);
        waitForFragment(developer, DeveloperAreaFragment.class);
        // Snapshot taken before the crash, so only the new log is counted later. It is null when
        // the error folder does not exist yet.
        File[] before = StashPaths.errorDir.listFiles();
        Throwable crash = null;
        try {
            // The crash button throws from the click, and the NullPointerException is kept to pass
            // to the handler below.
            developer.findViewById(R.id.ll_exception).performClick();
        } catch (NullPointerException e) {
            crash = e;
        }
        assertNotNull("no crash", crash);

        // Android hands an exception on the main thread to the default handler, which ends the
        // process with System.exit(1); a test-only SecurityManager stops that exit (it would end
        // the test JVM) for this one call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status is put in the message, and the test reads it after catching the
                // exception.
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            // Passes the crash to the handler as if it came from the main thread.
            appCrashHandler.uncaughtException(Looper.getMainLooper().getThread(), crash);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // The manager is removed in finally, so later code in the same JVM can exit normally
            // again.
            System.setSecurityManager(null);
        }
        assertEquals("exit 1", exit);

        File[] after = StashPaths.errorDir.listFiles();
        assertNotNull("no error log", after);
        List<File> logs = new ArrayList<>(Arrays.asList(after));
        // The snapshot from before the crash is removed. A null snapshot counts as no earlier
        // files.
        logs.removeAll(before == null ? Collections.emptyList() : Arrays.asList(before));
        logs.removeIf(f -> !f.getName().startsWith("Error_"));
        assertEquals("one new error log", 1, logs.size());
        // The log holds the stack trace, which names the fragment whose button threw.
        assertTrue(new String(Files.readAllBytes(logs.get(0).toPath())).contains("DeveloperAreaFragment"));
        Intent restart = nextStarted(StartActivity.class);
        assertNotNull("StartActivity not restarted", restart);
        // Masking with both flags and then comparing means both must be set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The handler also finishes the activity that was showing.
        assertTrue(developer.isFinishing());
    }
}
