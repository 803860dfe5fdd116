/*
 * Keeps a plain-text push log in the app's files directory and can upload it to the user's
 * personal file storage. appendLog and deleteLog share one lazily opened static writer and are
 * both synchronized on the class, so no line is written while the writer is being closed. After a
 * successful upload, deleteLog removes the file and drops the writer, and the next appendLog
 * starts a new file.
 */
package de.weldetia.stashcat.gcm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PushLogExporter {

  private static final String logTag = PushLogExporter.class.getSimpleName();

  private static BufferedWriter logWriter;

  public static void uploadPushLog(final Context context) {
    SettingsManager settingsManager = App.getFileCache();
    // Looks up a folder named stashcat_exports under parent 0. If it is not found, the upload goes
    // to folder id 0 and the toast reports the root.
    File exportFolder = FileDataManager.INSTANCE.getFileByName(0, "stashcat_exports", true);
    long uploadFolder = 0L;
    String message = "Uploaded in root";
    if (exportFolder != null) {
      uploadFolder = exportFolder.getId();
      message = "Uploaded in " + exportFolder.getName();
    }

    ApiClient mApiClient = ApiClient.peekInstance();
    // With no existing ApiClient instance, the method returns without uploading and without a
    // message.
    if (mApiClient != null) {
      java.io.File logFile = PushLogExporter.getLogFile(context);
      if (logFile.exists()) {
        long finalUploadFolder = uploadFolder;
        String finalMessage = message;
        mApiClient.getFileApi().uploadFile(new FileUploadParams(ContextType.Personal, settingsManager.getUserId(),
            FileCacheUtils.openInputStream(logFile),
            logFile.getName(), finalUploadFolder,
            logFile.length()), otherResult -> {
          // The log is deleted only on success, and the upload folder is then refreshed. On error
          // the file stays in place, so the next upload includes it along with any newer lines.
          deleteLog(logFile);
          FileDataManager.INSTANCE.updateFolder(finalUploadFolder, true, false);
          ViewUtils.runSafely(null, () -> Toast.makeText(context, finalMessage, Toast.LENGTH_SHORT)
              .show());
        }, errListener -> {
          ComponentUtils.handleApiError(errListener);
          ViewUtils.runSafely(null,
              () -> Toast.makeText(context, "Upload error", Toast.LENGTH_SHORT).show());
        }, null, true);
      } else {
        StashLog.warn(logTag, "push_log.txt don't exists");
        Toast.makeText(context, "Datei existiert nicht", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Each line reads "<timestamp> -- <tag> -- <text>", using a 12-hour hh and milliseconds padded
   * to four digits. The file is opened in append mode, so earlier lines survive a restart.
   * Flushing after every line keeps the file complete for upload. A write failure is logged and
   * that line is lost.
   */
  public static synchronized void appendLog(Context context, String tag, String text) {
    StashLog.debug(tag, text);
    try {
      if (null == logWriter) {
        java.io.File logFile = new java.io.File(context.getFilesDir(), "push_log.txt");
        logWriter = new BufferedWriter(new FileWriter(logFile, true));
      }
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss:SSSS");
      simpleDateFormat.setTimeZone(TimeZone.getDefault());
      Date now = new Date(System.currentTimeMillis());
      String additionalInformation = simpleDateFormat.format(now) + " -- " + tag + " -- ";
      logWriter.write(additionalInformation + text);
      logWriter.newLine();
      logWriter.flush();
    } catch (Exception e) {
      StashLog.error(logTag, Log.getStackTraceString(e));
    }
  }

  public static java.io.File getLogFile(Context c) {
    // getFileStreamPath resolves the name inside getFilesDir, so this is the same push_log.txt
    // that appendLog writes to.
    return c.getFileStreamPath("push_log.txt");
  }

  /**
   * Deletes the log and closes the writer, so that the next appendLog starts a new file.
   */
  public static synchronized void deleteLog(java.io.File logFile) {
    logFile.delete();
    if (logWriter != null) {
      try {
        logWriter.close();
      } catch (Exception e) {
        StashLog.error(logTag, Log.getStackTraceString(e));
      }
      logWriter = null;
    }
  }

}
