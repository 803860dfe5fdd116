/*
 * Hosts a single fragment below a white-titled toolbar. When FragmentActivity reports that no
 * fragment was added, it logs the lifecycle events recorded since the previous pause and, unless a
 * subclass cleared returnToMainOnStart, replaces itself with MainActivity. Back presses pass
 * through the fragment's canNavigateBack, and a static flag lets callers suppress the exit
 * animation once.
 */
package de.weldetia.stashcat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseFragment;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Default view for common fragment which need a toolbar in the main top
 * if not opened the default ui will be opened instead
 */
public class TopBarActivity extends FragmentActivity {

    private Toolbar toolbar;
    /**
     * Shared by all instances: each onPause starts a fresh log, and onStop and onDestroy append to
     * it, so it holds the events since the last pause of any instance.
     */
    private static StringBuilder lifecycleLog = new StringBuilder();

    /**
     * One-shot flag checked in both finish and onBackPressed; whichever runs first suppresses the
     * transition and resets the flag.
     */
    public static boolean pendingExitAnimation = false;

    protected String tag = this.getClass().getSimpleName();

    /**
     * Subclasses set this before calling super.onCreate; UploadActivity sets it to false so a
     * missing fragment does not send it back to MainActivity.
     */
    protected boolean returnToMainOnStart = true;

    protected boolean backEnabled = true;

    private void returnToMain() {
        // Animations are turned off for both the window and the transition so the switch to
        // MainActivity shows no animation.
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
        return R.id.container;
    }

    public AppBarLayout getAppBarLayout() {
        return findViewById(R.id.appbar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment != null) {
            // Back is passed on only for a fragment that is not a BaseFragment or whose canNavigateBack
            // returns true; otherwise it is swallowed. An empty container finishes the activity.
            if (!(fragment instanceof BaseFragment) || ((BaseFragment) fragment).canNavigateBack()) {
                super.onBackPressed();

                if (pendingExitAnimation) {
                    overridePendingTransition(0, 0);
                    pendingExitAnimation = false;
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topbar);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        // Removes the toolbar's content insets so views placed in it start at its edge.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (!fragmentAdded) {
            StashLog.warn(tag, "fragment not started");

            if (lifecycleLog != null)
                StashLog.error(tag, "last lifeCycleEvent: \n" + lifecycleLog);
            if (returnToMainOnStart)
                returnToMain();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleLog.append("onDestroy()\n");
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleLog = new StringBuilder();
        lifecycleLog.append("onPause()\n");
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleLog.append("onStop()\n");
    }
}
