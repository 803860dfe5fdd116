/*
 * Tests the personal cloud page of the main tabs through FilesTab's helpers. Each test prepares
 * the server state through peer calls or app uploads, opens the files page and drives folders, the
 * quota bar, the FAB's two choices and the file picker. It then checks both the visible list and
 * the server's folder content. The upload test also watches the system notifications while it
 * waits for the file to be listed.
 */
package de.weldetia.stashcat.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;

/**
 * The personal cloud, page 3 of the main tabs: browsing folders, the quota bar, a new folder from
 * the FAB and an upload of a picked file, each against the stand-in server.
 */
public class FilesFragmentTest extends FilesTab {

    @Test
    public void folderIsEnteredAndBackLeavesIt() throws Exception {
        // The folder is made through the API under parent 0, the root, before login, and its
        // returned id is the upload target.
        long archive = newFolder(peer(ANNA_KEY), "Archive", 0);
        main = logIn(ANNA_KEY);
        upload("inside.txt", "x".getBytes(), archive);
        openFiles();

        row("Archive").performClick();
        waitUntil("folder content", () -> visibleTexts(list).contains("inside.txt"));
        // Inside a folder the list gets an extra row titled with item_root, which leads back to
        // the root.
        assertTrue(visibleTexts(list).contains(main.getString(R.string.item_root)));

        // Back must leave the folder, not the activity: MainActivity stays open, and the root
        // shows the folder again without its content.
        back();
        assertFalse(main.isFinishing());
        waitUntil("root again", () -> listed("Archive") && !listed("inside.txt"));
    }

    @Test
    public void quotaBarShowsTheUsedShare() throws Exception {
        main = logIn(ANNA_KEY);
        // A 3 MiB upload makes the used share non-zero, which the assertion below needs before the
        // bar is compared.
        upload("big.bin", new byte[3 * 1024 * 1024], 0);
        int percent = peer(ANNA_KEY).call("/file/quota", "type", "personal", "type_id", "0")
                .getJSONObject("quota").getJSONObject("used").getInt("percent");
        assertTrue(percent > 0);
        openFiles();
        ProgressBar bar = main.findViewById(R.id.progressBar_cloud_progress);
        assertTrue(bar.isShown());
        // The bar holds ten progress units per percent, so a quota of 4 percent used must show as
        // progress 40.
        drawn("quota shown", () -> bar.getProgress() == percent * 10);
    }

    @Test
    public void folderIsCreatedFromTheFab() throws Exception {
        openFiles();
        // Choice 0 of the FAB opens the CreateNewFolderDialog fragment, looked up by that tag.
        choose(0);
        DialogFragment dialog = waitFor("create folder dialog",
                () -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CreateNewFolderDialog"));
        AlertDialog d = (AlertDialog) dialog.getDialog();
        // OK stays disabled while the name field is empty and only works once "Reports" is typed.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.et_name_folder)).setText("Reports");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("folder listed and the dialog closed", () -> listed("Reports") && !d.isShowing());
        // The server's root folder list must contain a folder named "Reports", so the dialog
        // created it remotely and not only in the list.
        assertNotNull(named(folder(peer(ANNA_KEY), 0, "folder"), "Reports"));
    }

    @Test
    public void pickedFileIsUploadedWithProgressNotification() throws Exception {
        openFiles();
        // Storage permissions are granted before choice 1, so the picker can start without a
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1);
        assertEquals(Intent.ACTION_CHOOSER, waitFor("file picker", () -> shadowOf(main).peekNextStartedActivityForResult()).intent.getAction());
        File src = new File(main.getCacheDir(), "upload.bin");
        // 2 MiB plus 10 bytes, which the server reports below as "2.0 MB".
        Files.write(src.toPath(), new byte[2 * 1024 * 1024 + 10]);
        // Feeds the file's Uri back as the picker's result, which starts the upload.
        answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));

        // three chunks: the notification shows the progress between them
        NotificationManager nm = (NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE);
        // A one-element array lets the polling lambda keep a flag. OR-ing it on each poll keeps a
        // progress notification seen earlier, even if it is gone once the file is listed.
        boolean[] progressShown = new boolean[1];
        waitUntil("file listed", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                progressShown[0] |= "Upload in progress".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            }
            return listed("upload.bin");
        });
        assertTrue(progressShown[0]);
        Peer anna = peer(ANNA_KEY);
        assertEquals("2.0 MB", named(folder(anna, 0, "files"), "upload.bin").getString("size_string"));
    }
}
