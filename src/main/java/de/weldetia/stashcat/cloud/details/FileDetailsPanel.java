/*
 * Drives the end-side details drawer of the cloud file list. The constructor binds the drawer's
 * views once and creates the rename, delete, download and share helpers, and each showFile call
 * then refills the views and click handlers for one item. The helpers report back through
 * callbacks that toggle the action rows, refresh the download icon or forward events to the
 * DetailsListener, and those listener events go through ViewUtils.runSafely with the activity. The
 * drawer stays locked closed and is opened only by showFile; it is unlocked just while it is open.
 */
package de.weldetia.stashcat.cloud.details;

import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.fileactions.FileActions;
import de.weldetia.stashcat.fileactions.FileDownloader;
import de.weldetia.stashcat.fileactions.RenameController;
import de.weldetia.stashcat.customs.KeyboardEditText;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.model.FileListItem;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ResultStatus;

public class FileDetailsPanel
{
    /**
     * Action rows of the drawer; setActionsEnabled switches them together while a rename is in
     * progress.
     */
    private LinearLayout renameLayout, moveLayout, shareLayout, deleteLayout, sendLayout;
    private KeyboardEditText filenameEdit;
    private ImageView iconPreview, preview, downloadIcon;
    /**
     * Icon taken from the layout in initViews, so updateDownloadState can put it back after
     * swapping in the done icon.
     */
    private Drawable defaultDownloadIcon;
    private TextView typeView, dateView, sizeView, sharedView, stateView;
    private LinearLayout cloudMenuLayout, fileDetailsLayout, downloadLayout;

    @NonNull
    private FragmentActivity activity;
    @NonNull
    private DetailsListener listener;


    /**
     * The next four helpers are created in initActions, and their callbacks write to this panel's
     * views.
     */
    private RenameController fileEditor;
    private SharingView sharingView;
    private FileActions actionMenu;
    private FileDownloader fileTransfer;
    private DrawerLayout drawerLayout;


    //
    // Constructor
    //

    public FileDetailsPanel(@NonNull FragmentActivity activity, @NonNull DetailsListener listener) {
        // initViews must run first because initActions passes filenameEdit to the
        // RenameController; the other order would hand it a null view.
        this.activity = activity;
        this.listener = listener;
        initViews();
        initActions();
    }

    //
    // Helper
    //


    private void notifyOpen(File file) {
        ViewUtils.runSafely(activity, () -> listener.onOpen(file));
    }

    private void notifyMove(FileListItem file) {
        ViewUtils.runSafely(activity, () -> listener.onMove(file));
    }

    private void notifyDismissed() {
        ViewUtils.runSafely(activity, () -> listener.onDismiss());
    }

    /**
     * A negative position means the item has no list row, so no toggle is sent; for example, -1 is
     * dropped here.
     */
    private void notifyToggle(boolean state, int position) {
        if (position > -1) {
            ViewUtils.runSafely(activity, () -> listener.onToggle(state, position));
        }
    }

    /**
     * Shows whether the file is already on the device, using its local cache path from
     * FileCacheUtils.
     */
    private void updateDownloadState(final File file) {
        ViewUtils.runSafely(activity, () -> {
            java.io.File localFile = FileCacheUtils.getLocalFile(file);
            // Counts as not downloaded only when the local file is missing and there is no
            // encrypted copy (folders skip the encrypted check). For example, a file with only an
            // encrypted copy takes the else branch and shows the done icon.
            if ((file.isFolder() || !FileEncryption.hasEncryptedFile(localFile)) && !localFile.exists()) {
                // Datei ist nicht lokal vorhanden
                downloadLayout.setEnabled(true);
                downloadIcon.setImageDrawable(defaultDownloadIcon);
                downloadIcon.setColorFilter(ContextCompat.getColor(activity, R.color.row_button));
            } else {
                // The done state is disabled and not clickable; showFile sets a new click listener
                // before calling this method, which makes the row clickable again for the next
                // item.
                downloadLayout.setEnabled(false);
                downloadIcon.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_cloud_done_white_24px, null));
                downloadIcon.setColorFilter(ContextCompat.getColor(activity, R.color.state_ok));
                downloadLayout.setClickable(false);

            }
        });
    }

    /**
     * Passing true (editing started) disables every action, and false enables them again. The send
     * row also needs file sending to be allowed by the file cache and is tinted grey-out when it
     * is not.
     */
    private void setActionsEnabled(boolean actionState) {
        boolean canCreateShare = App.getFileCache().isFileSendingAllowed();

        moveLayout.setEnabled(!actionState);
        moveLayout.findViewById(R.id.iv_move).setEnabled(!actionState);
        deleteLayout.setEnabled(!actionState);
        deleteLayout.findViewById(R.id.iv_delete).setEnabled(!actionState);

        sendLayout.setEnabled(!actionState && canCreateShare);
        final ImageView itemView = sendLayout.findViewById(R.id.iv_send);
        itemView.setEnabled(!actionState && canCreateShare);
        if (!canCreateShare) {
            itemView.setColorFilter(ContextCompat.getColor(activity, R.color.background_link_share));
            ((TextView) sendLayout.findViewById(R.id.tv_send)).setTextColor(ContextCompat.getColor(activity, R.color.background_link_share));
        }
        shareLayout.setEnabled(!actionState);
        shareLayout.findViewById(R.id.iv_share).setEnabled(!actionState);
        renameLayout.setEnabled(!actionState);
        renameLayout.findViewById(R.id.iv_rename).setEnabled(!actionState);
        // The download row is left alone while the icon is selected.
        if (!downloadIcon.isSelected()) {
            downloadLayout.setEnabled(!actionState);
            downloadLayout.findViewById(R.id.iv_download).setEnabled(!actionState);
        }
    }

    //
    // Public
    //

    /**
     * Zeigt die Details der Datei an.
     * (Inhalt wird dynamisch geladen).
     * Öffnet anschließend den Details-Drawer.
     *
     * @param position Position des Items in der Liste
     * @param listItem Datei oder Ordner
     */
    public void showFile(int position, FileListItem listItem) {
        // A null item does nothing, and the drawer keeps whatever it showed before.
        if (listItem != null) {
            final File fileItem = listItem.getFile();
            // Any rename in progress is dropped, and the filename stays read-only until the
            // RenameController starts editing.
            fileEditor.cancelEditing();
            filenameEdit.setFocusableInTouchMode(false);
            filenameEdit.setFocusable(false);
            filenameEdit.setText(fileItem.getBaseName());
            filenameEdit.setOnKeyboardListener(new FilenameKeyboardListener(this));
            // Folders get no preview, a folder icon and a share lookup with secured set to true.
            // Their details and menu rows are hidden further down.
            if (fileItem.isFolder()) {
                preview.setImageResource(android.R.color.transparent);
                iconPreview.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_folder_white_24px, null));
                sharingView.setSecured(fileItem.getId(), true);
            } else {
                // Images and GIFs load a real preview over a placeholder; any other type clears
                // the preview and uses an icon chosen by extension.
                switch (FileTypes.getFileTypeByExtension(fileItem.getExtension())) {
                    case GIF:
                    case IMAGE:
                        ImageRequest request = new ImageRequest.ImageRequestBuilder(preview, activity)
                                .placeholder(R.drawable.image_view_icons)
                                .build();
                        ImageLoader.loadFileWithOptions(request, fileItem, false, true);
                        iconPreview.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_image_icon, null));
                        break;
                    default:
                        preview.setImageDrawable(null);
                        iconPreview.setImageDrawable(VectorDrawableCompat.create(activity.getResources(), FileTypes.getFileIconForName(fileItem.getExtension()), null));
                }

                typeView.setText(fileItem.getExtension());
                dateView.setText(DateFormatter.formatDateTime(activity, fileItem.getUploadedTime()));
                sizeView.setText(fileItem.getFormattedSize());
                // The link text is reset and the share buttons are hidden, so nothing from the
                // previous file shows until the share load from setSecured fills them in.
                sharedView.setText(activity.getText(R.string.frm_create_link));
                sharingView.setButtonsVisibility(View.GONE);

                stateView.setText(fileItem.getStatus().getText());
                // Only ResultStatus.OK gets the state_ok color; every other status gets
                // state_danger.
                stateView.setTextColor(
                        fileItem.getStatus() == ResultStatus.OK ?
                                ContextCompat.getColor(activity, R.color.state_ok) :
                                ContextCompat.getColor(activity, R.color.state_danger)
                );
                sharingView.setSecured(fileItem.getId(), false);
            }
            // For folders the menu and detail rows are hidden together.
            int visibility = fileItem.isFolder() ? View.GONE : View.VISIBLE;
            cloudMenuLayout.setVisibility(visibility);
            fileDetailsLayout.setVisibility(visibility);


            // The handlers are replaced on every call so that they capture the current position
            // and item instead of an earlier one.
            moveLayout.setOnClickListener(v -> notifyMove(listItem));
            renameLayout.setOnClickListener(v -> fileEditor.startEditing(position, fileItem));
            deleteLayout.setOnClickListener(v -> actionMenu.deleteFileOrFolder(position, listItem));

            if (!fileItem.isFolder()) {
                sendLayout.setOnClickListener(v -> fileTransfer.openFile(position, fileItem, true));
                shareLayout.setOnClickListener(v -> {
                    fileEditor.cancelEditing();
                    sharingView.removeShare(fileItem.getId());
                });
                downloadLayout.setOnClickListener(v -> {
                    // When offline, the no-internet dialog appears only if the row is still
                    // enabled, so an already downloaded file gives no dialog.
                    if (NetworkUtils.isConnected(activity)) {
                        fileEditor.cancelEditing();
                        fileTransfer.startDownload(position, fileItem, false, true);
                    } else if (downloadLayout.isEnabled()) {
                        ReportUtils.showNoInternetDialog(activity);
                    }
                });
                updateDownloadState(fileItem);
            }
            // Opening fires onDrawerOpened, which unlocks the drawer so the user can swipe it
            // closed.
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    /**
     * Schließt den Details-Drawer, falls er offen ist.
     *
     * @return Boolean, ob der Drawer geöffnet war und geschlossen wurde.
     */
    public boolean closeIfOpen() {
        // Returns true only when this call closed the drawer, and false when it was already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            return true;
        }
        return false;
    }

    /**
     * Hands out the bound download views; changes made through them are overwritten by the next
     * updateDownloadState.
     */
    public ImageView getDownloadIcon() {
        return downloadIcon;
    }

    public LinearLayout getDownloadLayout() {
        return downloadLayout;
    }

    //
    // Init
    //

    private void initActions() {
        // When a delete is prepared the drawer closes. After a delete, showFile is called again
        // with the position and item reported by FileActions.
        actionMenu = new FileActions(activity, new FileActions.FileActionListener() {
            @Override
            public void onDeletePrepared() {
                drawerLayout.closeDrawer(GravityCompat.END);
            }

            @Override
            public void onItemDeleted(int position, FileListItem listItem) {
                FileDetailsPanel.this.showFile(position, listItem);
            }
        });
        // The start and stop of a rename lock and unlock the other actions. The renamed file goes
        // to FileDataManager, and edit state changes are sent to the listener as toggles for the
        // row.
        fileEditor = new RenameController(activity, filenameEdit, new RenameController.RenameListener() {
            @Override
            public void onEditStarted() {
                setActionsEnabled(true);
            }

            @Override
            public void onItemRenamed(int position, File newFile) {
                FileDataManager.INSTANCE.updateFile(newFile);
            }

            @Override
            public void onEditStateChanged(int position, boolean state) {
                FileDetailsPanel.this.notifyToggle(state, position);
            }

            @Override
            public void onEditStopped() {
                setActionsEnabled(false);
            }
        });
        // Any share action first cancels a rename in progress.
        sharingView = new SharingView(activity, () -> fileEditor.cancelEditing());

        // A download marks its row busy and disables the icon. On success the row is released, the
        // icon refreshed, and then onOpen and onDismiss fire in that order. On failure only the
        // row is released.
        fileTransfer = new FileDownloader(activity, new FileDownloader.DownloadListener() {
            @Override
            public void onDownloadStarted(int position) {
                FileDetailsPanel.this.notifyToggle(true, position);
                downloadIcon.setEnabled(false);
            }

            @Override
            public void onDownloadFinished(int position, File file) {
                FileDetailsPanel.this.notifyToggle(false, position);
                updateDownloadState(file);
                FileDetailsPanel.this.notifyOpen(file);
                FileDetailsPanel.this.notifyDismissed();
            }

            @Override
            public void onDownloadFailed(int position, String error) {
                FileDetailsPanel.this.notifyToggle(false, position);
            }
        });
    }

    private void initViews() {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Locked closed so the drawer cannot be swiped open without a file; showFile opens it in
        // code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // Any drag of the drawer cancels an ongoing rename.
                fileEditor.cancelEditing();
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        iconPreview = activity.findViewById(R.id.iv_icon_preview);
        preview = activity.findViewById(R.id.iv_preview);
        filenameEdit = activity.findViewById(R.id.tv_filename);
        filenameEdit.setFocusable(false);
        filenameEdit.setFocusableInTouchMode(false);
        typeView = activity.findViewById(R.id.tv_type);
        dateView = activity.findViewById(R.id.tv_date);
        sizeView = activity.findViewById(R.id.tv_size);
        sharedView = activity.findViewById(R.id.tv_shared);
        stateView = activity.findViewById(R.id.tv_state);

        moveLayout = activity.findViewById(R.id.ll_move);
        renameLayout = activity.findViewById(R.id.ll_rename);
        shareLayout = activity.findViewById(R.id.ll_share);
        deleteLayout = activity.findViewById(R.id.ll_delete);
        sendLayout = activity.findViewById(R.id.ll_send);

        downloadLayout = activity.findViewById(R.id.ll_download);
        downloadIcon = activity.findViewById(R.id.iv_download);
        // Read before updateDownloadState can replace it, so this is the layout's own icon.
        defaultDownloadIcon = downloadIcon.getDrawable();

        cloudMenuLayout = activity.findViewById(R.id.ll_cloud_menue);
        fileDetailsLayout = activity.findViewById(R.id.ll_file_details);
        // Variantenabhängig: blendet die Freigabe-Aktion aus
        if ("wu_drive".equals("wu_drive")) {
            shareLayout.setVisibility(View.GONE);
        }
    }

    //
    // Interface
    //

    /**
     * Listener für Events innerhalb des Panels.
     *
     * @see FileListItem
     * @see File
     */
    public interface DetailsListener {
        /**
         * Aufgerufen, wenn ein Element der Dateiliste in einen Bearbeitungs- oder Ladezustand
         * wechselt oder ihn verlässt.
         *
         * @param position Position in der Liste
         * @param editing Gibt an, ob das Element in den Zustand wechselt (true)
         *                  oder ihn verlässt (false)
         */
        @MainThread
        void onToggle(boolean editing, int position);

        /**
         * Aufgerufen, nachdem eine Datei heruntergeladen wurde.
         *
         * @param file die heruntergeladene Datei
         */
        @MainThread
        void onOpen(File file);

        /**
         * Aufgerufen, wenn die Datei verschoben werden soll.
         *
         * @param file Die Datei, die verschoben werden soll.
         */
        @MainThread
        void onMove(FileListItem file);

        /**
         * Aufgerufen, nachdem ein Download abgeschlossen wurde.
         */
        @MainThread
        void onDismiss();
    }
}
