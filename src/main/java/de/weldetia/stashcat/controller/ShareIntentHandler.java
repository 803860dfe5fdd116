/*
 * Collects the content URIs of a share intent, one for ACTION_SEND and a list for
 * ACTION_SEND_MULTIPLE, and uploads each of them to folder 0 of the user's personal cloud. A
 * counter of pending uploads is set before any upload starts. It is lowered once per URI, whether
 * that upload fails or succeeds, and the activity is finished when it reaches zero. Nothing is
 * uploaded when the intent carries no stream or when file import is not allowed.
 */
package de.weldetia.stashcat.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileUploader;
import de.weldetia.stashcat.utils.UriUtil;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.user.Location;

import java.util.ArrayList;

/**
 * Uploads what another app shares with this one (ACTION_SEND / ACTION_SEND_MULTIPLE) into the
 * root folder of the user's cloud, then closes the receiving activity.
 */
public class ShareIntentHandler {

    private final Activity activity;
    /**
     * Uploads not yet finished. Only the constructor sets it and only onDone lowers it.
     */
    private int pending;

    public ShareIntentHandler(Activity activity, Intent intent) {
        this.activity = activity;
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                uris.addAll(list);
            }
        }
        if (uris.isEmpty()) {
            activity.finish();
        } else if (!App.getFileCache().isFileImportAllowed()) {
            FileUploader.showImportNotAllowed(activity, true);
        } else {
            // Set to the full count before the loop, so a callback that arrives during the loop
            // cannot bring it to zero early. With three URIs, the activity finishes after the
            // third onDone.
            pending = uris.size();
            for (Uri uri : uris) {
                upload(uri);
            }
        }
    }

    private void upload(Uri uri) {
        String path = UriUtil.getPath(activity, uri);
        // A URI with no local path is skipped but still counted as done, so the activity can still
        // finish.
        if (path == null) {
            onDone();
            return;
        }
        java.io.File localFile = new java.io.File(path);
        new FileUploader(activity).uploadFile(localFile, 0, ContextType.Personal, App.getFileCache().getUserId(),
                false, "", new ComponentUtils.ComponentCallback() {
                    @Override
                    public void onFileSelected(File file, String xtra) {
                        // Reloads folder 0, the folder the file was uploaded into, so the new file
                        // shows up there.
                        FileDataManager.INSTANCE.updateFolder(0, false, false);
                        Toast.makeText(activity, activity.getString(R.string.upload_success, file.getName()),
                                Toast.LENGTH_SHORT).show();
                        onDone();
                    }

                    @Override
                    public void onApiError(ContentInfo errorInfo) {
                        Toast.makeText(activity, activity.getString(R.string.upload_fail, localFile.getName()),
                                Toast.LENGTH_SHORT).show();
                        onDone();
                    }

                    @Override
                    public void onLocationSelected(Location location, String xtra) {
                    }
                }, false);
    }

    private void onDone() {
        pending--;
        if (pending <= 0) {
            activity.finish();
        }
    }
}
