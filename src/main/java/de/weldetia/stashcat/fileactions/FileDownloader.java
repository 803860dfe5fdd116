/*
 * Opens cloud files on the device by taking them from the local cache, decrypting an encrypted
 * cached copy, or downloading them. openFile tries those three sources in that order. After a
 * download, or after a decryption that reports success, it calls itself again so the new local
 * copy is handled the same way. startDownload instead delegates to
 * FileCacheUtils.openFileWithCallback and maps its callbacks onto the listener. Outside Wi-Fi,
 * both paths ask the user to confirm before any transfer, and every listener call is null-checked
 * and wrapped in ViewUtils.runSafely.
 */
package de.weldetia.stashcat.fileactions;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.tasks.DownloadToFileTask;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.FileCallback;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class FileDownloader {

    private final String tag = getClass().getSimpleName();
    @NonNull
    private FragmentActivity activity;
    @Nullable
    private DownloadListener listener;

    public FileDownloader(@NonNull FragmentActivity activity, @Nullable DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The two boolean flags and the trailing null are passed unchanged to the decryption manager;
     * in openFile, the callback's boolean decides whether opening is retried.
     */
    private void decryptAndOpen(java.io.File file, File cloudFile, FileEncryption.ResultCallback callback) {
        App.getDecryptionManager().decryptFile(activity, file, cloudFile, true, false, callback, null);
    }

    private void notifyDownloadStarted(int position) {
        if (listener != null) {
            ViewUtils.runSafely(activity, () -> {
                listener.onDownloadStarted(position);
            });
        }
    }

    private void notifyDownloaded(int position, File file) {
        if (listener != null) {
            ViewUtils.runSafely(activity, () -> {
                listener.onDownloadFinished(position, file);
            });
        }
    }

    /**
     * The download target is the path from FileCacheUtils.getLocalFile, the same path openFile
     * checks first. The fourth task argument is a tag built from the id only when
     * showAfterDownload is set (for example, id 42 gives "file42"); otherwise it is null. On
     * success the file is opened before onDownloadFinished is sent, and handlePath reports failure
     * with the url it receives.
     */
    private void downloadFile(int position, File file, boolean showAfterDownload) {
        StashLog.d(tag, "TO DOWNLOAD ID ------------- %d", file.getId());
        DownloadToFileTask downloadTask = new DownloadToFileTask(FileCacheUtils.getLocalFile(file), file, App.getDownloadManager(), (showAfterDownload ? "file" + file.getId() : null));
        downloadTask.addListener(new FileCallback() {
            @Override
            public void handleFile(java.io.File file1) {
                openFile(position, file, showAfterDownload);
                notifyDownloaded(position, file);
            }

            @Override
            public void handlePath(String cloudUrl) {
                notifyDownloadFailed(position, cloudUrl);
            }
        });
        // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queueing behind
        // other AsyncTasks on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getDownloadUrl());
    }

    private void notifyDownloadFailed(int position, String cloudUrl) {
        if (listener != null) {
            ViewUtils.runSafely(activity, () -> {
                listener.onDownloadFailed(position, cloudUrl);
            });
        }
    }

    /**
     * A plain cached copy wins over an encrypted one, and the network is used only when neither
     * exists. When decryption reports false, nothing further happens.
     */
    public void openFile(int position, File file, boolean showAfterDownload) {
        java.io.File cryptoFile = FileCacheUtils.getLocalFile(file);
        if (cryptoFile.exists()) {
            StashLog.log(tag, "getLocalFile exists");
            ComponentUtils.openFile(activity, file);
        } else if (FileEncryption.hasEncryptedFile(cryptoFile)) {
            StashLog.log(tag, "cryptoFile exists -> decrypt");
            decryptAndOpen(cryptoFile, file, loaded -> {
                if (loaded) {
                    openFile(position, file, showAfterDownload);
                }
            });
        } else {
            StashLog.log(tag, "Files not exists -> download");
            // On mobile data the user is asked first; choosing No ends the call without any
            // listener notification.
            if (!ComponentUtils.isWifiConnected(activity)) {
                new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.title_download)).setMessage(activity.getText(R.string.intro_download_to_send)).setPositiveButton(activity.getString(R.string.yes), (dialog, id) -> {
                    FileDownloader.this.downloadFile(position, file, showAfterDownload);
                }).setNegativeButton(activity.getString(R.string.no), null).create().show();
            } else {
                downloadFile(position, file, showAfterDownload);
            }
        }
    }

    /**
     * Sends onDownloadStarted at once, before the Wi-Fi check or any prompt. The OpenCallback
     * opens the file through FileCacheUtils.doOpenFileAfterCheckDownload only when download is
     * true and a local file was delivered; every other ready case just reports completion.
     * Cancellation is reported as a failure with an empty url.
     */
    public void startDownload(int position, File file, boolean download, boolean saveToDevice) {
        notifyDownloadStarted(position);
        FileCacheUtils.OpenCallback openCallback = new FileCacheUtils.OpenCallback() {
            @Override
            public void onReady(java.io.File localFile) {
                if (download && localFile != null) {
                    FileCacheUtils.doOpenFileAfterCheckDownload(activity, position, file, null, true);
                } else {
                    notifyDownloaded(position, file);
                }
            }

            @Override
            public void onCancelled() {
                notifyDownloadFailed(position, "");
            }
        };
        // Without Wi-Fi the transfer waits for the user's Yes; saveToDevice is forwarded unchanged
        // in both branches.
        if (!ComponentUtils.isWifiConnected(activity)) {
            StashLog.d(tag, "is connected to internet: %b", NetworkUtils.isConnected(activity));
            new AlertDialog.Builder(activity).setTitle(activity.getText(R.string.title_download)).setMessage(activity.getText(R.string.intro_download)).setPositiveButton(activity.getString(R.string.yes), (dialog, id) -> {
                FileCacheUtils.openFileWithCallback(activity, file, openCallback, saveToDevice);
            }).setNegativeButton(activity.getString(R.string.no), null).create().show();
        } else {
            FileCacheUtils.openFileWithCallback(activity, file, openCallback, saveToDevice);
            StashLog.d(tag, "is connected to internet: %b", NetworkUtils.isConnected(activity));
        }
    }

    public interface DownloadListener {
        void onDownloadStarted(int position);

        void onDownloadFinished(int position, File file);

        void onDownloadFailed(int position, String cloudUrl);
    }
}
