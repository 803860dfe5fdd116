package de.weldetia.stashcat.actionmode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * Contextual menu for a long-pressed message: copy its text, like or unlike it, mark or unmark
 * it, or show its info.
 */
public class MessageActionMode {

    private static final int MENU_COPY = Menu.FIRST;
    private static final int MENU_LIKE = Menu.FIRST + 1;
    private static final int MENU_MARK = Menu.FIRST + 2;
    private static final int MENU_INFO = Menu.FIRST + 3;

    public interface MessageActionListener {
        void onMessageSelected(Message message);

        void onMessageDeselected(Message message);

        void onMessageInfo(Message message);
    }

    private final Context context;
    private final MessageActionListener listener;
    private ActionMode actionMode;
    private Message message;

    public MessageActionMode(Context context, MessageActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean hasActiveMessage() {
        return message != null;
    }

    public void showActionMode(Message selected) {
        message = selected;
        listener.onMessageSelected(selected);
        actionMode = ((AppCompatActivity) context).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.message_copy);
                menu.add(Menu.NONE, MENU_LIKE, Menu.NONE, (selected.isLiked() ? R.string.message_unlike : R.string.message_like));
                menu.add(Menu.NONE, MENU_MARK, Menu.NONE, (!selected.getTags().isEmpty() ? R.string.message_unmark : R.string.message_mark));
                menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.title_info);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_COPY:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", selected.getText()));
                            Toast.makeText(context, R.string.copied_to_clipbard, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MENU_LIKE:
                        if (selected.isLiked()) {
                            MessageDataManager.INSTANCE.doDelikeMessage(selected);
                        } else {
                            MessageDataManager.INSTANCE.doLikeMessage(selected);
                        }
                        break;
                    case MENU_MARK:
                        if (!selected.getTags().isEmpty()) {
                            MessageDataManager.INSTANCE.doRemoveMarkMessage(selected);
                        } else {
                            MessageDataManager.INSTANCE.doMarkMessage(selected);
                        }
                        break;
                    case MENU_INFO:
                        listener.onMessageInfo(selected);
                        break;
                    default:
                        return false;
                }
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                message = null;
                listener.onMessageDeselected(selected);
            }
        });
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
