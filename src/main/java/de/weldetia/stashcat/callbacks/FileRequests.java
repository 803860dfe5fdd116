/*
 * Static helpers issue file-API calls with parameter objects built from raw ids, flags and
 * strings, and report outcomes to cloud listeners. The five setFile methods each send ItemIdParams
 * or PasswordParams to a share endpoint. deleteFile and deleteFolder branch on File.isFolder to
 * one of four private helpers. Of all these methods, only deleteFile checks for null, and it
 * checks only the item, so callers must pass non-null listeners and a non-null folder to
 * deleteFolder. Every error path calls ComponentUtils.handleApiError first and then the listener.
 */
package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.d.files.FileIdParams;
import de.weldetia.stashcat_api.d.files.FileParentParams;
import de.weldetia.stashcat_api.d.files.FolderIdParams;
import de.weldetia.stashcat_api.d.files.ItemIdParams;
import de.weldetia.stashcat_api.d.files.ParentFolderParams;
import de.weldetia.stashcat_api.d.files.PasswordParams;

public class FileRequests extends BaseRequest {
    /**
     * Sends id and flag as ItemIdParams to deleteShare. True maps to onStarted; false or an error
     * maps to onFinished.
     */
    public static void setFileFavorite(long id, boolean b, CloudCallbacks.CloudStateListener listener) {
        ItemIdParams params = new ItemIdParams(id, b);
        api.getFileApi().deleteShare(params, success -> {
            if (success) {
                listener.onStarted();
            } else {
                listener.onFinished();
            }
        }, e -> {
            ComponentUtils.handleApiError(e);
            listener.onFinished();
        });
    }

    /**
     * Sends the params through getShare. GetShareAdapter reports success through onItemLoaded,
     * while the error path hands the error object itself to onDetailLoaded.
     */
    public static void setFileShared(long id, boolean b, CloudCallbacks.CloudItemResultListener listener) {
        ItemIdParams params = new ItemIdParams(id, b);
        api.getFileApi().getShare(params, GetShareAdapter.create(listener), e -> {
            ComponentUtils.handleApiError(e);
            listener.onDetailLoaded(e);
        });
    }

    /**
     * The reactivateShare result reaches onLoaded through ReactivateShareAdapter; errors end in
     * onEmpty.
     */
    public static void setFileLocked(long id, boolean b, CloudCallbacks.CloudItemUpdateListener listener) {
        ItemIdParams params = new ItemIdParams(id, b);
        api.getFileApi().reactivateShare(params, ReactivateShareAdapter.create(listener), e -> {
            ComponentUtils.handleApiError(e);
            listener.onEmpty();
        });
    }

    /**
     * The revokeShare result reaches the CloudItemLoadListener's onLoaded through
     * RevokeShareAdapter; errors end in onEmpty.
     */
    public static void setFileStarred(long id, boolean b, CloudCallbacks.CloudItemLoadListener listener) {
        ItemIdParams params = new ItemIdParams(id, b);
        api.getFileApi().revokeShare(params, RevokeShareAdapter.create(listener), e -> {
            ComponentUtils.handleApiError(e);
            listener.onEmpty();
        });
    }

    /**
     * The string travels with id and flag in PasswordParams to createShare. Success goes through
     * CreateShareAdapter; failure goes to onEmpty.
     */
    public static void setFileTag(long id, boolean b, String string, CloudCallbacks.CloudItemListener listener) {
        PasswordParams params = new PasswordParams(id, b, string);
        api.getFileApi().createShare(params, CreateShareAdapter.create(listener), e -> {
            ComponentUtils.handleApiError(e);
            listener.onEmpty();
        });
    }

    /**
     * A null item is ignored. A folder goes to deleteFileNow, which calls moveFolder with
     * ParentFolderParams. Any other item goes to deleteFolderWithId, which calls moveFile with
     * FileParentParams. Both use parentResult as the new parent, report onFileAdded on true, and
     * report onFileRemoved on false or error.
     */
    public static void deleteFile(File itemToDelete, long parentResult, CloudCallbacks.FileMoveListener listener) {
        if (itemToDelete != null) {
            if (itemToDelete.isFolder())
                deleteFileNow(itemToDelete, parentResult, listener);
            else
                deleteFolderWithId(itemToDelete, parentResult, listener);
        }
    }

    /**
     * folder must be non-null, because isFolder is called on it unchecked. A folder goes to
     * deleteFolderNow, which uses the deleteFolder endpoint. Anything else goes to
     * deleteFolderWithCallback, which uses deleteFile. True yields onFileOpened; false or an error
     * yields onFileClosed.
     */
    public static void deleteFolder(File folder, CloudCallbacks.FileEventListener listener) {
        if (folder.isFolder())
            deleteFolderNow(folder, listener);
        else
            deleteFolderWithCallback(folder, listener);
    }

    /**
     * The caller's own File instance is passed back in each listener call, so the listener can
     * match an outcome to its item.
     */
    private static void deleteFileNow(File file, long newParentId, CloudCallbacks.FileMoveListener listener) {
        ParentFolderParams params = new ParentFolderParams(file.getId(), newParentId);
        api.getFileApi().moveFolder(params, s -> {
            if (s) {
                listener.onFileAdded(file);
            } else {
                listener.onFileRemoved(file);
            }
        }, e -> {
            ComponentUtils.handleApiError(e);
            listener.onFileRemoved(file);
        });
    }

    private static void deleteFolderNow(File folder, CloudCallbacks.FileEventListener listener) {
        FolderIdParams params = new FolderIdParams(folder.getId());
        api.getFileApi().deleteFolder(params, s -> {
            if (s) {
                listener.onFileOpened(folder);
            } else {
                listener.onFileClosed(folder);
            }
        }, e -> {
            ComponentUtils.handleApiError(e);
            listener.onFileClosed(folder);
        });
    }

    private static void deleteFolderWithId(File folder, long newParentId, CloudCallbacks.FileMoveListener listener) {
        FileParentParams params = new FileParentParams(folder.getId(), newParentId);
        api.getFileApi().moveFile(params, s -> {
            if (s) {
                listener.onFileAdded(folder);
            } else {
                listener.onFileRemoved(folder);
            }
        }, e -> {
            ComponentUtils.handleApiError(e);
            listener.onFileRemoved(folder);
        });
    }

    private static void deleteFolderWithCallback(File folder, CloudCallbacks.FileEventListener listener) {
        FileIdParams params = new FileIdParams(folder.getId());
        api.getFileApi().deleteFile(params, s -> {
            if (s) {
                listener.onFileOpened(folder);
            } else {
                listener.onFileClosed(folder);
            }
        }, e -> {
            ComponentUtils.handleApiError(e);
            listener.onFileClosed(folder);
        });
    }
}
