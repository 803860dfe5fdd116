package de.weldetia.stashcat.actionmode;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.model.DoNotDisturbStore;

/**
 * Contextual menu (edit, delete) for one do-not-disturb entry, and the switch of an entry. Changes
 * are written to the DoNotDisturbStore; the listener updates the list.
 */
public class DndActionMode {

    private static final int MENU_EDIT = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;

    public interface DndActionListener {
        void onEdit(int position);

        void onDndChanged(int position, boolean activatedPermanently);

        /**
         * The highlighted entry changed: the position shown in the menu, or -1 when the menu
         * closed.
         */
        void onSelectionCleared(int previousIndex);

        void onRemove(int position);
    }

    private final Context context;
    private final DndActionListener listener;
    private ActionMode actionMode;
    private int selected = -1;

    public DndActionMode(Context context, DndActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showDndMenu(int position) {
        finishActionMode();
        selected = position;
        listener.onSelectionCleared(position);
        actionMode = ((AppCompatActivity) context).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.action_edit);
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.action_delete);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int position = selected;
                if (item.getItemId() == MENU_EDIT) {
                    mode.finish();
                    listener.onEdit(position);
                    return true;
                } else if (item.getItemId() == MENU_DELETE) {
                    new DoNotDisturbStore(context).remove(position);
                    mode.finish();
                    listener.onRemove(position);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                selected = -1;
                listener.onSelectionCleared(-1);
            }
        });
    }

    /**
     * Switches the entry on or off and stores it.
     */
    public void setDnd(int position, boolean enabled) {
        new DoNotDisturbStore(context).setEnabled(position, enabled);
        listener.onDndChanged(position, enabled);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
