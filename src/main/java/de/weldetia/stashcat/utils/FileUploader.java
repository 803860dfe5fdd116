/*
 * Uploads to the cloud through the file API of ApiProvider's client, in three ways. uploadFile
 * streams a file from disk. uploadImage first rescales the photo on a pool thread, then hands back
 * to the main thread and falls back to uploadFile when no scaled bytes result.
 * uploadUriWithCallback reads content shared by another app. The first two report through a
 * ComponentUtils.ComponentCallback via the private upload; URI uploads report through an
 * UploadCallback, which also hears about an exceeded quota.
 */
package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.ImageSize;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads local files and shared content into the cloud (/file/upload). Progress is shown by
 * TransferNotifier through the upload task's chunk listener.
 */
public class FileUploader {

    private static final String tag = "FileUploader";

    /**
     * Used for the network-type check and for the content resolver.
     */
    private final Activity activity;
    /**
     * Lets work finished on a pool thread start the actual upload back on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only uploadUriWithCallback uses this callback; onQuotaExceeded receives the quota and size
     * that the file API reports.
     */
    public interface UploadCallback {
        void onQuotaExceeded(long quota, long size);

        void onUploadSuccess(File file);

        void onUploadFailed(ContentInfo contentInfo);
    }

    public FileUploader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tells the user that the company does not allow files to enter (import) or leave (export)
     * the app.
     */
    public static void showImportNotAllowed(Context context, boolean isImport) {
        // With no context there is nothing to show the dialog on, so the call does nothing.
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(isImport ? R.string.title_not_allowed_fileimport : R.string.title_not_allowed_fileexport)
                .setMessage(isImport ? R.string.notallowed_fileimport : R.string.notallowed_fileexport)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Like uploadFile, but a photo is first scaled to the image size chosen for the current
     * network (Wi-Fi or cellular) and turned upright by its EXIF rotation.
     */
    public void uploadImage(java.io.File file, long targetId, ContextType type, long parentId,
                            boolean deleteAfterUpload, String text,
                            ComponentUtils.ComponentCallback callback, boolean encrypted) {
        // Reading, rotating and recompressing the image happen here, off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ImageSize size = NetworkUtils.isWifi(activity) ? App.getFileCache().getWifiImageSize()
                    : App.getFileCache().getCellularImageSize();
            FileUploadParams params = null;
            // A missing size setting or ORIGINAL skips scaling, so params stays null and the
            // untouched file goes through uploadFile.
            if (size != null && size != ImageSize.ORIGINAL) {
                try (InputStream is = new FileInputStream(file)) {
                    // The check is by extension and ignores case, so "Shot.PNG" counts as PNG.
                    boolean isPNG = file.getName().toLowerCase().endsWith(".png");
                    byte[] data = ImageUtils.scaleAndCompress(is, size.getTypeId(),
                            ImageUtils.getExifRotation(file.getAbsolutePath()), isPNG);
                    // When scaleAndCompress gives null, params stays null and the original file is
                    // uploaded instead.
                    if (data != null) {
                        // The declared size is the length of the scaled bytes in memory, not the
                        // length of the file on disk.
                        params = new FileUploadParams(type, parentId, new ByteArrayInputStream(data),
                                file.getName(), targetId, data.length);
                    }
                } catch (IOException e) {
                    // A read failure is only logged; the fallback through uploadFile reopens the
                    // file and reports an error to the callback if that also fails.
                    StashLog.e(tag, "image could not be read", e);
                }
            }
            // Copies params into an effectively final variable so the lambda below can capture it.
            final FileUploadParams uploadParams = params;
            // Both branches start the upload from the main thread.
            mainHandler.post(() -> {
                if (uploadParams != null) {
                    upload(uploadParams, file, deleteAfterUpload, text, callback, encrypted);
                } else {
                    uploadFile(file, targetId, type, parentId, deleteAfterUpload, text, callback, encrypted);
                }
            });
        });
    }

    /**
     * Uploads the file into the folder targetId of the context type/parentId (as
     * ComponentUtils.handleActivityResult's callers pass them). On success the callback
     * gets the new cloud file together with text; the local file is deleted afterwards when asked.
     */
    public void uploadFile(java.io.File file, long targetId, ContextType type, long parentId,
                           boolean deleteAfterUpload, String text,
                           ComponentUtils.ComponentCallback callback, boolean encrypted) {
        try {
            // A missing file surfaces here as FileNotFoundException, which the IOException handler
            // below catches.
            FileUploadParams params = new FileUploadParams(type, parentId, new FileInputStream(file),
                    file.getName(), targetId, file.length());
            upload(params, file, deleteAfterUpload, text, callback, encrypted);
        } catch (IOException e) {
            StashLog.e(tag, "file could not be opened", e);
            if (callback != null) {
                // The error reaches the caller as a ContentInfo built from the exception message
                // and the file name.
                callback.onApiError(new ContentInfo(e.getMessage(), file.getName()));
            }
        }
    }

    private void upload(FileUploadParams params, java.io.File file, boolean deleteAfterUpload, String text,
                        ComponentUtils.ComponentCallback callback, boolean encrypted) {
        // On success the local file is deleted first, then the callback gets the new cloud file.
        // The null quota listener means quota excess is not reported on this path.
        ApiProvider.getApiClient().getFileApi().uploadFile(params, newFile -> {
            if (deleteAfterUpload) {
                file.delete();
            }
            if (callback != null) {
                callback.onFileSelected(newFile, text);
            }
        }, error -> {
            // handleApiError runs before the caller's callback on every failure.
            ComponentUtils.handleApiError(error);
            if (callback != null) {
                callback.onApiError(error);
            }
        }, null, encrypted);
    }

    /**
     * Uploads content another app shares (e.g. an image from the keyboard). The name comes from
     * the link or content URI, the extension from the MIME type when the name has none.
     */
    public void uploadUriWithCallback(ContextType type, long typeId, Uri contentUri, Uri linkUri, String mimeType,
                                      UploadCallback callback, boolean deleteAfterUpload, boolean encrypted) {
        // The name comes from the link URI's last segment, then the content URI's, and finally the
        // fixed name "upload".
        String name = linkUri != null ? linkUri.getLastPathSegment() : null;
        if (name == null || name.isEmpty()) {
            name = contentUri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "upload";
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // An extension is added only to a name without a dot: "12345" with image/png becomes
        // "12345.png", while "photo.jpg" stays as it is.
        if (extension != null && !name.contains(".")) {
            name = name + "." + extension;
        }
        try {
            InputStream stream = activity.getContentResolver().openInputStream(contentUri);
            // A null stream from the resolver is turned into an IOException, so it takes the same
            // failure path as an unreadable URI.
            if (stream == null) {
                throw new IOException("no content for " + contentUri);
            }
            // Passes 0 for the last two arguments, where uploadFile passes the target folder and
            // the file length.
            FileUploadParams params = new FileUploadParams(type, typeId, stream, name, 0, 0);
            // Success and quota excess go straight to the caller; errors go through handleApiError
            // first.
            ApiProvider.getApiClient().getFileApi().uploadFile(params, callback::onUploadSuccess, error -> {
                ComponentUtils.handleApiError(error);
                callback.onUploadFailed(error);
            }, callback::onQuotaExceeded, encrypted);
        } catch (IOException | SecurityException e) {
            StashLog.e(tag, "content could not be opened", e);
            // With no file name to hand, the failure carries the content URI as text.
            callback.onUploadFailed(new ContentInfo(e.getMessage(), contentUri.toString()));
        }
    }
}
