/*
 * Shows and manages the public link of a file or folder inside the details drawer. setSecured asks
 * ShareActions to load the share. onShareReady hands the result to applyShare, while onShareFailed
 * hides the share button and creation date. applyShare either shows an existing link and wires
 * copy and menu actions, or offers link creation through a password dialog. Each click handler it
 * sets first checks connectivity and then notifies the optional ShareCallback.
 */
package de.weldetia.stashcat.cloud.details;

import android.graphics.Color;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.fileactions.ShareActions;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.dialogs.LinkPasswordDialog;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.cloud.FileShare;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Date;

public class SharingView
{
    private TextView publicText, securedText, sharedText, createdText;
    private LinearLayout publicArea, sharingLayout;
    private ImageView shareButton;
    /**
     * -1 means not captured yet. The link's normal text color is read the first time a share is
     * shown, so a later active link can undo the grey used for revoked ones.
     */
    private int defaultColor = -1;
    @NonNull
    private FragmentActivity activity;
    @NonNull
    private ShareActions shareManager;
    @Nullable
    private ShareCallback callback;

    public SharingView(@NonNull FragmentActivity activity, @Nullable ShareCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.shareManager = new ShareActions(activity, new ShareActions.ShareListener() {
            @Override
            public void onShareReady(long id, boolean isFolder, FileShare share) {
                SharingView.this.applyShare(id, isFolder, share);
            }

            @Override
            public void onShareFailed(long id, boolean isFolder, ContentInfo contentInfo) {
                setButtonsVisibility(View.GONE);
            }
        });
        bindViews();
    }

    /**
     * Wrapped in runSafely because ShareActions' failure callback calls it too.
     */
    void setButtonsVisibility(int visible) {
        ViewUtils.runSafely(activity, () -> {
            shareButton.setVisibility(visible);
            createdText.setVisibility(visible);
        });
    }

    private void applyShare(final long id, final boolean isFolder, final FileShare share) {
        // If sharing is not allowed, even an existing share is shown as not shared.
        boolean canCreateShare = App.getFileCache().isShareAllowed();
        if (share.isShared() && canCreateShare) {
            // A status of exactly "revoked" marks the link as cancelled. It stays visible in grey,
            // but the link row is disabled.
            final boolean canceled = share.getStatus().equals("revoked");
            final boolean hasPass = share.isProtected();

            publicText.setText(canceled ? activity.getText(R.string.frm_revoked) : activity.getText(R.string.frm_active));
            securedText.setText(hasPass ? R.string.yes : R.string.no);
            sharedText.setText(share.getUrl());
            StashLog.d("Sharing", "Share link loaded");
            if (defaultColor == -1) {
                defaultColor = sharedText.getCurrentTextColor();
            }
            sharedText.setTextColor(canceled ? Color.parseColor("#B2B2B2") : defaultColor);
            setButtonsVisibility(View.VISIBLE);
            shareButton.setOnClickListener(v -> {
                if (NetworkUtils.isConnected(SharingView.this.activity)) {
                    notifyCallback();
                    shareManager.showShareMenu(v, id, canceled, isFolder);
                } else {
                    ReportUtils.showNoInternetDialog(activity);
                }
            });
            sharingLayout.setEnabled(canceled ? false : true);
            StashLog.d("Sharing","llSharing set to: %b", canceled ? false : true);
            // Tapping the link row copies the share URL.
            sharingLayout.setOnClickListener(v -> {
                if (NetworkUtils.isConnected(activity)) {
                    notifyCallback();
                    shareManager.copyShareUrl(share);
                } else {
                    ReportUtils.showNoInternetDialog(activity);
                }
            });
            // Without a creation date, the relative time is shown for the current moment.
            if (share.getCreated() != null) {
                createdText.setText(DateFormatter.formatRelative(activity, share.getCreated()));
            } else {
                Date now = new Date(System.currentTimeMillis());
                createdText.setText(DateFormatter.formatRelative(activity, now));
            }
        } else {

            publicText.setText(activity.getText(R.string.no));
            securedText.setText(R.string.no);
            sharedText.setText(activity.getText(R.string.frm_create_link));
            // Multi-line here, so the create-link prompt is not cut to one line.
            sharedText.setSingleLine(false);
            sharingLayout.setEnabled(canCreateShare);
            // When creation is not allowed, the whole public area is hidden and no click handler
            // is set.
            if (!canCreateShare) {
                publicArea.setVisibility(View.GONE);
            } else {
                publicArea.setVisibility(View.VISIBLE);
                sharingLayout.setOnClickListener(v -> {
                    if (NetworkUtils.isConnected(activity)) {
                        notifyCallback();
                        // Entering a password creates a protected link. Cancelling still creates a
                        // link, passing an empty string as the password; each path shows its own
                        // toast first.
                        LinkPasswordDialog.newInstance(new LinkPasswordDialog.LinkPasswordListener() {
                            @Override
                            public void onPasswordEntered(String password) {
                                Toast.makeText(activity, R.string.dialog_link_create_secure_toast, Toast.LENGTH_SHORT).show();
                                shareManager.createShare(id, isFolder, password);
                            }

                            @Override
                            public void onCancel() {
                                Toast.makeText(activity, R.string.dialog_link_create_toast, Toast.LENGTH_SHORT).show();
                                shareManager.createShare(id, isFolder, "");
                            }
                        }).show(activity.getSupportFragmentManager(), "dialog_link_password");
                    } else {
                        ReportUtils.showNoInternetDialog(activity);
                    }
                });
            }
            // No share exists, so the menu button and creation date stay hidden.
            setButtonsVisibility(View.GONE);
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            ViewUtils.runSafely(activity, () -> callback.onShareChanged());
        }
    }

    private void bindViews() {
        publicText = activity.findViewById(R.id.tv_public);
        securedText = activity.findViewById(R.id.tv_secured);
        sharedText = activity.findViewById(R.id.tv_shared);

        shareButton = activity.findViewById(R.id.bn_share_menue);
        sharingLayout = activity.findViewById(R.id.ll_sharing);
        createdText = activity.findViewById(R.id.tv_share_created);
        publicArea = activity.findViewById(R.id.ll_public_area);
    }

    /**
     * Delegates to ShareActions.openInMainActivity with the id; the panel's share row calls this.
     */
    public void removeShare(long id) {
        shareManager.openInMainActivity(id);
    }

    /**
     * Lädt die Freigabe der Datei bzw. des Ordners.
     */
    void setSecured(long id, boolean secured) {
        // Loads the share asynchronously, and the result arrives in onShareReady or onShareFailed.
        // FileDetailsPanel passes true for folders and false for files.
        shareManager.getShare(id,secured);

    }

    /**
     * FileDetailsPanel uses this callback to cancel a rename before any share action runs.
     */
    public interface ShareCallback {
        @MainThread
        void onShareChanged();
    }
}
