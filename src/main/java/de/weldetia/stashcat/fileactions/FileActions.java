/*
 * Drives delete and create-folder actions for a cloud file list. deleteFileOrFolder picks a
 * confirmation dialog by item kind. Confirmed server deletions go through deleteItem, which sends
 * the request and then updates the shared FileDataManager cache and shows a toast. The optional
 * FileActionListener hears onDeletePrepared before each server request, and onItemDeleted only
 * when just the local cached copy was removed. Folder creation shows a CreateFolderDialog whose
 * result is inserted into the same cache.
 */
package de.weldetia.stashcat.fileactions;

import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.FileRequests;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.dialogs.CreateFolderDialog;
import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContextType;

public class FileActions {

    @NonNull
    private FragmentActivity activity;
    @Nullable
    private FileActionListener listener;

    public FileActions(@NonNull FragmentActivity activity, @Nullable FileActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Offers three choices when a plain or encrypted cached copy of the file exists on the device,
     * and a plain yes/no dialog otherwise. The positive button removes only the cached copy and
     * reports the list position to the listener. The negative button removes the cached copy and
     * then the server copy.
     */
    private void showDeleteDialog(int position, FileListItem fileListItem) {
        final File file = fileListItem.getFile();
        java.io.File cryptoFile = FileCacheUtils.getLocalFile(file);

        if (FileEncryption.hasEncryptedFile(cryptoFile) || cryptoFile.exists()) {
            new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.title_delete_file)).setMessage(activity.getText(R.string.intro_delete_file)).setPositiveButton(activity.getString(R.string.frm_delete_file_local), (dialog, id) -> {
                FileCacheUtils.deleteFile(cryptoFile);
                if (listener != null) listener.onItemDeleted(position, fileListItem);
            }).setNeutralButton(activity.getString(R.string.abort), null).setNegativeButton(activity.getString(R.string.frm_delete_complete), (dialog, id) -> {
                FileCacheUtils.deleteFile(cryptoFile);
                deleteItem(file);
            }).create().show();
        } else {
            new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.attention)).setMessage(activity.getText(R.string.frm_ask_delete_file)).setPositiveButton(activity.getString(R.string.yes), (dialog, id) -> deleteItem(file)).setNegativeButton(activity.getString(R.string.no), null).create().show();
        }
    }

    /**
     * Folders get a yes/no dialog with no cached-copy check, so confirming always goes straight to
     * the server request.
     */
    private void showDeleteFolderDialog(File file) {
        new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.attention)).setMessage(activity.getText(R.string.frm_ask_delete_folder)).setPositiveButton(activity.getString(R.string.yes), (dialog, id) -> deleteItem(file)).setNegativeButton(activity.getString(R.string.no), null).create().show();
    }

    /**
     * Calls onDeletePrepared before sending the request. onFileOpened drops the entry from
     * FileDataManager under its parent id, choosing removeFolder or removeFile by isFolder, then
     * shows the matching toast. onFileClosed shows only the matching failure toast and leaves the
     * cache unchanged.
     */
    private void deleteItem(File file) {
        if (listener != null) listener.onDeletePrepared();
        FileRequests.deleteFolder(file, new CloudCallbacks.FileEventListener() {
            @Override
            public void onFileOpened(File file) {
                if (file.isFolder()) {
                    FileDataManager.INSTANCE.removeFolder(file.getParentId(), file.getId());
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, R.string.toast_folder_delete, Toast.LENGTH_SHORT).show();
                    });
                } else {
                    FileDataManager.INSTANCE.removeFile(file.getParentId(), file.getId());
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, R.string.toast_file_delete, Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onFileClosed(File file) {
                ViewUtils.runSafely(activity, () -> {
                    if (file.isFolder()) {
                        Toast.makeText(activity, R.string.toast_folder_not_delete, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.toast_file_not_delete, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Entry point for the delete action; position is used only by onItemDeleted after a local-only
     * file deletion.
     */
    public void deleteFileOrFolder(int position, FileListItem fileListItem) {
        if (fileListItem.getFile().isFolder()) {
            showDeleteFolderDialog(fileListItem.getFile());
        } else {
            showDeleteDialog(position, fileListItem);
        }
    }

    /**
     * Creates a folder in the personal context, passing the user id from App.getFileCache as the
     * third argument.
     */
    public void showCreateFolder(long currentNodeId) {
        openCreateFolderDialog(currentNodeId, ContextType.Personal, App.getFileCache().getUserId());
    }

    /**
     * Passes currentNodeId as the channel id and localHistoryId as the parent folder id. When the
     * dialog reports the new folder, the listener inserts it into FileDataManager under the
     * folder's own parent id. setCancelable(false) keeps back presses and outside taps from
     * dismissing the dialog.
     */
    public void openCreateFolderDialog(long currentNodeId, ContextType contextType, long localHistoryId) {
        CreateFolderDialog createFolderDialog = new CreateFolderDialog();
        createFolderDialog.setChannelId(currentNodeId);
        createFolderDialog.setParentFolderId(localHistoryId);
        createFolderDialog.setFolderType(contextType);
        createFolderDialog.setListener(folder -> {
            FileDataManager.INSTANCE.insertFile(folder.getParentId(), folder);
        });
        createFolderDialog.setCancelable(false);
        createFolderDialog.show(activity.getSupportFragmentManager(), "CreateNewFolderDialog");
    }

    public interface FileActionListener {
        void onDeletePrepared();

        void onItemDeleted(int position, FileListItem fileListItem);
    }
}
