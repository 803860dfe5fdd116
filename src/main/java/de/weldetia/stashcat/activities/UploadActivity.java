package de.weldetia.stashcat.activities;

import android.os.Bundle;
import android.view.Menu;

import de.weldetia.stashcat.controller.ShareIntentHandler;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.AppLockWatcher;

/**
 * activity to start the upload / share feature
 */
public class UploadActivity extends TopBarActivity {

    private boolean uploadStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are set before super.onCreate, which reads them. If no fragment was added, the
        // activity stays open instead of returning to MainActivity.
        returnToMainOnStart = false;
        backEnabled = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        getToolbar().setTitle("Upload");
        // The share handler starts at most once until the activity stops, and only when no unlock
        // is needed and the app is in the foreground. Otherwise the next resume tries again.
        if (!AppLockWatcher.needsUnlock() && !App.isInBackground() && !uploadStarted){
            uploadStarted = true;
            new ShareIntentHandler(this, getIntent());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An activity that started an upload finishes once it is no longer visible, and the flag
        // is always cleared.
        if(uploadStarted) {
            finish();
        }

        uploadStarted = false;
    }
}
