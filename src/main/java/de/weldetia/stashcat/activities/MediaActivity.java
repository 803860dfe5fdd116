/*
 * Shows a media fragment under its own toolbar; when FragmentActivity reports that no fragment was
 * added, it forwards to MainActivity with animations off and closes itself.
 */
package de.weldetia.stashcat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import de.weldetia.stashcat.R;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class MediaActivity extends FragmentActivity {

    /**
     * Static one-shot flag: when set, the next finish of any MediaActivity suppresses the exit
     * transition and then clears the flag.
     */
    public static boolean pendingExitAnimation = false;
    private final String tag = this.getClass().getSimpleName();

    private void returnToMain() {
        getWindow().setWindowAnimations(0);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (pendingExitAnimation) {
            overridePendingTransition(0, 0);
            pendingExitAnimation = false;
        }
    }

    @Override
    protected int getContainerId() {
        // Points at the media container in activity_media as the place for the hosted fragment.
        return R.id.fl_media;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        Toolbar toolbar = findViewById(R.id.toolbar_media);
        setSupportActionBar(toolbar);

        if (!fragmentAdded) {
            StashLog.debug(tag, "fragment was null");
            returnToMain();
        }
    }
}
