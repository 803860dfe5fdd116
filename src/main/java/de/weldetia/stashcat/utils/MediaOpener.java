/*
 * Starts the app's own viewer for a downloaded file. Each public method builds the viewer's
 * argument bundle and hands it to open, which puts the bundle into an intent for MediaActivity or,
 * for text, TopBarActivity.
 */
package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.weldetia.stashcat.about.WebViewFragment;
import de.weldetia.stashcat.activities.MediaActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fileviewer.ImageFragment;
import de.weldetia.stashcat.fileviewer.MediaPlayerFragment;
import de.weldetia.stashcat.fileviewer.PdfFragment;
import de.weldetia.stashcat_api.model.cloud.File;

/**
 * Opens a downloaded file in the app's own viewers: images, PDFs, audio and video in
 * MediaActivity, text in a web view.
 */
public class MediaOpener {

    /**
     * Audio and video share one player fragment and build the same arguments from the local file
     * and its cloud info.
     */
    public static void openAudio(java.io.File localFile, File fileInfo, Activity activity) {
        open(activity, MediaActivity.class, MediaPlayerFragment.newInstance(localFile, fileInfo));
    }

    public static void openVideo(java.io.File localFile, File fileInfo, Activity activity) {
        open(activity, MediaActivity.class, MediaPlayerFragment.newInstance(localFile, fileInfo));
    }

    public static void openPdf(java.io.File localFile, File fileInfo, Activity activity) {
        open(activity, MediaActivity.class, PdfFragment.createArguments(localFile, fileInfo));
    }

    /**
     * Images need only the local file, not the cloud file info.
     */
    public static void openImage(java.io.File localFile, Activity activity) {
        open(activity, MediaActivity.class, ImageFragment.createArguments(localFile));
    }

    public static void openText(java.io.File localFile, Activity activity) {
        open(activity, TopBarActivity.class,
                WebViewFragment.createArguments(localFile.getName(), Uri.fromFile(localFile).toString()));
    }

    private static void open(Activity activity, Class<? extends Activity> host, Bundle extras) {
        // Without an activity there is nothing to start from, so the call does nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, host);
        // The viewer's arguments travel as the intent extras, which the host activity passes on to
        // the fragment.
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
