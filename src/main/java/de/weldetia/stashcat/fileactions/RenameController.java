/*
 * Turns an EditText into an inline rename field for one cloud file or folder at a time.
 * startEditing makes the field editable and installs an editor-action handler, and pressing Done
 * commits the edit. The commit sends a file or folder rename request through the ApiClient. Both
 * success and error end in stopEditing, which makes the field read-only again and notifies the
 * RenameListener. The editing flag, editingId and originalName hold the single active edit shared
 * between these steps.
 */
package de.weldetia.stashcat.fileactions;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.d.files.FileNameParams;
import de.weldetia.stashcat_api.d.files.FolderNameParams;
import de.weldetia.stashcat_api.model.cloud.File;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class RenameController {
    private final String tag = getClass().getSimpleName();
    @NonNull
    private Activity activity;
    @NonNull
    private RenameListener listener;
    private ApiClient apiClient;
    @NonNull
    private EditText nameField;
    private boolean editing = false;
    /**
     * Position of the item being edited; used when a second startEditing call cancels the running
     * edit.
     */
    private int editingId = -1;
    /**
     * Base name without extension, put back into the field when an edit is cancelled or left
     * unchanged.
     */
    private String originalName = "";

    public RenameController(@NonNull Activity activity, @NonNull EditText nameField, @NonNull RenameListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.nameField = nameField;
        apiClient = ApiClient.peekInstance();
    }

    /**
     * Files are renamed through renameFile. Success and error both end in stopEditing for the same
     * id.
     */
    private void requestRename(int id, File originalCloudFile, String newName) {
        FileNameParams fileNameParams = new FileNameParams(originalCloudFile.getId(), newName);
        apiClient.getFileApi().renameFile(fileNameParams, action -> {
            ViewUtils.runSafely(activity, () -> {
                onRenameResult(id, originalCloudFile, newName, action);
            });
        }, errorResponse -> {
            ComponentUtils.handleApiError(errorResponse);
            ViewUtils.runSafely(activity, () -> stopEditing(id));
        });
    }

    /**
     * onEditStopped fires before anything else. Text that is empty, or equal to the original when
     * case is ignored, restores originalName and sends nothing; for example, "Report" changed to
     * "report" counts as unchanged. Files get their extension appended, so typing "summary" for a
     * pdf sends "summary.pdf", because originalName is the base name without extension.
     */
    private void commitRename(int id, String originalName, File originalCloudFile) {
        listener.onEditStopped();
        if (nameField.getText().length() > 0 && !nameField.getText().toString().equalsIgnoreCase(originalName)) {
            listener.onEditStateChanged(id, true);
            if (originalCloudFile.isFolder()) {
                sendRename(id, originalCloudFile, nameField.getText().toString().trim());
            } else {
                String newName = nameField.getText().toString();
                if (originalCloudFile.hasExtension()) {
                    newName += "." + originalCloudFile.getExtension();
                }
                StashLog.log(tag, newName);
                requestRename(id, originalCloudFile, newName.trim());
            }
        } else {
            nameField.setText(originalName);
        }
    }

    private void sendRename(int id, File fileTag, String newName) {
        FolderNameParams folderNameParams = new FolderNameParams(fileTag.getId(), newName);
        apiClient.getFileApi().renameFolder(folderNameParams, action -> {
            onRenameResult(id, fileTag, newName, action);
        }, errorResponse -> {
            ComponentUtils.handleApiError(errorResponse);
            ViewUtils.runSafely(activity, () -> stopEditing(id));
        });
    }

    /**
     * Negative ids, as sent by cancelEditing, skip the per-item state callback.
     */
    private void notifyEditing(int id, boolean editing) {
        if (id >= 0) {
            ViewUtils.runSafely(activity, () -> {
                listener.onEditStateChanged(id, editing);
            });
        }
    }

    private void notifyEditEnded() {
        ViewUtils.runSafely(activity, () -> listener.onEditStopped());
    }

    private void notifyRenamed(int id, File newFileData) {
        ViewUtils.runSafely(activity, () -> {
            listener.onItemRenamed(id, newFileData);
        });
    }

    /**
     * Stops editing first, then restores the original text so the field shows the unchanged name.
     */
    private void cancelEdit(int id) {
        if (editing) {
            stopEditing(id);
            nameField.setText(originalName);
        }
    }

    /**
     * On success the listener receives a copy of the File with the new name set. stopEditing runs
     * whether or not the server accepted the rename.
     */
    private void onRenameResult(int id, File fileTag, String newName, boolean action) {
        if (action) {
            File newFileTag = new File(fileTag);
            newFileTag.setName(newName);
            notifyRenamed(id, newFileTag);
        }
        ViewUtils.runSafely(activity, () -> stopEditing(id));
    }

    /**
     * Removing focus and touch focus keeps the field read-only until the next startEditing.
     */
    private void stopEditing(int id) {
        editing = false;
        ViewUtils.hideKeyboardFor(activity, nameField);
        nameField.setFocusableInTouchMode(false);
        nameField.setFocusable(false);
        notifyEditEnded();
        notifyEditing(id, false);
    }

    public void cancelEditing() {
        stopEditing(-1);
    }

    /**
     * Works as a toggle: a call while an edit is open cancels that edit, using its stored id,
     * instead of starting a new one.
     */
    public void startEditing(int id, File originalCloudFile) {
        if (!editing) {
            editing = true;
            editingId = id;
            this.originalName = originalCloudFile.getBaseName();
            listener.onEditStarted();

            nameField.setFocusable(true);
            nameField.setFocusableInTouchMode(true);
            nameField.requestFocus();
            nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            nameField.setSingleLine(true);
            nameField.setLines(2);
            nameField.setHorizontallyScrolling(false);
            nameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            nameField.setSelection(nameField.getText().length());
            ViewUtils.showKeyboardFor(activity, nameField);

            nameField.setOnEditorActionListener((v, actionId, event) -> {
                boolean consumed = false;
                // Action id 0 is EditorInfo.IME_NULL, which covers the Enter key of hardware
                // keyboards in addition to the soft keyboard's Done action.
                if (EditorInfo.IME_ACTION_DONE == actionId || actionId == 0) {
                    commitRename(id, originalName, originalCloudFile);
                    consumed = true;
                }
                return consumed;
            });
        } else {
            cancelEdit(editingId);
        }
    }

    public interface RenameListener {
        void onEditStarted();

        void onItemRenamed(int position, File file);

        void onEditStateChanged(int position, boolean editing);

        void onEditStopped();
    }
}
