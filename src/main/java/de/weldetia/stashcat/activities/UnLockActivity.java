/*
 * Presents the PIN lock fragment, either on the plain start layout or, when the static showToolbar
 * flag is set, on the toolbar layout with a white title.
 */
package de.weldetia.stashcat.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.ui.security.PinLockFragment;

/**
 * default view for locking screen
 */
public class UnLockActivity extends BaseActivity {

    private Toolbar toolbar;

    /**
     * One-shot flag: when set, the next finish suppresses the exit transition and clears the flag.
     */
    public static boolean pendingExitAnimation = false;

    /**
     * Read in onCreate to pick the layout and passed to PinLockFragment.newInstance; both layouts
     * must contain R.id.container.
     */
    public static boolean showToolbar = false;

    @Override
    public void finish() {
        super.finish();
        if (pendingExitAnimation) {
            overridePendingTransition(0, 0);
            pendingExitAnimation = false;
        }
    }

    /**
     * Null unless the activity was created while showToolbar was set.
     */
    public Toolbar getUnlockToolbar() {
        return toolbar;
    }

    /**
     * Back is swallowed, so the lock screen cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!showToolbar) {
            setContentView(R.layout.activity_start);
        } else {
            setContentView(R.layout.activity_topbar);

            toolbar = (Toolbar) findViewById(R.id.toolBar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            setSupportActionBar(toolbar);
        }

        // Begin the transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Add the fragment
        BaseFragment fragment = PinLockFragment.newInstance(showToolbar);
        // The fragment is added on every onCreate, and its screen name serves as the fragment tag.
        fragmentManager.beginTransaction()
                .add(R.id.container, fragment, fragment.getScreenName())
                .commit();
    }
}
