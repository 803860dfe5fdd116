/*
 * Drives the files tab through a download and a send of an uploaded cloud file, answering the
 * mobile-data question in between. It checks the results through the intents Robolectric records
 * and the files on disk. The first test listens on the transfer event bus for cloud-file progress
 * and starts the download from the details drawer. Once a complete progress arrives, it compares
 * the plain local copy with the uploaded bytes and checks that the encrypted copy does not hold
 * the text. The second test drops any pending started intent before sending, so the intent it
 * reads comes from the send.
 */
package de.weldetia.stashcat.fileactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.TransferNotifier;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileEncryption;

/**
 * Downloading a cloud file from the details drawer (progress, plain and encrypted copy), opening
 * it from the list, and sending it to another app.
 */
public class FileDownloaderTest extends FilesTab {

    /** On mobile data (Robolectric's network) the app asks first; the user says yes. */
    private void confirmMobileData() {
        // The dialog is matched by its message text before its positive button is pressed, so a
        // different dialog cannot be confirmed by mistake.
        AlertDialog question = (AlertDialog) waitFor("mobile data question", FilesTab::shownDialog);
        assertEquals(main.getText(R.string.intro_download).toString(),
                shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Pops the next intent recorded by Robolectric's application shadow, or null when none was
     * started; each call consumes one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void downloadKeepsACopyAndTheRowOpensIt() throws Exception {
        main = logIn(ANNA_KEY);
        byte[] content = "quarterly figures".getBytes();
        de.weldetia.stashcat_api.model.cloud.File cloud = upload("report.txt", content, 0);
        // The wait condition reads this list while the subscriber may still be adding to it, so a
        // copy-on-write list is used.
        List<TransferNotifier.TransferProgress> progress = new CopyOnWriteArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(TransferNotifier.TransferEvent e) {
                // Only transfers whose target is a cloud file are recorded; events for other
                // targets are ignored.
                if (e.getTarget() instanceof de.weldetia.stashcat_api.model.cloud.File) {
                    progress.add(e.getProgress());
                }
            }
        };
        // Registered before the click so no early event is missed; the finally block unregisters
        // it even when a wait fails, so it collects nothing in later code.
        TransferNotifier.getEventBus().register(listener);
        try {
            openFiles();
            details("report.txt");
            click(main, R.id.ll_download);
            confirmMobileData();
            // each event carries a copy of the progress and the bus delivers them in any order
            waitUntil("download finished", () -> progress.stream().anyMatch(TransferNotifier.TransferProgress::isComplete));
        } finally {
            TransferNotifier.getEventBus().unregister(listener);
        }
        // Events may arrive in any order, so the type check only uses an entry that is already
        // known to exist.
        assertEquals(TransferNotifier.TransferType.DOWNLOAD, progress.get(0).getType());
        File local = FileCacheUtils.getLocalFile(cloud);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        File encrypted = FileEncryption.getEncryptedFile(local);
        assertTrue(encrypted.exists());
        // ISO-8859-1 maps each byte to one char, so any ciphertext decodes without error and a
        // plain substring search works on it.
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("quarterly"));
        // The drawer's download row is disabled once the file is local; waiting for that lets the
        // UI settle before the list row is tapped.
        waitUntil("download row done", () -> !main.findViewById(R.id.ll_download).isEnabled());

        row("report.txt").performClick();
        Intent view = waitFor("viewer", FileDownloaderTest::nextStarted);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The viewer gets a content URI under the downloads path, ending with the local file's
        // name, not a file path.
        assertEquals("content://de.weldetia.wu_drive.activities.TopBarActivity/files/downloads/" + local.getName(),
                view.getData().toString());
    }

    @Test
    public void sendHandsTheDownloadedFileToAnotherApp() throws Exception {
        main = logIn(ANNA_KEY);
        de.weldetia.stashcat_api.model.cloud.File cloud = upload("letter.pdf", "%PDF-1.4".getBytes(), 0);
        openFiles();
        details("letter.pdf");
        // Drops any intent already recorded, so the one read after the send click belongs to the
        // send.
        nextStarted();
        click(main, R.id.ll_send);
        AlertDialog question = (AlertDialog) waitFor("mobile data question", FilesTab::shownDialog);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent send = waitFor("other app", FileDownloaderTest::nextStarted);
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        // Masking keeps only the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(send.getData().toString().endsWith("/" + FileCacheUtils.getLocalFile(cloud).getName()));
    }
}
