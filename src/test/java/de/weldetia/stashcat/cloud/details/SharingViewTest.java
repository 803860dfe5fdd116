/*
 * Exercises the public link section of a file's details drawer by tapping its rows and menu, and
 * reads the server's share record after each step. Creating a link goes through a password dialog
 * found by its fragment tag. Choosing Yes with a password gives a protected link, and choosing No
 * gives an open one. Once the link exists, tapping the sharing row again copies the URL. The popup
 * menu then revokes, reactivates or deletes the link, and each change is checked both in the
 * drawer texts and through "/share/get".
 */
package de.weldetia.stashcat.cloud.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat_api.model.cloud.File;

/**
 * The public link of a cloud file in the details drawer: created with a password, copied,
 * revoked, reactivated and deleted, against the stand-in server.
 */
public class SharingViewTest extends FilesTab {

    /**
     * Looks the view up on the main activity each time, so it returns whatever the drawer
     * currently shows.
     */
    private TextView text(int id) {
        return main.findViewById(id);
    }

    private JSONObject share(Peer anna, File file) throws Exception {
        // optJSONObject yields null when the response has no "share" object, which is how a
        // deleted link is detected below.
        return anna.call("/share/get", "file_id", "" + file.getId()).optJSONObject("share");
    }

    /** The link's menu (revoke / reactivate, delete): chooses the item with this title. */
    private void menu(int title) {
        // The menu button opens a PopupMenu, and Robolectric records it as the latest popup.
        click(main, R.id.bn_share_menue);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // Items are matched by their localized title, because the menu's item ids are not used
            // here.
            if (popup.getMenu().getItem(i).getTitle().toString().equals(main.getString(title))) {
                // The click listener is called directly through the shadow, since the popup is not
                // actually shown for touches.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        // If no item has the title, for example Reactivate on an active link, the test fails here
        // instead of silently doing nothing.
        throw new AssertionError("no menu item " + main.getString(title));
    }

    @Test
    public void passwordProtectedLinkIsCreatedCopiedRevokedAndDeleted() throws Exception {
        Peer anna = peer(ANNA_KEY);
        main = logIn(ANNA_KEY);
        File file = upload("offer.pdf", new byte[300], 0);
        openFiles();
        details("offer.pdf");
        // Before any link exists, the public field reads the localized "no" and the link row
        // offers to create one.
        waitUntil("no link yet", () -> text(R.id.tv_public).getText().toString().equals(main.getString(R.string.no)));
        assertEquals(main.getString(R.string.frm_create_link), text(R.id.tv_shared).getText().toString());

        click(main, R.id.ll_sharing);
        DialogFragment dialog = waitFor("password dialog",
                () -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_link_password"));
        AlertDialog d = (AlertDialog) dialog.getDialog();
        ((EditText) d.findViewById(R.id.et_link_password)).setText("s3cret");
        // With a password entered, the positive button creates a password-protected link.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("link shown", () -> text(R.id.tv_shared).getText().toString().startsWith("https://"));
        assertEquals(main.getString(R.string.frm_active), text(R.id.tv_public).getText().toString());
        assertEquals(main.getString(R.string.yes), text(R.id.tv_secured).getText().toString());
        JSONObject created = share(anna, file);
        assertTrue(created.getBoolean("protected"));
        // The drawer must show exactly the URL that the server stored.
        assertEquals(created.getString("url"), text(R.id.tv_shared).getText().toString());

        // A second tap on the sharing row, now that a link exists, copies it instead of opening
        // the dialog.
        click(main, R.id.ll_sharing);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(created.getString("url"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied_to_clipbard), ShadowToast.getTextOfLatestToast());

        menu(R.string.men_item_revoke_share);
        waitUntil("revoked", () -> text(R.id.tv_public).getText().toString().equals(main.getString(R.string.frm_revoked)));
        assertEquals("revoked", share(anna, file).getString("status"));
        // A revoked link can no longer be copied, so the sharing row is disabled.
        assertFalse(main.findViewById(R.id.ll_sharing).isEnabled());

        menu(R.string.men_item_reactivate_share);
        waitUntil("active again", () -> text(R.id.tv_public).getText().toString().equals(main.getString(R.string.frm_active)));
        assertEquals("active", share(anna, file).getString("status"));

        menu(R.string.men_item_delete_share);
        waitUntil("link gone", () -> text(R.id.tv_shared).getText().toString().equals(main.getString(R.string.frm_create_link)));
        // After deletion the server has no share object at all, so share returns null.
        assertEquals(null, share(anna, file));
    }

    @Test
    public void noInTheDialogCreatesALinkWithoutPassword() throws Exception {
        main = logIn(ANNA_KEY);
        File file = upload("open.pdf", new byte[300], 0);
        openFiles();
        details("open.pdf");
        waitUntil("no link yet", () -> text(R.id.tv_public).getText().toString().equals(main.getString(R.string.no)));
        click(main, R.id.ll_sharing);
        DialogFragment dialog = waitFor("password dialog",
                () -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_link_password"));
        AlertDialog d = (AlertDialog) dialog.getDialog();
        // The positive button stays disabled while the password field is empty.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The negative button skips the password and creates an open link.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("link shown", () -> text(R.id.tv_shared).getText().toString().startsWith("https://"));
        assertEquals(main.getString(R.string.no), text(R.id.tv_secured).getText().toString());
        assertFalse(share(peer(ANNA_KEY), file).getBoolean("protected"));
    }
}
