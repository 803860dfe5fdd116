package de.weldetia.stashcat.actionmode;

import android.content.Context;
import android.support.v7.view.ActionMode;

import de.weldetia.stashcat.interfaces.callbacks.ActionModeCallback;

/**
 * Holds the contextual action mode of a screen, so the screen can close it (e.g. when it loses
 * focus).
 */
public class ActionModeHolder {

    private final Context context;
    private final ActionModeCallback callback;
    private ActionMode actionMode;

    public ActionModeHolder(Context context, ActionModeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }
}
