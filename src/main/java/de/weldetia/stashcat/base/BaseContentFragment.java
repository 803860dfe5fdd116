/*
 * Provides a fixed setup order for content screens. `onViewCreated` reads the arguments, then, if
 * `isReadyToSetup` allows it and an activity is attached, sets up the toolbar, runs `onPrepare`,
 * builds the views, restores state and marks `viewCreated`. `onResume` posts a task that sets
 * `isReady`; if the setup never finished, that task also navigates back. `navigateBack` does
 * nothing until `isReady` is set.
 */
package de.weldetia.stashcat.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class BaseContentFragment extends BaseFragment {

    /**
     * Becomes true only after the full setup sequence has run in `onViewCreated`.
     */
    protected boolean viewCreated = false;
    /**
     * Set from a posted task, so it turns true only after the current main-thread work ends. Back
     * requests made before that are ignored.
     */
    protected boolean isReady = false;

    protected abstract void initArguments(@NonNull Bundle arguments);

    protected abstract void setupToolbar(@NonNull AppCompatActivity activity);

    /**
     * Subclasses can return false to skip the setup. `viewCreated` then stays false, and the next
     * resume navigates back.
     */
    protected boolean isReadyToSetup() {
        return true;
    }

    protected void onPrepare() {

    }

    protected abstract void setupViews(@NonNull View rootView, @NonNull Context context);

    protected void restoreState(Bundle savedState) {

    }

    @Override
    public void navigateBack() {
        if (isReady)
            super.navigateBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = new Handler();
        if (!viewCreated) {
            // `isReady` is set first because `navigateBack` ignores calls while it is false.
            handler.post(() -> {
                isReady = true;
                navigateBack();
            });
        } else {
            handler.post(() -> {
                isReady = true;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedState) {
        super.onViewCreated(view, savedState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            initArguments(arguments);
        }
        if (isReadyToSetup()) {
            // The host must be an `AppCompatActivity`, because the toolbar setup needs its support
            // action bar.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                setupToolbar(activity);
                onPrepare();
                setupViews(view, activity);
                restoreState(savedState);
                viewCreated = true;
            }
        }
    }
}
