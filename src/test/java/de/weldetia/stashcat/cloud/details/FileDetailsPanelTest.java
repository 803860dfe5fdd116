/*
 * Drives the cloud file details drawer through the UI and checks both the screen and the server's
 * file lists afterwards. Each test logs in with ANNA_KEY, uploads or creates an item in the root
 * folder (id 0), opens the files tab and then the item's details. Then it acts through the drawer:
 * showing details, renaming, moving with an optional abort, or deleting. After every action the
 * test first waits for the visible list or toast to change, then queries the server through the
 * peer to confirm the result was stored.
 */
package de.weldetia.stashcat.cloud.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.model.cloud.File;

/**
 * The details drawer of a cloud file or folder (end drawer of the main screen): what it shows,
 * and renaming, moving and deleting through it, against the stand-in server.
 */
public class FileDetailsPanelTest extends FilesTab {

    @Test
    public void drawerShowsTheFile() {
        main = logIn(ANNA_KEY);
        // 2048 zero bytes are uploaded so the drawer's size can be checked as 2048 / 1024 = "2.0
        // KB".
        upload("summary.pdf", new byte[2048], 0);
        openFiles();
        View panel = details("summary.pdf");
        // The name and the extension appear as separate texts, so "summary" and "pdf" are matched
        // apart.
        assertTrue(visibleTexts(panel).containsAll(Arrays.asList("summary", "pdf", "2.0 KB")));
        back();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer closes with an animation, so the closed state is polled rather than asserted
        // at once.
        drawn("drawer closed", () -> !drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void fileIsRenamed() throws Exception {
        main = logIn(ANNA_KEY);
        upload("draft.txt", "d".getBytes(), 0);
        openFiles();
        details("draft.txt");
        click(main, R.id.ll_rename);
        EditText name = main.findViewById(R.id.tv_filename);
        // Tapping rename turns the filename field into an editable, focusable field.
        assertTrue(name.isFocusable());
        // Only the base name is typed; the row asserted below is "final.txt", so the original
        // extension is put back.
        name.setText("final");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The list updates asynchronously after the IME action, so the test waits for the renamed
        // row before asking the server.
        waitUntil("renamed row", () -> listed("final.txt"));
        assertNotNull(named(folder(peer(ANNA_KEY), 0, "files"), "final.txt"));
    }

    @Test
    public void renameKeepsTheExtensionSendsNothingUnchangedAndRenamesFolders() throws Exception {
        Peer anna = peer(ANNA_KEY);
        newFolder(anna, "Old folder", 0);
        main = logIn(ANNA_KEY);
        upload("keep.txt", "k".getBytes(), 0);
        openFiles();
        details("keep.txt");
        click(main, R.id.ll_rename);
        EditText name = main.findViewById(R.id.tv_filename);
        // The field is prefilled with the name without its extension.
        assertEquals("keep", name.getText().toString());
        // Submitting the unchanged name must leave the server entry as "keep.txt".
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // There is no visible change to wait for here, so a fixed settle gives any request time to
        // land before the server is checked.
        settle(300);
        assertNotNull(named(folder(anna, 0, "files"), "keep.txt"));

        // The same filename field view is reused for the folder's details.
        details("Old folder");
        click(main, R.id.ll_rename);
        // The padding spaces must be trimmed: the row and the server entry are both "New folder".
        name.setText(" New folder ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("folder renamed", () -> listed("New folder"));
        // Folders are looked up under the "folder" key of the root listing, whereas files are
        // looked up under "files".
        assertNotNull(named(folder(anna, 0, "folder"), "New folder"));
    }

    /** Anna logs in, uploads the file into her root and taps Move in its details: the move area's button. */
    private View moveAreaFor(String fileName) throws Exception {
        main = logIn(ANNA_KEY);
        upload(fileName, "m".getBytes(), 0);
        openFiles();
        details(fileName);
        click(main, R.id.ll_move);
        View move = main.findViewById(R.id.bn_move_do);
        // The move area is shown asynchronously after tapping Move, so the returned button is only
        // handed back once it is visible.
        waitUntil("move area", move::isShown);
        return move;
    }

    @Test
    public void fileIsMovedIntoAFolder() throws Exception {
        Peer anna = peer(ANNA_KEY);
        long target = newFolder(anna, "Target", 0);
        View move = moveAreaFor("move-me.txt");
        // The move button stays disabled until a target folder has been chosen.
        assertFalse(move.isEnabled());
        ImageView info = row("Target").findViewById(R.id.icon);
        // While a move is in progress the rows drop their info icon, and the drawable becomes
        // null.
        waitUntil("no info button on any row while moving", () -> info.getDrawable() == null);
        row("Target").performClick();
        waitUntil("move possible", move::isEnabled);
        move.performClick();
        // The toast text is compared with the localized string, so the check holds in any locale.
        waitUntil("moved toast", () -> main.getString(R.string.file_moved).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("file shown in target", () -> listed("move-me.txt"));
        assertNotNull(named(folder(anna, target, "files"), "move-me.txt"));
        // A move must remove the file from the root as well as add it to the target.
        assertNull(named(folder(anna, 0, "files"), "move-me.txt"));
    }

    @Test
    public void moveCancelledWhileItIsSentStillEnds() throws Exception {
        long target = newFolder(peer(ANNA_KEY), "Elsewhere", 0);
        View move = moveAreaFor("cancel-me.txt");
        row("Elsewhere").performClick();
        waitUntil("move possible", move::isEnabled);
        move.performClick();
        // Abort is tapped right after the move request has been sent; the move still completes and
        // reports success.
        main.findViewById(R.id.bn_move_abort).performClick();
        waitUntil("moved toast", () -> main.getString(R.string.file_moved).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(named(folder(peer(ANNA_KEY), target, "files"), "cancel-me.txt"));
    }

    @Test
    public void fileIsDeletedAfterConfirming() throws Exception {
        main = logIn(ANNA_KEY);
        upload("obsolete.txt", "o".getBytes(), 0);
        openFiles();
        details("obsolete.txt");
        click(main, R.id.ll_delete);
        // The confirmation is a platform AlertDialog, unlike the support-library dialog used for
        // link passwords.
        AlertDialog confirm = (AlertDialog) waitFor("confirmation", FilesTab::shownDialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("row gone", () -> !listed("obsolete.txt"));
        assertNull(named(folder(peer(ANNA_KEY), 0, "files"), "obsolete.txt"));
    }

    @Test
    public void deletingADownloadedFileCanKeepItInTheCloud() throws Exception {
        main = logIn(ANNA_KEY);
        File file = upload("kept.txt", "k".getBytes(), 0);
        // Writing a file at the cache path that FileCacheUtils derives for the upload makes the
        // file count as downloaded.
        java.io.File local = FileCacheUtils.getLocalFile(file);
        // The cache directory may not exist yet, and Files.write does not create parent
        // directories.
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "k".getBytes());
        openFiles();
        details("kept.txt");
        click(main, R.id.ll_delete);
        AlertDialog choice = (AlertDialog) waitFor("choice", FilesTab::shownDialog);
        // With a local copy present, the positive button offers to delete only the local copy, not
        // the cloud file.
        assertEquals(main.getString(R.string.frm_delete_file_local), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("local copy gone", () -> !local.exists());
        // After the local copy is gone, a short settle lets any unexpected list refresh happen
        // before the row and the server entry are checked.
        settle(300);
        assertTrue(listed("kept.txt"));
        assertNotNull(named(folder(peer(ANNA_KEY), 0, "files"), "kept.txt"));
    }
}
