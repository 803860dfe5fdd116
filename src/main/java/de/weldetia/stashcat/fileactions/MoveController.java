/*
 * Runs a two-step move of one file or folder inside a file list. startMove records the item and
 * turns on move mode, the user browses to a folder, and the move button sends the request with the
 * currently shown folder as the target. The button's enabled state changes only in
 * updateButtonState, so callers re-run it after the shown folder changes. Success, failure and
 * cancel all end in resetMove, which clears the selection and reports the inactive state to the
 * MoveStateListener.
 */
package de.weldetia.stashcat.fileactions;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.chats.FileListAdapter;
import de.weldetia.stashcat.callbacks.FileRequests;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class MoveController {
    private final String tag = getClass().getSimpleName();
    @NonNull
    private FragmentActivity activity;
    @NonNull
    private MoveStateListener listener;
    private FileListItem selectedFile;
    private Button moveButton;
    /**
     * Supplies the currently shown folder, used both for the target checks and as the move
     * destination.
     */
    private FileListAdapter selection;
    private boolean active = false;
    /**
     * Blocks a second tap on the move button while a request is pending; it is cleared in
     * resetMove, or at once when no item is selected.
     */
    private boolean moveInProgress = false;
    /**
     * Id of the folder being moved, reported to the listener; -1 means none, and it stays -1 while
     * a plain file is being moved.
     */
    private long lastFileId = -1;

    /**
     * Wires the buttons immediately, so the activity's layout must already contain the move and
     * abort buttons when this is constructed.
     */
    public MoveController(@NonNull FragmentActivity activity, @NonNull MoveStateListener listener, FileListAdapter selection) {
        this.activity = activity;
        this.listener = listener;
        this.selection = selection;
        setupButtons();
    }

    private void setActive(boolean active) {
        this.active = active;
        listener.onActiveChanged(active);
    }

    private void notifyState(boolean enabled, long newId) {
        ViewUtils.runSafely(activity, () -> listener.onStateChanged(enabled, newId));
    }

    /**
     * A file may move into any folder except the one that already holds it.
     */
    private boolean isValidTarget(FileListItem fileListItem) {
        long currentFileId = selection.getCurrentFolderId();
        return fileListItem.getFile().getParentId() != currentFileId;
    }

    /**
     * Example: a folder with id 5 and parent 2 cannot move while folder 5 or folder 2 is shown,
     * but can while folder 7 is shown. Also records the folder's id for notifyState.
     */
    private boolean isValidFolderTarget(FileListItem fileListItem) {
        long currentFileId = selection.getCurrentFolderId();
        boolean canMove = fileListItem.getId() != currentFileId && fileListItem.getFile().getParentId() != currentFileId;
        lastFileId = fileListItem.getId();
        return canMove;
    }

    private void setupButtons() {
        moveButton = activity.findViewById(R.id.bn_move_do);
        moveButton.setOnClickListener(v -> {
            if (!moveInProgress) {
                moveInProgress = true;
                final File target = selection.getCurrentFolder().getFile();
                if (selectedFile == null) {
                    moveInProgress = false;
                    return;
                }
                final FileListItem movingFile = selectedFile;
                FileRequests.deleteFile(selectedFile.getFile(), target.getId(), new CloudCallbacks.FileMoveListener() {
                    @Override
                    public void onFileAdded(File fileTag) {
                        // movingFile holds the item captured at tap time, so a cancel that clears
                        // selectedFile does not affect this cache update.
                        FileDataManager.INSTANCE.moveFile(movingFile.getFile().getParentId(), target.getId(), movingFile.getFile());
                        ViewUtils.runSafely(activity, () -> {
                            if (fileTag.isFolder()) {
                                Toast.makeText(activity, activity.getText(R.string.folder_moved), Toast.LENGTH_SHORT).show();
                                resetMove();
                            } else {
                                Toast.makeText(activity, activity.getText(R.string.file_moved), Toast.LENGTH_SHORT).show();
                                resetMove();
                            }
                        });
                    }

                    @Override
                    public void onFileRemoved(File fileTag) {
                        ViewUtils.runSafely(activity, () -> {
                            Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                            resetMove();
                        });
                    }
                });
            }
        });

        Button cancelButton = activity.findViewById(R.id.bn_move_abort);
        cancelButton.setOnClickListener(v -> {
            resetMove();
        });
    }

    /**
     * The selection fields are cleared at once, so a late click sees no item. The listener update
     * and the release of the tap guard go through runSafely.
     */
    private void resetMove() {
        selectedFile = null;
        lastFileId = -1;
        ViewUtils.runSafely(activity, () -> {
            setActive(false);
            notifyState(active, lastFileId);
            moveInProgress = false;
        });
    }

    public void startMove(FileListItem fileListItem) {
        selectedFile = fileListItem;
        setActive(true);
        updateButtonState();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns false and leaves the button untouched when move mode is off. When active, it relies
     * on selectedFile, which startMove sets before activating.
     */
    public boolean updateButtonState() {
        boolean enabled = false;
        if (active) {
            StashLog.log(tag, "checkToMove");
            if (selectedFile.getFile().isFolder()) {
                enabled = isValidFolderTarget(selectedFile);
            } else {
                enabled = isValidTarget(selectedFile);
            }
            moveButton.setEnabled(enabled);
            notifyState(active, lastFileId);
        }
        return enabled;
    }

    public interface MoveStateListener {
        void onActiveChanged(boolean isActive);

        void onStateChanged(boolean enabled, long newId);
    }

}
