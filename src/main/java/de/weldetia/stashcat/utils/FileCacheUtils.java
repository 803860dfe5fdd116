/*
 * Keeps a cache of cloud files in a "downloads" folder under the app's internal files directory,
 * naming each entry from the file's type, id, name and extension and keeping encrypted companion
 * copies through FileEncryption. Activity rows open files through doOpenFileAfterCheckDownload,
 * which opens a plain copy, decrypts an encrypted one and re-enters itself, or checks the
 * connection and downloads with reopen set. openFile serves callers that only need a File: it
 * tries the plain copy, the encrypted copy, an optional "p"-prefixed alternate, and finally
 * startDownload, reporting through OpenCallback. A path counts as busy while the app's download
 * manager has a task registered for it. The remaining helpers write, move, read and delete cache
 * files and hand new plain files to the preview manager.
 */
package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.FileCallback;
import de.weldetia.stashcat.interfaces.TransferListener;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.utils.image.ImageOptions;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Every member is static and gets its collaborators from App, so these methods work from any
 * Activity or Context without an instance.
 */
public class FileCacheUtils {

    private final static String logTag = FileCacheUtils.class.getSimpleName();

    /**
     * Only builds the path <filesDir>/downloads/<getLocalFileName(file)>, without checking or
     * creating anything; lookups, download targets and deletions all go through it, so a change to
     * the naming strands files already cached.
     */
    public static File getLocalFile(de.weldetia.stashcat_api.model.cloud.File file) {
        String fileName = getLocalFileName(file);
        final File downloadFolder = new File(App.getAppContext().getFilesDir(), "downloads");
        final File localPath = new File(downloadFolder, fileName);
        return localPath;
    }

    /**
     * Row callbacks driven by the open and download flow; the code sends setLoading(false) when
     * work begins and setLoading(true) once the file is opened, already present, or the user
     * dismisses a dialog.
     */
    public interface DownloadRowView {

        void setLoading(boolean isActive);

        /**
         * Called with true while a decryption or download for the row at position is running, and
         * with false when that work ends or is declined.
         */
        void updateState(boolean isActive, int position);

        LinearLayout getLayout();

        ImageView getIcon();
    }

    /**
     * Checks run in a fixed order: export permission, then the plain cached copy, then an
     * encrypted copy, then a network download. Decryption and a download started with reopen=true
     * both call back into this method, so the file is finally opened by the plain-copy branch.
     */
    public static void doOpenFileAfterCheckDownload(final Activity activity, final int position,
                                                    final de.weldetia.stashcat_api.model.cloud.File file, final DownloadRowView view, final boolean showPopup) {
        notifyState(activity, false, view);

        // Extensions that FileTypes does not list as previewable under the current file-sending
        // permission stop here; the OK button and cancelling both clear the row's busy state, so
        // the row is not left spinning.
        if (!FileTypes.isPreviewable(file.getExtension(), App.getFileCache().isFileSendingAllowed())) {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.title_not_allowed_fileexport)
                    .setMessage(R.string.notallowed_fileexport)
                    .setNeutralButton(R.string.ok, (dialog, which) -> view.updateState(false, position))
                    .setOnCancelListener(dialog -> view.updateState(false, position))
                    .create().show();
            return;
        }

        StashLog.debug(logTag, "doOpenFileAfterCheckDownload called for file %s", file.getName());
        final File localFile = getLocalFile(file);

        // A plain copy is opened straight away, needing no connection, and the row is returned to
        // idle.
        if (localFile.exists()) {
            ComponentUtils.openFile(activity, file, localFile);
            ViewUtils.runSafely(activity, () -> view.updateState(false, position));
            notifyState(activity, true, view);
            return;
        }

        // On failure both the plain and the encrypted file are deleted before the re-entry below,
        // so that call does not find the plain copy and moves on to the later checks instead of
        // opening a partial result.
        if (FileEncryption.hasEncryptedFile(localFile)) {
            ViewUtils.runSafely(activity, () -> view.updateState(true, position));
            long startTime = System.currentTimeMillis();
            notifyState(activity, false, view);
            decryptFile(activity, localFile, file, success -> {
                if (!success) {
                    boolean localDeleted = localFile.delete();
                    boolean encryptedDeleted = FileEncryption.getEncryptedFile(localFile).delete();
                    logDecryptionFailure(localDeleted, encryptedDeleted);
                }
                long endTime = System.currentTimeMillis();
                StashLog.info(logTag, "Decryption for file %s\nDecrypted file is %s\nDecryption time = %s", localFile.getAbsolutePath(), FileEncryption.getEncryptedFile(localFile).getAbsolutePath(), DateFormatter.formatDuration(startTime, endTime));
                // Re-entry happens after both success and failure; the file-existence checks at
                // the top decide what follows.
                doOpenFileAfterCheckDownload(activity, position, file, view, showPopup);
            });
        } else {
            // openFile is true here, so a successful download reopens the file through this
            // method.
            checkConnectionAndDownload(activity, position, file, true, view, showPopup);
        }

    }

    /**
     * Starts a download only when no plain copy exists; if one exists the row is reset and the
     * icon re-enabled. The icon stays disabled until a later state update, and the callback either
     * reopens the file or only refreshes the row's icon, depending on reopen.
     */
    private static void downloadFile(
            final Activity activity,
            final int position,
            final de.weldetia.stashcat_api.model.cloud.File file,
            final boolean reopen,
            final DownloadRowView rowView,
            final boolean showPopup
    ) {
        final ImageView buttonView = rowView.getIcon();
        final File localFile = getLocalFile(file);
        if (!localFile.exists()) {
            notifyState(activity, false, rowView);

            if (buttonView != null) {
                ViewUtils.runSafely(activity, () -> buttonView.setEnabled(false));
            }
            StashLog.info(logTag, "download startet");

            ViewUtils.runSafely(activity, () -> rowView.updateState(true, position));
            StashLog.debug(logTag, "TO DOWNLOAD ID ------------- %d", file.getId());
            // showPopup is handed to the download manager as its final argument, next to the
            // target path under the downloads folder.
            App.getDownloadManager().startDownload(file.getDownloadUrl(), localFile, file,
                    new FileCallback() {
                        @Override
                        public void handleFile(File f) {
                            // reopen true sends the file back through the full open sequence,
                            // false only redraws the row as downloaded.
                            if (reopen) {
                                doOpenFileAfterCheckDownload(activity, position, file, rowView, showPopup);
                            } else {
                                updateFileViewState(activity, file, rowView);
                            }
                        }

                        @Override
                        public void handlePath(String path) {
                            ViewUtils.runSafely(activity, () -> rowView.updateState(false, position)
                            );
                        }
                    },
                    showPopup
            );
        } else {
            notifyState(activity, true, rowView);
            if (buttonView != null) {
                buttonView.setEnabled(true);
            }
            if (rowView.getLayout() != null) {
                rowView.getLayout().setSelected(false);
            }
        }
    }

    /**
     * Both the Settings button and cancelling reset the row before anything else, and Settings
     * then opens the system Wi-Fi screen; rowView may be null here.
     */
    private static void showNoInternetDialog(Activity activity, DownloadRowView rowView, final int position) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.no_internet_connection_title))
                .setMessage(activity.getString(R.string.no_internet_connection_message_file_access))
                .setPositiveButton(activity.getText(R.string.settings), (dialog, which) -> {
                    if (rowView != null) {
                        rowView.setLoading(true);
                        rowView.updateState(false, position);
                    }

                    activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .setNegativeButton(activity.getString(R.string.close), (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    if (rowView != null) {
                        rowView.setLoading(true);
                        rowView.updateState(false, position);
                    }
                })
                .create().show();
    }

    /**
     * The row flow passes true as the fourth argument where openFile passes false; the callback
     * receives whether decryption succeeded.
     */
    private static void decryptFile(
            Activity activity,
            File localFile,
            de.weldetia.stashcat_api.model.cloud.File file,
            FileEncryption.ResultCallback callback
    ) {
        App.getDecryptionManager().decryptFile(activity, localFile, file, true, false, callback, null);
    }

    /**
     * activity may be null; the setLoading call goes through ViewUtils.runSafely rather than
     * straight to the view.
     */
    private static void notifyState(@Nullable Activity activity, boolean isLoading, DownloadRowView rowView) {
        ViewUtils.runSafely(activity, () -> rowView.setLoading(isLoading));
    }

    /**
     * Resolution order: cached plain file, then an encrypted copy not being downloaded, then, only
     * with useAlternatePath, the "p" alternate in the same two forms or an onReady(null) when the
     * file has a temporary id, and finally startDownload. Every path ends in exactly one onReady
     * or onCancelled call, some of them asynchronously after decryption. The download-allowed
     * option is not read here.
     */
    public static void openFile(
            Context context,
            de.weldetia.stashcat_api.model.cloud.File file,
            ImageOptions requestBuilder
    ) {
        File localFile = getLocalFile(file);

        // The check also requires no pending decryption and no running download for this path, so
        // a file that is still being written is not handed out.
        if (isFileCached(localFile, file)) {
            requestBuilder.getOpenCallback().onReady(localFile);
            return;
        }

        if (isEncryptedFileReady(localFile)) {
            long startTime = System.currentTimeMillis();
            // A failed decryption deletes both copies, so the next call for this file downloads it
            // again instead of decrypting the same copy.
            App.getDecryptionManager().decryptFile(context, localFile, file, false, false, success -> {
                if (!success) {
                    boolean localDeleted = localFile.delete();
                    boolean encryptedDeleted = FileEncryption.getEncryptedFile(localFile).delete();
                    logDecryptionFailure(localDeleted, encryptedDeleted);
                    requestBuilder.getOpenCallback().onCancelled();
                } else {
                    long endTime = System.currentTimeMillis();
                    StashLog.info(logTag, "Decryption time = %s", DateFormatter.formatDuration(startTime, endTime));
                    requestBuilder.getOpenCallback().onReady(localFile);
                }
            }, null);
            return;
        }

        // The alternate lives beside the regular file with a "p" prefix and goes through the same
        // cached and encrypted checks.
        if (requestBuilder.useAlternatePath()) {
            File alternateIfExists = getAlternateFile(file);
            if (isFileCached(alternateIfExists, file)) {
                requestBuilder.getOpenCallback().onReady(alternateIfExists);
                return;
            }

            if (isEncryptedFileReady(alternateIfExists)) {
                long startTime = System.currentTimeMillis();
                App.getDecryptionManager().decryptFile(context, alternateIfExists, file, false, false, success -> {
                    if (!success) {
                        boolean localDeleted = alternateIfExists.delete();
                        boolean encryptedDeleted = FileEncryption.getEncryptedFile(alternateIfExists).delete();
                        logDecryptionFailure(localDeleted, encryptedDeleted);
                        requestBuilder.getOpenCallback().onCancelled();
                    } else {
                        long endTime = System.currentTimeMillis();
                        StashLog.info(logTag, "Decryption time = %s", DateFormatter.formatDuration(startTime, endTime));
                        requestBuilder.getOpenCallback().onReady(alternateIfExists);
                    }
                }, null);
                return;
            }

            // A non-empty temporary id ends the request with onReady(null) and no download, so
            // OpenCallback implementations have to accept a null File.
            String tmpId = file.getTmpId();
            if (tmpId != null && !tmpId.isEmpty()) {
                requestBuilder.getOpenCallback().onReady(null);
                return;
            }
        }

        StashLog.debug(logTag, "file does not exist, must be downloaded - id %d", file.getId());
        startDownload(file, requestBuilder);
    }

    /**
     * No connection shows the settings dialog; Wi-Fi downloads at once; any other connection first
     * asks the user. "Yes" downloads, while "No" and cancelling return the row to idle without
     * downloading. openFile becomes downloadFile's reopen flag.
     */
    private static void checkConnectionAndDownload(
            Activity activity,
            int position,
            de.weldetia.stashcat_api.model.cloud.File file,
            boolean openFile,
            DownloadRowView rowView,
            boolean showPopup
    ) {
        if (NetworkUtils.isConnected(activity)) {
            if (ComponentUtils.isWifiConnected(activity)) {
                downloadFile(activity, position, file, openFile, rowView, showPopup);
            } else {
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getText(R.string.title_download))
                    .setMessage(activity.getText(R.string.intro_download))
                    .setPositiveButton(activity.getString(R.string.yes), (d, which) -> {
                        downloadFile(activity, position, file, openFile, rowView, showPopup);
                    })
                    .setNegativeButton(activity.getString(R.string.no), (d, which) -> {
                        if (rowView != null) {
                            rowView.setLoading(true);
                            rowView.updateState(false, position);
                        }
                    })
                    .setOnCancelListener(dialogInterface -> {
                        if (rowView != null) {
                            rowView.setLoading(true);
                            rowView.updateState(false, position);
                        }
                    })
                    .create().show();
            }
        } else {
            showNoInternetDialog(activity, rowView, position);
        }
    }

    /**
     * A non-folder with an encrypted copy, or any entry whose plain copy exists, is shown as done:
     * layout disabled, cloud-done icon tinted state_ok. Otherwise the layout is enabled and only
     * the tint changes to row_button; the drawable itself is left as it was.
     */
    private static void updateFileViewState(final Activity activity, final de.weldetia.stashcat_api.model.cloud.File file, DownloadRowView view) {

        final File localPath = getLocalFile(file);
        LinearLayout layout = view.getLayout();
        ImageView imageView = view.getIcon();

        if ((!file.isFolder() && FileEncryption.hasEncryptedFile(localPath)) || localPath.exists()) {
            if (layout != null) {
                layout.setEnabled(false);
            }

            if (imageView != null) {
                imageView.setImageDrawable(VectorDrawableCompat.create(
                        activity.getResources(),
                        R.drawable.ic_cloud_done_white_24px,
                        null
                ));
                imageView.setColorFilter(ContextCompat.getColor(activity, R.color.state_ok));
            }
        } else {
            if (layout != null) {
                layout.setEnabled(true);
            }

            if (imageView != null) {
                imageView.setColorFilter(ContextCompat.getColor(activity, R.color.row_button));
            }
        }

    }

    /**
     * Target choice: with useAlternatePath the alternate URL and "p" file are used; if that URL is
     * empty, or the alternate is off so url stays "", the regular download URL and local file are
     * used. Example: useAlternatePath true with alternate URL "" downloads to the regular path.
     */
    private static void startDownload(de.weldetia.stashcat_api.model.cloud.File file, ImageOptions requestBuilder) {

        StashLog.info(logTag, "download started for file id %d", file.getId());

        String url = "";
        File localFile = getLocalFile(file);

        if (requestBuilder.useAlternatePath()) {
            url = file.getAlternateUrl();
            localFile = getAlternateFile(file);
        }

        // Starting from "" means this fallback also covers the case where the alternate path is
        // not in use.
        if (url.isEmpty()) {
            url = file.getDownloadUrl();
            localFile = getLocalFile(file);
        }

        App.getDownloadManager().startDownload(url, localFile, file,
            new FileCallback() {
                @Override
                public void handleFile(File f) {
                    requestBuilder.getOpenCallback().onReady(f);
                }

                @Override
                public void handlePath(String path) {
                    // The retry flag is cleared before starting again, and the target is
                    // recomputed the same way, so the second attempt goes to the same URL and
                    // file.
                    if (requestBuilder.useAlternatePath() && requestBuilder.canRetry()) {
                        requestBuilder.setRetry(false);
                        startDownload(file, requestBuilder);
                        return;
                    }
                    requestBuilder.getOpenCallback().onCancelled();
                }
            },
            requestBuilder.shouldNotify()
        );
    }

    /**
     * onReady gets null when openFile meets a file with a temporary id; onCancelled follows a
     * failed decryption or download.
     */
    public interface OpenCallback {
        void onReady(@Nullable File f);
        void onCancelled();
    }

    /**
     * Fixed options: dialog shown and alternate path off, so the "p" file and temporary-id
     * branches of openFile are skipped; canDownload is stored in the options only.
     */
    public static void openFileWithCallback(
        Context context,
        de.weldetia.stashcat_api.model.cloud.File file,
        OpenCallback callback,
        boolean canDownload
    ) {
        openFile(
            context,
            file,
            new ImageOptions.ImageOptionsBuilder()
                .setCallback(callback)
                .setShowDialog(true)
                .setUseAlternatePath(false)
                .setDownloadAllowed(canDownload)
                .build()
        );
    }

    /**
     * Moves oldFile into the cache path, creating the downloads folder with a .nomedia marker if
     * missing, then queues it with the preview manager, whose listener only logs the encrypted
     * copy or the failure.
     */
    public static void moveAndEncryptFile(Context context, File oldFile, de.weldetia.stashcat_api.model.cloud.File file) {

        StashLog.debug(logTag, "model file:    %s", getLocalFile(file).getAbsolutePath());
        File localPath = getLocalFile(file);
        createParentDirsWithNomedia(localPath);
        oldFile.renameTo(localPath);

        App.getPreviewManager().enqueue(context, localPath, file, new TransferListener() {
            @Override
            public void handleProgress(int size) {}

            @Override
            public void handleMove(File local, File encrypted) {
                StashLog.debug(logTag, "local encrypted copy has been created for file: %s\n" +
                        "path to local encrypted file: %s", local.getAbsolutePath(), encrypted.getAbsolutePath());
            }

            @Override
            public void handleMessage(String message) {
                StashLog.error(logTag, "Encryption failed!");
            }
        });

    }

    /**
     * Writes the bytes to the cache path, creating the file and its folders first if needed, then
     * queues it with the preview manager like moveAndEncryptFile. Write errors are logged, not
     * thrown, and the enqueue runs in either case.
     */
    public static void writeBytesAndEncrypt(Context context, byte[] decrypted, de.weldetia.stashcat_api.model.cloud.File file) {

        StashLog.debug(logTag, "model file:    %s", getLocalFile(file).getAbsolutePath());

        File localPath = getLocalFile(file);
        FileOutputStream output = null;
        try {
            if (!localPath.exists()) {
                StashLog.debug(logTag, "local does not exist, creating...");
                createFile(localPath);
                StashLog.debug(logTag, "created %s", localPath.getAbsolutePath());
            }

            // The stream is opened without append, so an existing cached file is truncated and
            // fully replaced.
            output = new FileOutputStream(localPath);

            output.write(decrypted);

        } catch (IOException e) {
            StashLog.error(logTag, Log.getStackTraceString(e));
        } finally {
            if (output != null)
                try {
                    // Closing runs in finally so the descriptor is released even when the write
                    // throws.
                    output.close();
                } catch (IOException e) {
                    StashLog.error(logTag, Log.getStackTraceString(e));
                }
        }

        App.getPreviewManager().enqueue(context, localPath, file, new TransferListener() {
            @Override
            public void handleProgress(int size) {
            }

            @Override
            public void handleMove(File local, File encrypted) {
                StashLog.debug(logTag, "local encrypted copy has been created for file: %s\npath to local encrypted file: %s", local.getAbsolutePath(), encrypted.getAbsolutePath());
            }

            @Override
            public void handleMessage(String message) {
                StashLog.error(logTag, "Encryption failed!");
            }
        });
    }

    /**
     * Prepares the parent folders with a .nomedia marker first; commons-io's two-argument
     * writeStringToFile writes with the platform default charset and replaces any existing
     * content.
     */
    public static void writeFile(File f, String content) throws IOException {
        createParentDirsWithNomedia(f);
        org.apache.commons.io.FileUtils.writeStringToFile(f, content);
    }

    /**
     * Depth-first: children are deleted before their directory so the directory is empty when
     * deleted. With encryptedFile true, each entry whose encrypted companion exists has it deleted
     * too.
     */
    public static void deleteRecursively(File f, boolean encryptedFile) {

        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deleteRecursively(child, encryptedFile);
            }
        }

        // Integer division gives whole KiB, so a file under 1024 bytes logs 0.
        StashLog.debug(logTag, "File size: %d", f.length() / 1024);

        boolean deleted = f.delete();
        StashLog.info(logTag, "File %s deleted: %s", deleted ? "" : "not", f.getAbsolutePath());

        if (encryptedFile && FileEncryption.hasEncryptedFile(f)) {
            File encrypted = FileEncryption.getEncryptedFile(f);
            deleted = encrypted.delete();
            StashLog.info(logTag, "File %s deleted: %s", deleted ? "" : "not", encrypted.getAbsolutePath());
        }
    }

    /**
     * A null list is a no-op and folders are skipped; each remaining file loses both its plain and
     * its encrypted cached copy through deleteFile.
     */
    public static void deleteLocalFiles(@Nullable ArrayList<de.weldetia.stashcat_api.model.cloud.File> files) {
        if (files != null) {
            for (de.weldetia.stashcat_api.model.cloud.File file : files) {
                if (!file.isFolder()) {
                    deleteFile(getLocalFile(file));
                }
            }
        }
    }

    private static void logDecryptionFailure(boolean localDeleted, boolean encryptedDeleted) {
        StashLog.info(logTag, "Decryption failed -> file deleted: %b\n\tdecrypted-file deleted: %b", localDeleted, encryptedDeleted);
    }

    /**
     * True only when the encrypted companion exists and no download is registered for the plain
     * path, so decryption does not start during a download.
     */
    public static boolean isEncryptedFileReady(File file) {
        return  FileEncryption.hasEncryptedFile(file) &&
                App.getDownloadManager().findTaskByPath(file.getPath()) == null;
    }

    /**
     * Used by openFile for both the regular and the "p" path; the pending check is keyed on the
     * cloud model, so it covers either path.
     */
    public static boolean isFileCached(File file, de.weldetia.stashcat_api.model.cloud.File originalFile) {
        // A plain file counts as cached only when no decryption is still writing it and no
        // download for this path is registered.
        return  file.exists() &&
                !FileEncryption.isPending(originalFile) &&
                App.getDownloadManager().findTaskByPath(file.getPath()) == null;
    }

    /**
     * Example: a regular name "42_report.pdf" becomes "p42_report.pdf" in the same downloads
     * folder.
     */
    public static File getAlternateFile(de.weldetia.stashcat_api.model.cloud.File file) {
        String fileName = "p" + getLocalFileName(file);
        final File downloadFolder = new File(App.getAppContext().getFilesDir(), "downloads");
        final File alternatePath = new File(downloadFolder, fileName);
        return alternatePath;
    }

    /**
     * Always includes encrypted companions, unlike calling deleteRecursively with false.
     */
    public static void deleteFile(File file) {
        deleteRecursively(file, true);
    }

    /**
     * Returns false for null or on the first child that fails, and skips SettingsDoNotDisturb.json
     * (any case) when deleteSettings is false. Trace: a folder holding only that file gets true
     * from the child, but the folder itself is then non-empty, so its delete() and the method
     * return false.
     */
    public static boolean deleteFileKeepSettings(@Nullable File file, boolean deleteSettings) {
        boolean deleted = false;
        if (file != null) {
            if (file.isDirectory()) {
                for (String child : file.list()) {
                    if (!deleteFileKeepSettings(new File(file, child), deleteSettings)) {
                        return false;
                    }
                }
            } else if (!deleteSettings && file.getName().equalsIgnoreCase("SettingsDoNotDisturb.json")) {
                return true;
            }
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * Example: name "Report.v2.PDF", extension "PDF", default type, id 42; the extension is
     * lowercased to "pdf", the name splits into three parts, the last part plus its dot is dropped
     * to give "Report.v2", and the result is "42_Report.v2.pdf". A PROFILE file gives
     * "profile-42_Report.v2.pdf", and a name without a dot such as "notes" is kept whole.
     */
    public static String getLocalFileName(de.weldetia.stashcat_api.model.cloud.File file) {

        String fileName = replaceSeparators(file.getName());
        String fileExtension = replaceSeparators(file.getExtension().toLowerCase());
        String[] parts = fileName.split("\\.");
        // The part removed is whatever follows the last dot in the name, whether or not it equals
        // the extension.
        if (parts.length > 1) {
            fileName = fileName.substring(0, fileName.length() - parts[parts.length-1].length()-1);
        }

        String idPrefix;
        switch(file.getType()) {
            case PROFILE:
                idPrefix = "profile-" + file.getId();
                break;
            case COMPANY:
                idPrefix = "company-" + file.getId();
                break;
            default:
                idPrefix = "" + file.getId();
                break;
        }

        String localName = idPrefix + "_" + fileName + "." + fileExtension;
        StashLog.debug(logTag, "getLocalFileName: %s", localName);
        return localName;
    }

    /**
     * Replacing '/', '\\' and NUL with '_' keeps the name a single segment inside the downloads
     * folder.
     */
    private static String replaceSeparators(String name) {
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Children are deleted first and their results are ignored; the return value reports only f
     * itself, and any exception is logged and yields false.
     */
    public static boolean deleteFileSafely(File f) {
        boolean deleted = false;

        try {
            if (f.exists() && f.isDirectory()) {
                for (File child : f.listFiles()) {
                    deleteFileSafely(child);
                }
            }

            deleted = f.delete();
            StashLog.debug(logTag, "Delete [ %b ] for %s", deleted, f.getAbsolutePath());
        } catch (Exception e) {
            StashLog.error(logTag, Log.getStackTraceString(e));
        }
        return deleted;
    }

    /**
     * A missing file returns null instead of throwing, so callers must check for null; read errors
     * still throw IOException.
     */
    public static byte[] readFile(File file) throws IOException {
        byte[] result = null;
        if (file.exists()) {
            result = org.apache.commons.io.FileUtils.readFileToByteArray(file);
        } else {
            StashLog.warn(logTag, "File not exist: %s", file.getAbsolutePath());
        }
        return result;
    }

    /**
     * createNewFile returns false when the file already exists, which is only logged, so calling
     * this on an existing file is harmless.
     */
    public static void createFile(final File f) throws IOException {
        createParentDirsWithNomedia(f);
        boolean created = f.createNewFile();
        StashLog.info(logTag, "File %s created: %s", created ? "" : "not", f.getAbsolutePath());
    }

    /**
    * Gets the stream of the current File with read access (or null if errors occurs).
     */
    public static InputStream openInputStream(File f) {
        // Returns null on FileNotFoundException; otherwise the caller owns the buffered stream and
        // must close it.
        BufferedInputStream bufferedInputStream = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(f);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
        } catch (FileNotFoundException e) {
            StashLog.error(logTag, "getInputStreamForFile", e);
        }

        return bufferedInputStream;
    }

    /**
     * Does nothing when the parent folder exists. Otherwise it creates the chain and puts a
     * .nomedia file only in the deepest folder, and only if mkdirs succeeded.
     */
    private static void createParentDirsWithNomedia(File f) {
        File fullFolderPath = f.getParentFile();
        // If there is no sub folder, make it else warn

        if (!fullFolderPath.exists()) {
            boolean isDirCreated = fullFolderPath.mkdirs();
            if (!isDirCreated) {
                StashLog.warn(logTag, "Error to make Dirs.");
            } else {
                File subFolder = new File(fullFolderPath, ".nomedia");
                try {
                    if (!subFolder.createNewFile()) {
                        StashLog.warn(logTag, "NoMedia File not created");
                    }
                } catch (IOException e) {
                    StashLog.error(logTag + " - createDirsIfNeed", Log.getStackTraceString(e));
                }
            }
        }
    }
}
