/*
 * Builds share intents the way another app would and launches UploadActivity directly, with the
 * shared content supplied through Robolectric's content resolver shadow. Results are checked on
 * both sides: the activity finishing and its toast, and whether the file is present in folder 0 of
 * the user's server-side files, read through a peer session.
 */
package de.weldetia.stashcat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import de.weldetia.stashcat.FilesTab;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;

/**
 * Another app shares content with this one (ACTION_SEND): UploadActivity uploads it into the
 * root of the user's cloud and closes; the content arrives on the server.
 */
public class UploadActivityTest extends FilesTab {

    private static Intent share(Uri... uris) {
        // One URI gives ACTION_SEND with a single EXTRA_STREAM. Two or more give
        // ACTION_SEND_MULTIPLE with a parcelable list, and so does an empty call, with an empty
        // list.
        Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setClass(RuntimeEnvironment.getApplication(), UploadActivity.class).setType("image/jpeg");
        if (uris.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(java.util.Arrays.asList(uris)));
        }
        return intent;
    }

    @Test
    public void sharedContentIsUploadedIntoTheCloud() throws Exception {
        logIn(ANNA_KEY);
        closeAll();
        Uri photo = Uri.parse("content://other.gallery/photos/holiday.jpg");
        // The shadow resolver serves 1500 zero bytes for this URI, so no real gallery is read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[1500]));

        UploadActivity upload = launch(UploadActivity.class, share(photo));
        waitUntil("upload done", upload::isFinishing);
        assertEquals(upload.getString(R.string.upload_success, "holiday.jpg"), ShadowToast.getTextOfLatestToast());
        assertNotNull(named(folder(peer(ANNA_KEY), 0, "files"), "holiday.jpg"));
    }

    @Test
    public void lockedShareWaitsAndClosesWhenTheUserLeaves() throws Exception {
        logIn(ANNA_KEY);
        App.getSettings().setPinCode("2468");
        App.getSettings().setLocked(true);
        toBackground();
        Uri photo = Uri.parse("content://other.gallery/photos/secret.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(new byte[10]));

        UploadActivity upload = launch(UploadActivity.class, share(photo));
        // With the app locked, the share first starts the unlock screen, and the upload waits
        // behind it.
        assertNotNull(nextStarted(UnLockActivity.class));
        settle(300);
        assertFalse(upload.isFinishing());
        toBackground();
        // Leaving without unlocking closes the waiting upload, and the file never reaches the
        // server.
        assertTrue(upload.isFinishing());
        assertNull(named(folder(peer(ANNA_KEY), 0, "files"), "secret.jpg"));
    }

    @Test
    public void nothingToUploadClosesAtOnce() {
        UploadActivity upload = launch(UploadActivity.class,
                new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), UploadActivity.class));
        // With no EXTRA_STREAM and no login, the activity finishes during launch.
        assertTrue(upload.isFinishing());
    }
}
