/*
 * Walks the data usage screen from the hub through two dialogs and checks that each choice is
 * stored in App.getSettings and shown as the row's summary. The image size is picked from a list
 * dialog. Automatic download on mobile data is picked in a media chooser, and
 * FileTypes.isAutoDownloadAllowed is checked before and after, so only images become allowed.
 */
package de.weldetia.stashcat.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.FileTypes.FileType;
import de.weldetia.stashcat.model.enums.ImageSize;
import de.weldetia.stashcat.utils.FileTypes;

/** Hub → Data usage: upload image size and automatic media download on mobile data. */
public class DataUsageTest extends AppHarness {

    @Test
    public void imageSizeAndAutomaticDownloadOnMobileDataAreChosen() {
        TopBarActivity a = openSettings(ANNA_KEY);
        click(a, R.id.ll_datamanagement);
        waitForFragment(a, DataUsageFragment.class);

        click(a, R.id.ll_cellular_image);
        // The size chooser is a platform AlertDialog whose list is clicked by position.
        ListView sizes = ((AlertDialog) shownDialog()).getListView();
        sizes.performItemClick(sizes.getChildAt(2), 2, 2); // Small
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming stores the choice in the settings and updates the row's summary text to the
        // localized size name.
        assertEquals(ImageSize.SMALL, App.getSettings().getCellularImageSize());
        assertEquals(a.getString(R.string.small), ((android.widget.TextView) a.findViewById(R.id.tv_cellular_image_actual)).getText().toString());

        // the Robolectric device is on mobile data
        assertFalse(FileTypes.isAutoDownloadAllowed(FileType.IMAGE, a));
        click(a, R.id.ll_cellular_auto_download);
        View dialog = waitFor("media chooser", AppHarness::shownDialog).getWindow().getDecorView();
        settle(300); // the dialog fills its boxes 250 ms after it starts
        // Tapping the images row ticks images only; videos stay off, as the last assertion shows.
        dialog.findViewById(R.id.ll_images).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.images), ((android.widget.TextView) a.findViewById(R.id.tv_cellular_auto_download)).getText().toString());
        assertTrue(FileTypes.isAutoDownloadAllowed(FileType.IMAGE, a));
        assertFalse(FileTypes.isAutoDownloadAllowed(FileType.VIDEO, a));
    }
}
