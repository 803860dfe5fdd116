/*
 * Static helpers that launch pickers, the camera, the video recorder, the voice recorder and the
 * location picker with fixed request codes, then turn the returned results into uploads or
 * callbacks. The request codes are 0 for files, 2 for the gallery, 3 for video, 4 for voice, 11
 * for photos, 333 for the trimmer and 9876 for location. They are started here and decoded again
 * in handleActivityResult or getPathFromResult, so both sides must keep the same numbers. Other
 * helpers open, share or map cloud files and messages, copy the local database, log API errors,
 * check Wi-Fi, and revoke or re-register push using flags kept in App.getFileCache().
 */
package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.activities.FragmentActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.activities.TrimmerActivity;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.controller.AuthNotOkHandler;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.fragments.location.MapFragmentFactory;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.settings.NotificationSettingsFragment;
import de.weldetia.stashcat.fileviewer.VoiceMessageFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.StashPaths;
import de.weldetia.stashcat_api.model.a.ApiErrorCode;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.request.media.PushRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class ComponentUtils {

    /**
     * Tag passed to every StashLog call in this class.
     */
    private static String logTag = "ComponentUtils";

    /**
     * Push is enabled only when the user preference is set and a user is logged in.
     */
    public static void tryEnablePush() {
        if (App.getFileCache().isPushEnabled() && App.getFileCache().isLoggedIn()) {
            enablePushService(null);
        }
    }

    /**
     * Thin public entry point; the permission check and the camera launch happen in
     * startCameraUpload.
     */
    public static void openCamera(Activity activity) {
        startCameraUpload(activity);
    }

    /**
     * Returns null when the result is not OK. For a request code other than 2 (openGallery) or 11
     * (camera), it returns an empty string. For those two codes it returns whatever UriUtil
     * resolves, which can be empty when the intent is null.
     */
    public static String getPathFromResult(Activity activity, int requestCode, int resultCode,
                                           Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            StashLog.info(logTag, "Result nicht ok");
            return null;
        }
        String path = "";
        switch (requestCode) {
            case 2:
            case 11:
                if (data != null) {
                    path = UriUtil.getPath(activity, data.getData());
                }
                break;
        }
        return path;
    }

    /**
     * Dispatches on the same request codes the launchers below use. On a failed result, only the
     * camera codes 3 and 11 are inspected, and the error comes from the "mcam_error" extra. On
     * success, 11 uploads the still shot as an image, and 3 first goes through the trimmer, whose
     * result returns here as 333. Code 0 uploads picked content, 333 uploads the trimmed video,
     * 9876 hands the location to the callback, and 4 uploads the voice file with its message text.
     * Code 2 and unknown codes fall to the default and do nothing here; gallery results are read
     * through getPathFromResult.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode,
                                            Intent data, long targetId,
                                            ComponentCallback callback, ContextType TYPE,
                                            long parentId) {
        if (resultCode != Activity.RESULT_OK) {
            switch (requestCode) {
                // camera requests report their failure as a serialized exception
                case 3:
                case 11:
                    if (data != null) {
                        Exception e = (Exception) data.getSerializableExtra("mcam_error");
                        e.printStackTrace();
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    StashLog.info(logTag, "Result nicht ok");
                    break;
            }
        } else {
            switch (requestCode) {
                case 11:
                    if (data != null && data.getData() != null) {
                        // The camera returns a file URI, so its path is used directly as a local
                        // File.
                        new FileUploader(activity).uploadImage(new File(data.getData().getPath()),
                                targetId, TYPE, parentId, false, "", callback, false);
                    }
                    break;
                case 3:
                    if (data != null) {
                        openVideoTrimmer(activity, data);
                    }
                    break;
                case 0:
                    uploadFromContent(activity, data, targetId, callback, TYPE, parentId);
                    break;
                case 333:
                    // For 333 the trimmer puts the output location in the "uri" extra as a string,
                    // which is parsed back into a Uri to get the file path.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Uri videoUri = Uri.parse(extras.getString("uri"));
                        if (videoUri != null) {
                            // The trailing arguments differ from the photo case: the flag before
                            // "" is true here for the trimmed video, and false for photos, voice
                            // and picked content.
                            new FileUploader(activity).uploadFile(new File(videoUri.getPath()),
                                    targetId, TYPE, parentId, true, "", callback, false);
                        }
                    }
                    break;
                case 9876:
                    // The location picker returns a Parcelable "location" and an optional
                    // "message", and both go to the callback unchanged.
                    Bundle locationExtras = data.getExtras();
                    if (locationExtras != null) {
                        Location location = locationExtras.getParcelable("location");
                        String message = locationExtras.getString("message");
                        callback.onLocationSelected(location, message);
                    }
                    break;
                case 4:
                    if (data.getExtras() != null) {
                        // Voice recordings arrive as a plain file path in "uri". An absent
                        // "message" becomes an empty string, so the upload never gets a null
                        // caption.
                        String audioPath = data.getExtras().getString("uri");
                        String message2 = data.getExtras().getString("message", "");
                        if (audioPath != null) {
                            new FileUploader(activity).uploadFile(new File(audioPath),
                                    targetId, TYPE, parentId, false, message2, callback, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the recorded video's content URI to a file path with the video trimmer library,
     * then opens TrimmerActivity with request code 333. Its result goes back through
     * handleActivityResult. The activity must be a BaseActivity because of the cast.
     */
    private static void openVideoTrimmer(Activity activity, Intent data) {
        Intent intent = new Intent(activity, TrimmerActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH",
                life.knowledge4.videotrimmer.utils.FileUtils.getPath(activity, Uri.parse(data.getDataString())));
        ((BaseActivity) activity).startActivityForResultUnlocked(intent, 333);
    }

    /**
     * Used for request code 0 from pickFile. It turns the picked URI into a file path, and if no
     * path can be resolved it uploads nothing. The last FileUploader argument is true only on this
     * path.
     */
    private static void uploadFromContent(Activity activity,
                                          Intent data,
                                          long targetId,
                                          ComponentCallback callback,
                                          ContextType TYPE,
                                          long parentId) {
        String path = UriUtil.getPath(activity, data.getData());
        StashLog.info(logTag, "Content befindet sich in: %s", path);
        if (path != null) {
            File file = new File(path);
            new FileUploader(activity).uploadFile(file, targetId, TYPE, parentId, false, "", callback, true);
        }
    }

    /**
     * Revokes whatever push token is cached, so the server and local state are reset through
     * revokePushToken.
     */
    public static void disablePushService(NotificationSettingsFragment.RegistrationListener callback) {
        revokePushToken(App.getFileCache().getPushToken(), callback);
    }

    /**
     * Only notifies the optional listener and logs; nothing is registered with any server on this
     * path. A null listener is allowed, as tryEnablePush passes one.
     */
    public static void enablePushService(@Nullable DeveloperAreaFragment.PushEnableListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
        StashLog.info(logTag, "enablePushService: push is disabled for this build");
    }

    /**
     * Sends the token to the notification API. On a true result it clears the cached push flag and
     * id, reports onUnregistered, and then starts registerPush. A false result only logs. An API
     * error reports onRegistered instead, so the listener treats push as still active, and the
     * error goes through handleApiError. The callback may be null in every branch.
     */
    private static void revokePushToken(String token, NotificationSettingsFragment.RegistrationListener callback) {
        StashLog.info(logTag, "Push revoke");
        PushRequest pushRequest = new PushRequest(token);
        ApiProvider.getApiClient().getNotificationApi().revokePush(pushRequest, (aBoolean) -> {
            if (aBoolean) {
                App.getFileCache().setPushEnabled(false);
                App.getFileCache().setPushId("");
                if (callback != null) {
                    callback.onUnregistered();
                }
                registerPush(callback);
            }
            StashLog.info(logTag, "Push revoked = %b", aBoolean);
        }, errorInfo -> {
            if (callback != null) {
                callback.onRegistered();
            }
            ComponentUtils.handleApiError(errorInfo);
        });
    }

    /**
     * Opens the location in an external map app through a chooser. If no installed activity can
     * handle a geo intent, nothing happens and no message is shown.
     */
    public static void openLocationInApp(Activity activity, Location location, String xtra) {
        Intent intent = buildMapIntent(location, xtra);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            intent = Intent.createChooser(intent, activity.getString(R.string.open_ext));
            ((BaseActivity) activity).startActivityUnlocked(intent);
        }
    }

    /**
     * Builds a geo URI that centres on 0,0 and queries the coordinates with the label in
     * parentheses. For example, latitude 52.5, longitude 13.4 and label "Home" give
     * "geo:0,0?q=52.5,13.4(Home)".
     */
    private static Intent buildMapIntent(Location location, String xtra) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("geo:" + "0,0" + "?q=" + location.getLatitude() + "," + location.getLongitude() + "(" + xtra + ")"));
        return intent;
    }

    /**
     * Wraps the single message in a map keyed by RandomStrings.fromId of its id, the same keying
     * openMessage uses, and lets MapFragmentFactory build the map fragment from it.
     */
    public static BaseContentFragment buildMessageRequest(Message location) {
        HashMap<String, Message> map = new HashMap<>();
        map.put(RandomStrings.fromId(location.getId()), location);
        return MapFragmentFactory.createFragment(map, null);
    }

    /**
     * Copies the database file into targetDir when storage permission is granted. If the directory
     * is missing, it is created and the method calls itself once more. If mkdirs fails, nothing is
     * copied and no message appears. Any I/O exception is only printed.
     */
    public static void copyDatabase(Activity activity, File targetDir) {
        if (PermissionUtils.hasStoragePermissions(activity)) {
            try {
                if (targetDir.exists()) {
                    File sourceFile = activity.getDatabasePath("dbStashCat_v2.db");
                    File targetFile = new File(targetDir, "dbStashCat_v2.db");
                    if (sourceFile.exists()) {
                        FileChannel dbSource = new FileInputStream(sourceFile).getChannel();
                        FileChannel dbTarget = new FileOutputStream(targetFile).getChannel();
                        // transferFrom copies from position 0 for the full source size, which
                        // replaces the start of the target file with the whole database.
                        dbTarget.transferFrom(dbSource, 0, dbSource.size());
                        dbSource.close();
                        dbTarget.close();
                    }
                } else {
                    if (targetDir.mkdirs()) {
                        copyDatabase(activity, targetDir);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(activity, "DB kann nicht Kopiert werden! Permission prüfen!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the locally cached copy of the cloud file through a chooser, with the file's own MIME
     * type. The FileProvider authority string must match a provider declared by the app, or
     * getUriForFile throws. The context must be a BaseActivity for the cast.
     */
    public static void shareFile(Context context, de.weldetia.stashcat_api.model.cloud.File file) {
        Uri uri = FileProvider.getUriForFile(context, "de.weldetia.wu_drive.activities.TopBarActivity",
                FileCacheUtils.getLocalFile(file));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(file.getMime());
        // setFlags replaces any existing flags, so the read grant is set first and NEW_TASK is
        // added afterwards with addFlags.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.send_file_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.send_file_extra_text));
        try {
            BaseActivity activity = (BaseActivity) context;
            activity.startActivityUnlocked(Intent.createChooser(shareIntent, context.getText(R.string.send_file)));
        } catch (android.content.ActivityNotFoundException ex) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getText(R.string.send_file_failed))
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .show();
        }
    }

    /**
     * Opens the downloaded copy of the cloud file.
     */
    public static void openFile(Context context, de.weldetia.stashcat_api.model.cloud.File cloudFile) {
        openFile(context, cloudFile, FileCacheUtils.getLocalFile(cloudFile));
    }

    /**
     * Picks the viewer from the extension of the local file's name, not from the cloud file's MIME
     * type. The context must be an Activity, and a BaseActivity on the intent path.
     */
    static void openFile(Context context, de.weldetia.stashcat_api.model.cloud.File cloudFile, File file) {
        FileTypes.FileType fileType = FileTypes.getFileTypeByExtension(FileTypes.getFileExtension(file.getName()));
        // Video and audio always open through MediaOpener. For other types, if
        // isFileSendingAllowed() is false, images, GIFs, PDFs and text go to MediaOpener, and
        // anything else shows the import-not-allowed notice. If it is true, the file is handed to
        // an external app.
        switch (fileType) {
            case VIDEO:
                MediaOpener.openVideo(file, cloudFile, (Activity) context);
                break;
            case AUDIO:
                MediaOpener.openAudio(file, cloudFile, (Activity) context);
                break;
            default:
                if (!App.getFileCache().isFileSendingAllowed()) {
                    switch (fileType) {
                        case IMAGE:
                        case GIF:
                            MediaOpener.openImage(file, (Activity) context);
                            break;
                        case PDF:
                            MediaOpener.openPdf(file, cloudFile, (Activity) context);
                            break;
                        case TEXT:
                            MediaOpener.openText(file, (Activity) context);
                            break;
                        default:
                            // The import notice is posted to the main looper, so this branch can
                            // run on a background thread and still show UI.
                            new Handler(Looper.getMainLooper())
                                    .post(() -> FileUploader.showImportNotAllowed(context, true));
                    }
                } else {
                    openFileWithIntent(context, file);
                }
                break;
        }
    }

    /**
     * Opens the file in whichever external app handles its type, through a FileProvider URI with a
     * read grant. If the type cannot be found from the stream, it is guessed from the file name,
     * so "report.pdf" gives "application/pdf".
     */
    private static void openFileWithIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type;
        try {
            type = URLConnection.guessContentTypeFromStream(new FileInputStream(file));
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(file.getName());
            }
            Uri path = FileProvider.getUriForFile(context, "de.weldetia.wu_drive.activities.TopBarActivity", file);
            intent.setDataAndType(path, type);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // older platforms need the read permission granted to every matching app
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            ((BaseActivity) context).startActivityUnlocked(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            // A missing handler app is shown as an unknown-format dialog, posted to the main
            // thread. Any other failure, such as a provider or I/O error, is only logged.
            new Handler(Looper.getMainLooper())
                    .post(() -> new AlertDialog.Builder(context)
                            .setTitle(context.getText(R.string.error_unknow_format))
                            .setMessage(context.getText(R.string.error_on_opening))
                            .setPositiveButton("OK", (dialog, which) -> {
                            })
                            .show());
        } catch (Exception e) {
            StashLog.error(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Opens TopBarActivity with map arguments for this single message, keyed the same way as in
     * buildMessageRequest.
     */
    public static void openMessage(FragmentActivity activity, Message message) {
        HashMap<String, Message> map = new HashMap<>();
        map.put(RandomStrings.fromId(message.getId()), message);
        Intent intent = new Intent(activity, TopBarActivity.class);
        Bundle args = MapFragmentFactory.createArguments(map, null);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    /**
     * Logs every error except ACTION_CANCELED at error level; a cancel is logged only at debug
     * level. Either way, AuthNotOkHandler gets the info, and its result is the return value, so
     * callers learn whether an auth problem was handled.
     */
    public static boolean handleApiError(ContentInfo info) {
        if (info.getCode() != ApiErrorCode.ACTION_CANCELED.getValue()) {
            StashLog.error(logTag, "API-Error\n" +
                    "-- Url: %s" +
                    "-- Code: %d" +
                    "-- ShortMessage: %s" +
                    "-- Message: %s" +
                    "-- PayLoad: %s", info.getDescription(), info.getCode(), info.getTitle(), info.getSubtitle(), info.getUrl());
        } else {
            StashLog.debug(logTag, info.getTitle());
        }
        return AuthNotOkHandler.handleAuthNotOk(info);
    }

    /**
     * Thin public entry point; the permissions and recorder setup are in startVideoRecording.
     */
    public static void openVideoRecorder(Activity activity) {
        startVideoRecording(activity);
    }

    /**
     * Runs on the AsyncTask thread pool because the token fetch makes a blocking network call. On
     * an IOException, the callback, if any, gets onRegistered. On success, this method sends no
     * callback.
     */
    public static void registerPush(NotificationSettingsFragment.RegistrationListener callback) {
        StashLog.info(logTag, "handle Push Service");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // the token is fetched but not used any further in this build
                FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
            } catch (IOException e) {
                if (callback != null) {
                    callback.onRegistered();
                }
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns true only when a connectivity service exists and the active network is connected and
     * of Wi-Fi type. For example, mobile data, airplane mode or a network that is still connecting
     * all give false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifi = false;
        if (connManager != null) {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            isWifi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return isWifi;
    }

    /**
     * Passed into handleActivityResult and on to FileUploader. Of its three methods, this class
     * calls only onLocationSelected itself, for request code 9876.
     */
    public interface ComponentCallback {

        void onFileSelected(de.weldetia.stashcat_api.model.cloud.File file, String xtra);

        void onApiError(ContentInfo errorInfo);

        void onLocationSelected(Location location, String xtra);
    }

    /**
     * Stops with a notice when file import is disabled. On Android M and later it requests storage
     * permission before checking it, and again if it is still missing. Once granted, it opens a
     * chooser for any openable file type with request code 0, which handleActivityResult uploads
     * through uploadFromContent.
     */
    public static void pickFile(Activity activity) {
        if (!App.getFileCache().isFileImportAllowed()) {
            FileUploader.showImportNotAllowed(activity, true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestStoragePermissions(activity);
            }
            if (PermissionUtils.hasStoragePermissions(activity)) {
                Intent fileselectorIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileselectorIntent.setType("*/*");
                fileselectorIntent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    ((BaseActivity) activity).startActivityForResultUnlocked(
                            Intent.createChooser(fileselectorIntent, activity.getText(R.string.select_file_for_upload)),
                            0);
                } catch (Exception e) {
                    StashLog.error(logTag, Log.getStackTraceString(e));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestStoragePermissions(activity);
            }
        }
    }

    /**
     * Same gate and permission flow as pickFile, but it limits the chooser to images and uses
     * request code 2. That code is resolved by getPathFromResult, not uploaded by
     * handleActivityResult.
     */
    public static void openGallery(Activity activity) {
        if (!App.getFileCache().isFileImportAllowed()) {
            FileUploader.showImportNotAllowed(activity, true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestStoragePermissions(activity);
            }
            if (PermissionUtils.hasStoragePermissions(activity)) {
                Intent fileselectorIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileselectorIntent.setType("image/*");
                try {
                    ((BaseActivity) activity).startActivityForResultUnlocked(
                            Intent.createChooser(fileselectorIntent, activity.getText(R.string.select_file_for_upload)),
                            2);
                } catch (Exception e) {
                    StashLog.error(logTag, Log.getStackTraceString(e));
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionUtils.requestStoragePermissions(activity);
            }
        }
    }

    /**
     * Asks for record-audio permission on M and later, then, only if granted, opens TopBarActivity
     * hosting VoiceMessageFragment with request code 4. The result must carry the recording path
     * in "uri" and may carry "message". This uses plain startActivityForResult, not the unlocked
     * variant.
     */
    public static void openTargetFragment(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestAudioRecordingPermissions(activity);
        }
        if (PermissionUtils.hasAudioPermission(activity)) {
            try {
                Intent intent = new Intent(activity, TopBarActivity.class);
                intent.putExtra("targetFragment", VoiceMessageFragment.class);
                activity.startActivityForResult(intent, 4);
            } catch (Exception e) {
                StashLog.error(logTag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * checkLocationWithRequest returns true only when location access is available, requesting it
     * if needed. The picker then opens with request code 9876 and returns "location" and "message"
     * extras.
     */
    public static void openLocationPicker(Activity activity) {
        if (PermissionUtils.checkLocationWithRequest(activity, true)) {
            StashLog.info(logTag, "start LocationSendFragmentMapbox");
            Intent intent = new Intent(activity, TopBarActivity.class);
            Bundle bundle = MapFragmentFactory.createTargetBundle();
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 9876);
        }
    }

    /**
     * Starts a still-shot capture saved under StashPaths.tmpDir with request code 11, only when
     * camera permission is already granted. Otherwise it does nothing beyond the request made on M
     * and later.
     */
    private static void startCameraUpload(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestCamera(activity);
        }
        if (PermissionUtils.hasCameraPermission(activity)) {
            try {
                // The camera library starts its own activity rather than going through
                // startActivityForResultUnlocked, so the lock flag is raised here before it opens.
                AppLockWatcher.lockSuspended = true;
                new com.afollestad.materialcamera.MaterialCamera(activity).stillShot()

                        .primaryColorAttr(R.attr.colorPrimary)
                        .labelConfirm(R.string.nav_item_upload)
                        .labelRetry(R.string.retry)
                        .defaultToFrontFacing(false)
                        .saveDir(StashPaths.tmpDir)
                        .start(11);
            } catch (Exception e) {
                StashLog.error(logTag, Log.getStackTraceString(e));
            }

        }
    }

    /**
     * Records video into StashPaths.tmpDir with request code 3, which handleActivityResult routes
     * to the trimmer. It needs both camera and audio permission. Without them, on M and later,
     * only the camera permission is requested again.
     */
    private static void startVideoRecording(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestVideoPermissions(activity);
        }
        if (PermissionUtils.hasCameraAndAudioPermissions(activity)) {
            try {
                AppLockWatcher.lockSuspended = true;
                // Encoding targets are 1024 * 1000 = 1,024,000 bit/s for video and 50 * 1000 =
                // 50,000 bit/s for audio. The preferred aspect 1.3333334f is 4:3 as a float. With
                // autoSubmit true and allowRetry false, a finished recording is returned at once
                // without a review step.
                new com.afollestad.materialcamera.MaterialCamera(activity)
                        .allowRetry(false)
                        .autoSubmit(true)
                        .saveDir(StashPaths.tmpDir)
                        .primaryColorAttr(R.attr.colorPrimary)
                        .showPortraitWarning(false)
                        .defaultToFrontFacing(false)
                        .retryExits(false)
                        .restartTimerOnRetry(false)
                        .continueTimerInPlayback(false)
                        .videoEncodingBitRate(1024 * 1000)
                        .audioEncodingBitRate(50 * 1000)
                        .videoPreferredAspect(1.3333334f)
                        .iconRecord(R.drawable.mcam_action_capture)
                        .iconStop(R.drawable.mcam_action_stop)
                        .iconFrontCamera(R.drawable.mcam_camera_front)
                        .iconRearCamera(R.drawable.mcam_camera_rear)
                        .iconPlay(R.drawable.evp_action_play)
                        .iconPause(R.drawable.evp_action_pause)
                        .iconRestart(R.drawable.evp_action_restart)
                        .labelRetry(R.string.mcam_retry)
                        .labelConfirm(R.string.mcam_use_video)
                        .start(3);
            } catch (Exception e) {
                StashLog.error(logTag, Log.getStackTraceString(e));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestCamera(activity);
        }
    }
}
