/*
 * Renders the about screen: the app name and version, rows that copy a phone number, start a mail,
 * open a website, show bundled HTML pages or the library licenses, and a log export. The export
 * first writes a new log file. It then either copies that file, the error directory's contents and
 * the push log into the exports directory, or uploads the same sources into a personal cloud
 * folder, creating the folder if needed. Uploads share the counters `totalUploads` and
 * `uploadedCount` with the progress bar, and the window ignores touches until `uploadedCount`
 * reaches `totalUploads`. `deleteAfterExport` decides whether each source is removed after its
 * copy or upload succeeds.
 */
package de.weldetia.stashcat.about;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

import org.apache.commons.io.FileUtils;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.FileDataManager;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.preferences.ServerUrlFragment;
import de.weldetia.stashcat.gcm.PushLogExporter;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.StashPaths;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.d.files.FileUploadParams;
import de.weldetia.stashcat_api.d.files.FolderCreateParams;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class AboutFragment extends BaseFragment {
    /**
     * Set by `exportLogs` to the log it has just written, and read by `uploadLogs` and
     * `saveLogsToDownloads`, so both export paths expect `exportLogs` to have run first.
     */
    private File logFile = null;
    /**
     * Taken from the dialog checkbox when the export button is clicked, and forced to true when
     * nobody is logged in. Success callbacks read it later, so the value at callback time is the
     * one that counts.
     */
    private boolean deleteAfterExport = false;
    /**
     * Number of uploads still expected to finish. A failed upload lowers it, so the bar can still
     * complete. Example: 3 scheduled and 1 fails gives total 2, and the two successes bring
     * `uploadedCount` to 2, which ends the progress.
     */
    private int totalUploads = 0;
    private int uploadedCount = 0;
    /**
     * Bound in `onViewCreated` and null before that. `showUploadStarted` and `updateProgress` both
     * use it.
     */
    private ProgressBar progressBar3 = null;

    public AboutFragment() {
    }

    /**
     * Upload in der Cloud
     *
     * @param folderId Ziel Folder
     */
    private void uploadLogs(final long folderId) {
        final File directory = StashPaths.errorDir;
        final File pushLogFile = PushLogExporter.getLogFile(getContext());

        FileUploadParams logFileUploadParam = null;
        File[] files = null;
        FileUploadParams pushLogFileUpLoadParam = null;
        // The counters are reset on each run so that a second export does not add to the counts
        // left over from the first one.
        totalUploads = 0;
        uploadedCount = 0;

        if (logFile != null && logFile.exists()) {
            InputStream inputStream = FileCacheUtils.openInputStream(logFile);
            logFileUploadParam = new FileUploadParams(ContextType.Personal, preferences.getUserId(), inputStream, logFile.getName(), folderId, logFile.length());
            totalUploads += 1;
        }

        if (directory != null && directory.exists()) {
            // The filter skips entries whose names start with a dot, so hidden files are neither
            // counted nor uploaded.
            files = directory.listFiles(file -> !file.getName().startsWith("."));
            totalUploads += files.length;
        }

        if (pushLogFile != null && pushLogFile.exists()) {
            InputStream inputStream = FileCacheUtils.openInputStream(pushLogFile);
            pushLogFileUpLoadParam = new FileUploadParams(ContextType.Personal, preferences.getUserId(), inputStream, pushLogFile.getName(), folderId, pushLogFile.length());
            totalUploads += 1;
        }

        // When there is nothing to upload, the progress bar is never shown and the window stays
        // touchable.
        if (totalUploads >= 1) {
            // The locals are copied into finals so that the lambdas below can capture them.
            final FileUploadParams lfup = logFileUploadParam;
            final File[] exportfiles = files;
            final FileUploadParams plfup = pushLogFileUpLoadParam;
            // Runs before any upload starts, so the bar's maximum and the touch block are in place
            // before the first callback can call `updateProgress`.
            ViewUtils.runSafely(getActivity(), () -> showUploadStarted());

            if (lfup != null) {
                ViewUtils.runSafely(getActivity(), () -> {

                    apiClient.getFileApi().uploadFile(lfup, (file) -> {
                        uploadedCount += 1;

                        ViewUtils.runSafely(getActivity(), () -> {
                            updateProgress();
                            final Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.upload_success), file.getName()), Toast.LENGTH_SHORT).show();
                            } else StashLog.warn(screenTag, "activity was null");
                        });

                        // The local log is deleted only inside the success callback, so a failed
                        // upload leaves it in place.
                        if (deleteAfterExport)
                            logFile.delete();

                        StashLog.info(screenTag, "Upload complete: \nName: %s", file.getName());
                        // Refreshes the cached listing of the target folder so that the uploaded
                        // file shows up.
                        FileDataManager.INSTANCE.updateFolder(folderId, false, false);
                    }, (reason) -> {
                        // A failure lowers the expected total instead of counting as done. The
                        // remaining successes can then still bring `uploadedCount` up to
                        // `totalUploads`.
                        totalUploads -= 1;

                        ViewUtils.runSafely(getActivity(), () -> {
                            updateProgress();
                            final Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.upload_fail), logFile.getName()), Toast.LENGTH_SHORT).show();
                            } else StashLog.warn(screenTag, "activity was null");
                        });

                        ComponentUtils.handleApiError(reason);
                    }, null, false);
                });
            }

            if (plfup != null) {
                ViewUtils.runSafely(getActivity(), () -> {
                    apiClient.getFileApi().uploadFile(plfup, (file) -> {
                        uploadedCount += 1;

                        ViewUtils.runSafely(getActivity(), () -> {
                            updateProgress();
                            final Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.upload_success), file.getName()), Toast.LENGTH_SHORT).show();
                            } else StashLog.warn(screenTag, "activity was null");
                        });

                        if (deleteAfterExport)
                            PushLogExporter.deleteLog(pushLogFile);

                        StashLog.info(screenTag, "Upload complete: \nName: %s", file.getName());
                        FileDataManager.INSTANCE.updateFolder(folderId, false, false);
                    }, (reason) -> {
                        totalUploads -= 1;

                        ViewUtils.runSafely(getActivity(), () -> {
                            updateProgress();
                            final Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.upload_fail), pushLogFile.getName()), Toast.LENGTH_SHORT).show();
                            } else StashLog.warn(screenTag, "activity was null");
                        });

                        // As with the other sources, a log whose upload failed is kept.
                        ComponentUtils.handleApiError(reason);
                    }, null, false);
                });
            }

            // Each error file gets its own stream and upload. Every callback captures its own
            // `exportfile`, so the deletion and the failure toast refer to the right file.
            if (exportfiles != null) {
                ViewUtils.runSafely(getActivity(), () -> {
                    for (final File exportfile : exportfiles) {
                        FileUploadParams fup = new FileUploadParams(ContextType.Personal, preferences.getUserId(), FileCacheUtils.openInputStream(exportfile), exportfile.getName(), folderId, exportfile.length());
                        apiClient.getFileApi().uploadFile(fup, (file) -> {
                            final Activity activity = getActivity();

                            // Counts the success before the progress update is posted, so that
                            // update sees the new value.
                            uploadedCount += 1;

                            ViewUtils.runSafely(activity, () -> updateProgress());
                            if (activity != null)
                                ViewUtils.runSafely(activity, () -> Toast.makeText(activity, String.format(activity.getString(R.string.upload_success), file.getName()), Toast.LENGTH_SHORT).show());
                            //Logdatei löschen
                            if (deleteAfterExport)
                                exportfile.delete();

                            StashLog.info(screenTag, "Upload complete: \nName: %s", file.getName());
                            FileDataManager.INSTANCE.updateFolder(folderId, false, false);
                        }, (reason) -> {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                totalUploads -= 1;
                                ViewUtils.runSafely(activity, () -> {
                                    updateProgress();
                                    Toast.makeText(activity, String.format(activity.getString(R.string.upload_fail), exportfile.getName()), Toast.LENGTH_SHORT).show();
                                });
                            }
                            ComponentUtils.handleApiError(reason);
                        }, null, false);
                    }
                });
            }
        }
    }

    /*******************************************************
     * Lifecycle and Roots
     *******************************************************/

    @Override
    public boolean isNavigationRoot() {
        // Marks the about screen as a navigation root.
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // Lets the options menu be used, so the home button reaches `onOptionsItemSelected` in the
        // base class, which calls `navigateBack`.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission result with request code 496 runs the local export again. Every other code
        // only reaches the superclass.
        if (requestCode == 496) {
            saveLogsToDownloads();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to `TopBarActivity`. A null activity leaves the action bar unchanged.
        TopBarActivity activity = (TopBarActivity) getActivity();
        ActionBar actionBar = null;
        if (activity != null)
            actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title string is a format that receives the app name.
            actionBar.setTitle(String.format(getString(R.string.nav_item_about), getString(R.string.app_name)));
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // The bar has to be bound here, before any export can call `showUploadStarted`, because
        // that method dereferences it.
        progressBar3 = view.findViewById(R.id.progress_bar);
        showAppVersion();
        setupClickListeners();
    }

    /*******************************************************
     * Methods
     *******************************************************/

    private void showAppVersion() {
        // The version name comes from `ReportUtils` and is appended after the app name with a
        // single space.
        String appText = getString(R.string.app_name) + " " + ReportUtils.getAppVersionName();

        TextView titleView = findView(R.id.titleView);

        titleView.setText(appText);
    }

    /***
     * Initialisiere EventHandler
     */
    private void setupClickListeners() {
        // `findView` reads from the fragment's view, which exists by the time `onViewCreated`
        // calls this method.
        LinearLayout phone = findView(R.id.ll_phone);
        phone.setOnClickListener(v -> copyPhoneToClipboard());

        LinearLayout mail = findView(R.id.ll_mail);
        mail.setOnClickListener(v -> sendMail());

        LinearLayout website = findView(R.id.ll_web);
        website.setOnClickListener(v -> openWebsite());

        LinearLayout privacy = findView(R.id.ll_privacy);
        privacy.setOnClickListener(v -> openPrivacy());

        LinearLayout policy = findView(R.id.ll_policy);
        policy.setOnClickListener(v -> openUserGuidelines());

        LinearLayout licenses = findView(R.id.ll_licenses);
        licenses.setOnClickListener(v -> openLicenses());

        LinearLayout export = findView(R.id.ll_log_export);
        export.setOnClickListener(v -> exportLogs());

        LinearLayout config = findView(R.id.ll_config);
        config.setOnClickListener(v -> openSettings());
        // The settings row is given a listener but hidden, so the user cannot reach `openSettings`
        // through it.
        config.setVisibility(View.GONE);
    }

    private void copyPhoneToClipboard() {
        Activity activity = getActivity();

        if (activity != null) {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // "Tel" is only the clip's label. The copied text is the phone string resource.
            ClipData ccd = ClipData.newPlainText("Tel", getString(R.string.phone));
            if (cm != null) {
                cm.setPrimaryClip(ccd);
                Toast.makeText(activity, getText(R.string.tel_to_clipbard), Toast.LENGTH_SHORT).show();
            } else StashLog.warn(screenTag, "clipboard was null");
        } else StashLog.warn(screenTag, "activity was null");
    }

    /***
     * Öffnet {R.string.web}
     */
    private void openWebsite() {

        // Opens the website string resource with whatever app handles `ACTION_VIEW` for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.web)));

        Activity activity = getActivity();

        if (activity != null)
            activity.startActivity(intent);
        else StashLog.warn(screenTag, "activity was null");
    }

    /***
     *  Öffnet {R.string.mail}
     */
    private void sendMail() {
        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        // Prefills only the recipient from the mail resource and leaves subject and body empty. A
        // chooser lets the user pick the mail app.
        sendEmailIntent.setType("plain/text");
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.mail)});
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, "");

        Activity activity = getActivity();
        if (activity != null)
            activity.startActivity(Intent.createChooser(sendEmailIntent, "Send request"));
        else StashLog.warn(screenTag, "activity was null");
    }

    /***
     * Öffnet die Datenschutzbestimmungen
     */
    private void openPrivacy() {
        // Shows a bundled asset page in a `WebViewFragment` and pushes it onto the back stack, so
        // Back returns here.
        replaceFragment(WebViewFragment.newInstance(getString(R.string.privacy), "file:///android_asset/about/privacy.html"), true, R.id.container);
    }

    /***
     *  Öffnet die Nutzungsbedinungen
     */
    private void openUserGuidelines() {
        replaceFragment(WebViewFragment.newInstance(getString(R.string.user_guidelines), "file:///android_asset/about/user_guidelines.html"), true, R.id.container);
    }

    /***
     *  Öffnet die Lizenzvereinbarung
     */
    private void openLicenses() {
        // Builds the library list with auto-detection and with licenses and versions shown. The
        // fields of `R.string` are passed so the library can read its metadata from string
        // resources. The UI listener adjusts the toolbar after the list view is created, and the
        // result is pushed with a fade, using the localized title as both back stack name and tag.
        String title = getContext().getResources().getString(R.string.licences);
        LibsSupportFragment fragment = new LibsBuilder()
                .withAutoDetect(true)
                .withLicenseShown(true)
                .withVersionShown(true)
                .withFields(R.string.class.getFields())
                .withUiListener(new LibsConfiguration.LibsUIListener() {

                    @Override
                    public View preOnCreateView(View view) {
                        return view;
                    }

                    @Override
                    public View postOnCreateView(View view) {
                        TopBarActivity topBarActivity = (TopBarActivity) getActivity();
                        ActionBar supportActionBar = null;
                        if (topBarActivity != null) {
                            // Toolbar navigation is pointed at `onBackPressed`, so tapping it pops
                            // the licenses screen.
                            topBarActivity.getToolbar().setNavigationOnClickListener(v -> getActivity().onBackPressed());
                            supportActionBar = topBarActivity.getSupportActionBar();
                        } else StashLog.warn(screenTag, "topBarActivity was null");

                        if (supportActionBar != null) {
                            supportActionBar.setTitle(title);
                            // Setting a null indicator drops the close icon that this screen set,
                            // which brings back the default up arrow.
                            supportActionBar.setHomeAsUpIndicator((Drawable) null);
                            supportActionBar.setDisplayShowCustomEnabled(false);
                        }
                        return view;
                    }
                })
                .supportFragment();

        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.addToBackStack(title);
            ft.replace(R.id.container, fragment, title);
            ft.commit();
        } else StashLog.warn(screenTag, "FragmentManager was null");

    }

    private void exportLogs() {
        // Each export writes a new file in the app's private files directory. Its name embeds
        // `Date.toString()`, e.g. "log-" followed by the date text and ".txt".
        logFile = new File(App.getAppContext().getFilesDir(), "log-" + (new Date()).toString() + ".txt");
        ReportUtils.writeLogFile(logFile);

        // A logged-in user picks in a dialog between a local copy and the cloud. Without a login,
        // the export always goes local and the sources are deleted afterwards.
        if (App.getFileCache().isLoggedIn()) {
            View contentView = View.inflate(getContext(), R.layout.dialog_export, null);
            final CheckBox checkBox = contentView.findViewById(R.id.cb_delete);

            Activity activity = getActivity();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setView(contentView)
                        .setTitle("Log Export")
                        .setPositiveButton("Lokal", (dialog, which) -> {
                            // The checkbox is read when a button is clicked, not when the dialog
                            // is built.
                            deleteAfterExport = checkBox.isChecked();
                            saveLogsToDownloads();
                        })
                        .setNeutralButton("Dateiablage", (dialog, which) -> {
                            deleteAfterExport = checkBox.isChecked();
                            exportToFolder();
                        })
                        .create()
                        .show();
            } else StashLog.warn(screenTag, "activity was null");
        } else {
            deleteAfterExport = true;
            saveLogsToDownloads();
        }
    }


    /***
     * Export der Errorlogs in die Cloud
     */
    private void exportToFolder() {
        // Looks up the export folder by its fixed name under root id 0. If it is missing, the
        // folder is created, the root listing refreshed, and the upload started with the new
        // folder's id. No error callback is given for the creation.
        SettingsManager preferences = App.getFileCache();

        de.weldetia.stashcat_api.model.cloud.File export_folder = FileDataManager.INSTANCE.getFileByName(0, "stashcat_exports", true);

        if (export_folder == null) {
            final FolderCreateParams fcp = new FolderCreateParams(0,
                    "stashcat_exports",
                    ContextType.Personal,
                    preferences.getUserId()
            );

            apiClient.getFileApi().createFolder(fcp, folder -> {
                FileDataManager.INSTANCE.updateFolder(0, false, false);
                uploadLogs(folder.getId());
            }, null);

        } else
            uploadLogs(export_folder.getId());
    }

    /**
     * Updates the bar's max and progress from the shared counters. Once every expected upload has
     * resolved, it lifts the touch block and hides the bar.
     */
    private void updateProgress() {
        if (progressBar3 != null) {
            progressBar3.setMax(totalUploads);
            progressBar3.setProgress(uploadedCount);
        }

        if (uploadedCount >= totalUploads) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar3.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the bar to determinate mode and blocks touches on the whole window until
     * `updateProgress` clears the flag.
     */
    private void showUploadStarted() {
        Activity activity = getActivity();

        progressBar3.setIndeterminate(false);
        progressBar3.setVisibility(View.VISIBLE);
        progressBar3.setMax(totalUploads);

        if (activity != null)
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else StashLog.warn(screenTag, "activity was null");
    }

    /***
     *  Exportiere Logfiles lokal in bestimmten Ordner
     */
    private void saveLogsToDownloads() {
        // Asks for storage permission if it is missing but does not wait for the answer. The
        // copies below still run in this call, and the permission result reruns the method.
        if (!PermissionUtils.hasStoragePermissions(getActivity()))
            PermissionUtils.requestStoragePermissions(getActivity());

        if (logFile != null && logFile.exists()) {

            // Makes sure `exportsDir` is a directory, either by creating it or by replacing a
            // plain file of the same name with a new directory.
            if (!StashPaths.exportsDir.exists()) {
                StashPaths.exportsDir.mkdir();
            } else if (!StashPaths.exportsDir.isDirectory()) {
                StashPaths.exportsDir.delete();
                StashPaths.exportsDir.mkdir();
            }

            // The copy keeps the original file name.
            File dest = new File(StashPaths.exportsDir.getAbsolutePath() + "/" + logFile.getName());
            try {
                // The source is deleted only after the copy succeeds. Any exception is logged and
                // the source is kept.
                FileUtils.copyFile(logFile, dest);
                if (deleteAfterExport)
                    logFile.delete();
                Toast.makeText(getActivity(), "Export des Logs in den Downloads Ordner wurde ausgeführt.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                StashLog.error(screenTag, Log.getStackTraceString(e));
            }
        }

        // Error log files go directly into exportsDir. With deleteAfterExport the originals are
        // removed after copying, as for the other copies.
        if (StashPaths.errorDir != null && StashPaths.errorDir.exists()) {
            try {
                FileUtils.copyDirectory(StashPaths.errorDir, StashPaths.exportsDir);
                if (deleteAfterExport)
                    FileUtils.cleanDirectory(StashPaths.errorDir);
                ViewUtils.runSafely(getActivity(), () -> Toast.makeText(getActivity(), "Export der Error Logs in den Downloads Ordner wurde ausgeführt.", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                StashLog.error(screenTag, Log.getStackTraceString(e));
            }
        }

        File pushLogFile = PushLogExporter.getLogFile(getContext());
        // The push log is copied with its own name. Its deletion goes through `PushLogExporter`
        // rather than `File.delete`.
        if (pushLogFile != null && pushLogFile.exists()) {
            try {
                FileUtils.copyFileToDirectory(pushLogFile, StashPaths.exportsDir);
                if (deleteAfterExport)
                    PushLogExporter.deleteLog(pushLogFile);
                ViewUtils.runSafely(getActivity(), () -> Toast.makeText(getActivity(), "Export der Push Logs in den Downloads Ordner wurde ausgeführt.", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                StashLog.error(screenTag, Log.getStackTraceString(e));
            }
        }
    }

    /***
     * Settings Menu
     */
    private void openSettings() {
        // Replaces this screen with `ServerUrlFragment` and pushes it onto the back stack.
        replaceFragment(new ServerUrlFragment(), true, R.id.container);
    }
}
