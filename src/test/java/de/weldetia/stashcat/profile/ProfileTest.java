/*
 * These Robolectric tests drive the profile screen reached from the settings hub and check each
 * result against the server through a Peer that holds the same login key. Every test opens the
 * profile with openProfile and acts through the AppHarness UI helpers. It then polls the server,
 * through image or a direct /users/info call, until the expected value appears. The image tests
 * grant permissions, pick a source with choose and end in assertSquare480, which downloads the
 * uploaded picture and checks its size. The status tests go from the profile to StatusFragment and
 * back.
 */
package de.weldetia.stashcat.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialcamera.CaptureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;

/** Hub → Profile: the profile image (chooser, gallery, camera, crop, upload, reset) and the status. */
public class ProfileTest extends AppHarness {

    /**
     * Callers touch profile views as soon as this returns, so it waits for ProfileFragment after
     * the click instead of assuming the click has already attached it.
     */
    TopBarActivity openProfile(String key) {
        TopBarActivity hub = openSettings(key);
        click(hub, R.id.ll_profile);
        waitForFragment(hub, ProfileFragment.class);
        return hub;
    }

    /** FAB → the chooser (0 reset, 1 gallery, 2 camera) → the option. */
    void choose(TopBarActivity a, int option) {
        click(a, R.id.fb_profile);
        // The chooser is polled for by its "Chooser" tag because it appears only after the FAB
        // click is handled. Child 0 of its contentView is not an option, so option is shifted by
        // one: gallery, option 1, clicks child 2.
        DialogFragment chooser = waitFor("chooser", () -> (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Chooser"));
        ((ViewGroup) chooser.getView().findViewById(R.id.contentView)).getChildAt(option + 1).performClick();
    }

    /**
     * The image field of /users/info is the server's view of the user. An empty string means no
     * image is set, which is how callers tell a set image from a reset one.
     */
    String image(Peer peer, long userId) throws Exception {
        return peer.call("/users/info", "user_id", String.valueOf(userId)).getJSONObject("user").getString("image");
    }

    @Test
    public void galleryImageIsCroppedToASquareAndUploaded() throws Exception {
        // This login key's user is expected to be user id 3 on the server, the id checked after
        // the upload and the reset.
        TopBarActivity a = openProfile("LOGIN-CLARA-95e0f1");
        // Both storage permissions are granted before the gallery option is chosen, so no
        // permission prompt sits between the choice and the picked file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 300x200 PNG is written to the cache directory so the gallery result is a real,
        // non-square file, and a square upload proves the editor cropped it.
        File picture = new File(a.getCacheDir(), "holiday.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        choose(a, 1);
        // The gallery's answer is fed back as RESULT_OK with the file URI as data, the way a
        // picker app returns its choice.
        answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitForFragment(a, ProfileImageEditorFragment.class);
        // Applying in the editor starts the upload; the wait for ProfileFragment that follows
        // confirms the editor closed.
        click(a, R.id.action_apply);
        waitForFragment(a, ProfileFragment.class);

        Peer clara = peer("LOGIN-CLARA-95e0f1");
        assertSquare480(clara, 3);

        // Option 0 is reset, which must leave the user with an empty image on the server.
        choose(a, 0);
        waitUntil("image reset on the server", () -> {
            try {
                return image(clara, 3).isEmpty();
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed server call is rethrown
                // as an AssertionError and fails the test at once.
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until the user's image is set on the server; it is the 480x480 square the editor crops. */
    void assertSquare480(Peer peer, long userId) throws Exception {
        // An empty image is mapped to null, so only a set image produces a URL to download.
        String url = waitFor("uploaded image", () -> {
            try {
                String image = image(peer, userId);
                return image.isEmpty() ? null : image;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The uploaded image is fetched from its URL and decoded. A 480x480 bitmap shows that the
        // editor's square crop reached the server, not the original picture.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(480, uploaded.getWidth());
            assertEquals(480, uploaded.getHeight());
        }
    }

    @Test
    public void cameraPictureIsCroppedAndUploaded() throws Exception {
        TopBarActivity a = openProfile("LOGIN-BERND-2b81d4");
        // Only CAMERA is granted here, because this path reads no file from storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(a, 2);
        // The camera option must start CaptureActivity. The finished() check ties that screen's
        // completion back to the profile activity a before the editor is expected.
        follow(CaptureActivity.class);
        assertEquals(a, finished());
        waitForFragment(a, ProfileImageEditorFragment.class);
        click(a, R.id.action_apply);
        // This login key's user is checked as user id 2.
        assertSquare480(peer("LOGIN-BERND-2b81d4"), 2);
    }

    @Test
    public void statusFromTheCompanyListIsSetAndShown() throws Exception {
        TopBarActivity a = openProfile("LOGIN-BERND-2b81d4");
        // The current status must be on screen before the tap, so the later check sees a real
        // change rather than a stale text.
        waitUntil("current status", () -> visibleTexts(a).contains("In the office"));
        click(a, R.id.ll_state);
        waitForFragment(a, StatusFragment.class);
        RecyclerView list = a.findViewById(R.id.rl_statusview);
        // The company list for this user holds exactly two statuses, and row 0 is the one the
        // waits below expect, "In a meeting".
        assertEquals(2, list.getAdapter().getItemCount());
        clickInRow(list, 0, R.id.ll_item);
        waitUntil("new status shown", () -> visibleTexts(a).contains("In a meeting"));
        // The check mark on row 0 confirms that the list itself marks the new choice, not only the
        // profile text.
        waitUntil("check mark", () -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_checked).isShown());
        // The server must hold the new status for user id 2 before the test leaves the status
        // screen.
        assertEquals("In a meeting", peer("LOGIN-BERND-2b81d4").call("/users/info", "user_id", "2")
                .getJSONObject("user").getString("status"));
        // Back returns from StatusFragment to ProfileFragment, which must then show the status
        // chosen in the list.
        back();
        waitForFragment(a, ProfileFragment.class);
        waitUntil("status on the profile", () -> visibleTexts(a).contains("In a meeting"));
        // "In a meeting" has notifications off
        assertTrue(a.findViewById(R.id.ic_noti).isShown());
    }

    @Test
    public void ownStatusIsTypedAndThenReset() throws Exception {
        TopBarActivity a = openProfile(ANNA_KEY);
        click(a, R.id.ll_state);
        waitForFragment(a, StatusFragment.class);
        click(a, R.id.ll_editor);
        // The text goes into the EditText found in the shown dialog's decor view and is confirmed
        // with the positive button.
        find(shownDialog().getWindow().getDecorView(), EditText.class).setText("Working from home");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("typed status shown", () -> visibleTexts(a).contains("Working from home"));
        click(a, R.id.ll_reset);
        // After reset the screen shows the default_state string instead of an empty status.
        waitUntil("default status", () -> visibleTexts(a).contains(a.getString(R.string.default_state)));
        // Reset clears the status on the server to an empty string for user id 1, even though the
        // screen shows the default text.
        assertEquals("", peer(ANNA_KEY).call("/users/info", "user_id", "1").getJSONObject("user").getString("status"));
    }

}
