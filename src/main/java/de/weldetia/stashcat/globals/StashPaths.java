/*
 * Fixed file locations: an exports folder under the public Downloads directory, and tmp,
 * upload_temp and error folders inside the app's internal files directory. The static fields call
 * App.getAppContext(), so the class must not be loaded before App.onCreate has stored the context.
 */
package de.weldetia.stashcat.globals;

import android.os.Environment;

import java.io.File;
import java.util.Date;

public class StashPaths {
    private static String appDirName = "stashcat";
    private static String profilesDirName = "profiles";
    private static String previewDirName = "preview";
    private static String uploadPreviewDirName = "upload_preview";
    private static String errorDirName = "error";

    public static final File exportsDir = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "stashcat_exports");

    public static final File errorDir = new File(App.getAppContext().getFilesDir(), errorDirName);
    public static final File filesDir = App.getAppContext().getFilesDir();
    public static final File tmpDir = new File(filesDir, "tmp");
    public static final File uploadTempDir = new File(filesDir, "upload_temp");

    /**
     * Only builds a path named from the current time's Date.toString(); it creates neither the
     * file nor the error directory.
     */
    public static final File createErrorLogFile() {
        return new File(errorDir, "Error_" + new Date(System.currentTimeMillis()).toString() + ".txt");
    }

    public static File getUploadTempDir() {
        // mkdir creates just this one level inside filesDir, and its result is not checked.
        if (!uploadTempDir.exists()) {
            uploadTempDir.mkdir();
        }
        return uploadTempDir;
    }
}
