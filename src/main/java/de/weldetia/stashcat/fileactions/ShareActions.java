/*
 * Manages public share links for cloud files and folders. Each request method first checks the
 * network and does nothing offline. Otherwise it sends a FileRequests call whose result callback
 * hands a FileShare to ShareListener.onShareReady, and whose other callback shows an error toast,
 * except for getShare's no_permission case. showShareMenu offers revoke or reactivate depending on
 * the share's state, plus delete, and routes the chosen item to the matching private method.
 * copyShareUrl puts a share's url on the clipboard.
 */
package de.weldetia.stashcat.fileactions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.callbacks.FileRequests;
import de.weldetia.stashcat.interfaces.callbacks.CloudCallbacks;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.cloud.FileShare;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import org.json.JSONObject;

public class ShareActions {
    private final String tag = getClass().getSimpleName();
    @NonNull
    private FragmentActivity activity;
    @NonNull
    private ShareListener fileActions;

    public ShareActions(@NonNull FragmentActivity activity, @NonNull ShareListener fileActions) {
        this.activity = activity;
        this.fileActions = fileActions;
    }

    /**
     * onStarted reports a FileShare built from an empty JSONObject as the new share state;
     * onFinished shows the error toast.
     */
    private void deleteShare(long fileId, boolean isFolder) {
        if (NetworkUtils.isConnected(activity)) {
            FileRequests.setFileFavorite(fileId, isFolder, new CloudCallbacks.CloudStateListener() {
                @Override
                public void onStarted() {
                    StashLog.d(tag, "onShareDeleted ---> status: null");
                    ViewUtils.runSafely(activity, () -> {
                        fileActions.onShareReady(fileId, isFolder, new FileShare(new JSONObject()));
                    });
                }

                @Override
                public void onFinished() {
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }

    /**
     * onLoaded passes the returned share, whose status is logged, to the listener; onEmpty shows
     * the error toast.
     */
    private void revokeShare(long fileId, boolean isFolder) {
        if (NetworkUtils.isConnected(activity)) {
            FileRequests.setFileStarred(fileId, isFolder, new CloudCallbacks.CloudItemLoadListener() {
                @Override
                public void onEmpty() {
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();

                    });
                }

                @Override
                public void onLoaded(FileShare fileShare) {
                    StashLog.d(tag, "onShareRevoked     ---> status: %s", fileShare.getStatus());
                    ViewUtils.runSafely(activity, () -> {
                        fileActions.onShareReady(fileId, isFolder, fileShare);
                    });
                }
            });
        }
    }

    /**
     * Same flow as revokeShare with a different request, reached from the menu item shown only for
     * revoked shares.
     */
    private void reactivateShare(long fileId, boolean isFolder) {
        if (NetworkUtils.isConnected(activity)) {
            FileRequests.setFileLocked(fileId, isFolder, new CloudCallbacks.CloudItemUpdateListener() {
                @Override
                public void onEmpty() {
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onLoaded(FileShare fileShare) {
                    StashLog.d(tag, "onShareReactivated ---> status: %s", fileShare.getStatus());
                    ViewUtils.runSafely(activity, () -> {
                        fileActions.onShareReady(fileId, isFolder, fileShare);
                    });
                }
            });
        }
    }

    /**
     * Casts the host activity, so this works only when ShareActions was built with a MainActivity;
     * any other activity throws ClassCastException.
     */
    public void openInMainActivity(long chatId) {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.openChatById(chatId);
    }

    /**
     * Fetches the existing share. An error whose title is "no_permission" goes to onShareFailed,
     * called directly rather than through runSafely, unlike onShareReady; any other error only
     * shows a toast.
     */
    public void getShare(long fileId, boolean isFolder) {
        if (NetworkUtils.isConnected(activity)) {
            FileRequests.setFileShared(fileId, isFolder, new CloudCallbacks.CloudItemResultListener() {
                @Override
                public void onItemLoaded(FileShare fileShare) {
                    ViewUtils.runSafely(activity, () -> {
                        StashLog.d(tag, "onShareGet ---> status: %s", fileShare.getStatus());
                        fileActions.onShareReady(fileId, isFolder, fileShare);
                    });
                }

                @Override
                public void onDetailLoaded(ContentInfo errorInfo) {
                    if (errorInfo.getTitle().equals("no_permission")) {
                        fileActions.onShareFailed(fileId, isFolder, errorInfo);
                    } else {
                        ViewUtils.runSafely(activity, () -> {
                            Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
        }
    }

    /**
     * password is forwarded as given to the create request; the new share arrives through
     * onLoaded.
     */
    public void createShare(long fileId, boolean isFolder, String password) {
        if (NetworkUtils.isConnected(activity)) {
            FileRequests.setFileTag(fileId, isFolder, password, new CloudCallbacks.CloudItemListener() {

                @Override
                public void onEmpty() {
                    ViewUtils.runSafely(activity, () -> {
                        Toast.makeText(activity, activity.getText(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onLoaded(FileShare fileShare) {
                    StashLog.d(tag, "onShareCreated ---> status: %s", fileShare.getStatus());
                    ViewUtils.runSafely(activity, () -> {
                        fileActions.onShareReady(fileId, isFolder, fileShare);
                    });
                }
            });
        }
    }

    /**
     * Exactly one of revoke and reactivate is added, chosen by isRevoked, and delete is always
     * added. An active share therefore shows revoke and delete, while a revoked one shows
     * reactivate and delete.
     */
    public void showShareMenu(View view, long fileId, boolean isRevoked, boolean isFolder) {
        PopupMenu popup = new PopupMenu(activity, view);
        if (!isRevoked) {
            popup.getMenu().add(0, 1, 0, activity.getResources().getString(R.string.men_item_revoke_share));
        } else {
            popup.getMenu().add(0, 3, 0, activity.getResources().getString(R.string.men_item_reactivate_share));
        }
        popup.getMenu().add(0, 2, 0, activity.getResources().getString(R.string.men_item_delete_share));

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: //Revoke Share
                    revokeShare(fileId, isFolder);
                    break;
                case 2: //Delete Share
                    deleteShare(fileId, isFolder);
                    break;
                case 3: //Reactivate Share
                    reactivateShare(fileId, isFolder);
                    break;
            }
            // Returning true marks the click as handled for every item, including ids outside the
            // three cases.
            return true;
        });

        popup.show();
    }

    /**
     * Does nothing, not even the toast, when the clipboard service is unavailable. "URL" is only
     * the clip's label; the copied text is share.getUrl().
     */
    public void copyShareUrl(FileShare share) {//copying to clipboard
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText("URL", share.getUrl());
            clipboard.setPrimaryClip(clipData);
            Toast.makeText(activity, activity.getText(R.string.copied_to_clipbard), Toast.LENGTH_SHORT).show();
        }
    }

    public interface ShareListener {
        void onShareReady(long fileId, boolean isFolder, FileShare fileShare);

        void onShareFailed(long fileId, boolean isFolder, ContentInfo errorInfo);
    }
}
