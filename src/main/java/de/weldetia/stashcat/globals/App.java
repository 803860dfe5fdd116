/*
 * Application subclass that holds the app-wide static state: the context, the current activity,
 * the set of open activity classes, lifecycle and lock flags, and the shared managers. onCreate
 * stores the context first. It then builds the primary and secondary HTTP clients through the
 * overridable config hooks and hands them to ApiSettings, and routes upload chunks and tagged
 * responses into TransferNotifier. It also installs a crash handler that writes a stack trace and
 * restarts through triggerRebirth, and creates the managers. The settings manager and main
 * DownloadManager exist once onCreate returns; the preview and decryption managers are set later
 * on a background thread, so their getters can return null until then.
 */
package de.weldetia.stashcat.globals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.support.v4.provider.FontRequest;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import com.github.ajalt.reprint.core.Reprint;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.controller.AuthNotOkHandler;
import de.weldetia.stashcat.flavor_classes.FlavorApp;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.TlsSocketFactory;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.network.FileChunkUploadTask;
import de.weldetia.stashcat_api.progress.ProgressRequestBody;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class App extends FlavorApp {
    private static final String logTag = App.class.getSimpleName();
    /**
     * Set at the start of onCreate; StashPaths and TransferNotifier read it during their static
     * initialisation, so neither class may be loaded before then.
     */
    private static           Context  appContext     = null;
    /**
     * Last activity registered or set; clearCurrentActivity only clears it when called by the
     * activity that holds it.
     */
    @Nullable
    private static           Activity currentActivity;

    public static int requestCode = 1323;

    /* Die Anzahl der Threads richtet sich nach der Anzahl der Threads, die gleichzeitig auf dem Hardware-Chip
     * ausgeführt werden können. Dabei beziehen wir uns auf Hardware-Threads, nicht Kerne. Einige Chips können z.B
     * zwei Threads pro Core verwalten.
     */
    public static final int   threadCount  = Runtime.getRuntime().availableProcessors() + 1;

    public static boolean debugFlagC = false, debugFlagD = false, debugFlagE = false, debugFlagF = false;

    private static boolean inBackground = false;
    private static boolean foreground   = true;
    private static boolean paused       = false;
    private static boolean locked = false;
    private static boolean wasInForeground = true;
    public static boolean loginPerformed = false, handlingActivityResult = false, inOtherActivity = false,
            returningFromActivity = false, skipNewMessageCheck = false;
    /**
     * One SettingsManager instance, returned by both getFileCache and getSettings.
     */
    private static SettingsManager fileCache;
    private static DownloadManager downloadManager;
    private static DownloadManager cacheDownloadManager;
    private static PreviewManager previewManager;
    private static DecryptionManager decryptionManager;
    private static DataHolder appSingleton;

    static {
        // Runs when the App class is loaded, before any activity inflates layouts, so AppCompat
        // can load vector drawables from resources on platforms without native support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void setCurrentActivity(@NonNull Activity currentActivity) {
        App.currentActivity = currentActivity;
    }

    /**
     * Holds activity classes, not instances, with at most one entry per class; two live instances
     * of one class share an entry, and unregistering either of them removes it.
     */
    private static ArrayList<Class> openActivities = new ArrayList<>();

    /**
     * Called as an activity opens: records its class once and makes it the current activity.
     */
    public static void registerActivity(Activity activity, Class<? extends Activity> cls){
        if(!openActivities.contains(cls)){
            openActivities.add(cls);
        }
        currentActivity = activity;
    }

    /**
     * Reached from the default uncaught exception handler: writes the stack trace to a new file in
     * the error directory, then restarts through triggerRebirth, which ends the process.
     */
    private void handleCrash(Throwable e){
        ReportUtils.writeStackTraceFile(StashPaths.createErrorLogFile(), e);
        triggerRebirth();
    }

    public static void setInBackground(boolean inBackground) {
        App.inBackground = inBackground;
    }

    public static boolean isActivityOpen(Class cls){
        return openActivities.contains(cls);
    }

    public static void clearCurrentActivity(@NonNull Activity act) {
        // Comparing with the caller keeps a newer current activity in place when an older one is
        // torn down after it.
        if (act.equals(currentActivity)) {
            currentActivity = null;
        }
    }

    public static void unregisterActivity(Activity activity, Class<? extends Activity> cls){
        if(openActivities.contains(cls)){
            openActivities.remove(cls);
        }
        clearCurrentActivity(activity);
    }

    public static void setForeground(boolean foreground) {
        App.foreground = foreground;
    }

    public static void setPaused(boolean paused) {
        App.paused = paused;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setLocked(boolean locked) {
        App.locked = locked;
    }

    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isInBackground() {
        return inBackground;
    }
    
    public static boolean isForeground() {
        return foreground;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static PreviewManager getPreviewManager() {
        return previewManager;
    }

    public static DecryptionManager getDecryptionManager() {
        return decryptionManager;
    }

    public static SettingsManager getFileCache() {
        return fileCache;
    }

    public static boolean isLocked() {
        return locked;
    }

    /**
     * Returns the same object as getFileCache.
     */
    public static SettingsManager getSettings() {
        return fileCache;
    }

    /**
     * True once the app came to the foreground (AppLockWatcher sets it), until StartActivity has
     * used it for its routing.
     */
    public static boolean wasInForeground() {
        return wasInForeground;
    }

    public static void setWasInForeground(boolean wasInForeground) {
        App.wasInForeground = wasInForeground;
    }

    public static boolean isAppLockEnabled() {
        return AppLockWatcher.isLockEnabled();
    }

    public static boolean isLockRequired() {
        return AppLockWatcher.needsUnlock();
    }

    @Override
    protected OkHttpClient.Builder createFlavorConfig() {
        // Each verification fetches the platform default hostname verifier at call time and defers
        // to it.
        return new OkHttpClient.Builder()
                .hostnameVerifier((hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
    }

    @Override
    protected void applyConfigs(OkHttpClient primary, OkHttpClient secondary) {
        // The primary client becomes the API client and the secondary one the push client; the
        // secondary carries the transfer progress interceptor from getSecondaryConfig.
        super.applyConfigs(primary, secondary);
        ApiSettings.setPrimaryClient(primary);
        ApiSettings.setPushClient(secondary);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex has to be installed here, before onCreate, so that classes outside the main dex
        // file can be loaded.
        MultiDex.install(this);
    }

    @Override
    protected OkHttpClient.Builder getPrimaryConfig() {
        // The added network interceptor forwards each request unchanged.
        return super.getPrimaryConfig()
                .addNetworkInterceptor((chain) -> chain.proceed(chain.request()));
    }

    @Override
    protected OkHttpClient.Builder getSecondaryConfig() {
        return super.getSecondaryConfig()
                .addNetworkInterceptor((chain) -> {
                    // The request has already run at this point; its tag decides whether the
                    // response is tracked as a transfer.
                    Response req = chain.proceed(chain.request());
                    Object tag = req.request().tag();
                    String name = null;
                    if (tag instanceof String) {
                        name = (String) tag;
                    } else if (tag instanceof File) {
                        name = ((File) tag).getName();
                    }
                    // Only requests tagged with a String or a cloud File are tracked; others pass
                    // through unchanged. The tag itself, not the derived name, is the
                    // TransferNotifier key.
                    if (name != null) {
                        TransferNotifier.getInstance().startDownload(tag);
                        // Rebuilding the response with its body wrapped in ProgressRequestBody
                        // makes each read report progress under the same tag.
                        req = req.newBuilder()
                                .body(new ProgressRequestBody(req.body(), (total, transfered, done) -> {
                                    TransferNotifier.getInstance().updateProgress(tag, total, transfered, done);
                                }))
                                .build();
                    }

                    return req;
                });
    }

    /**
     * Restarts the app: opens StartActivity in a fresh task when AppLockWatcher reports a resumed
     * activity, finishes the current activity, then exits the process with status 1. Because of
     * System.exit, nothing after a call to this runs.
     */
    public void triggerRebirth() {
        StashLog.log(logTag, "triggering rebirth");

        Activity activity = getCurrentActivity();

        // Start home activity
        if (AppLockWatcher.isResumed()) {
            Intent intent = new Intent(getAppContext(), StartActivity.class);
            // add this; all of the other activities on the stack will be destroyed
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // be sure to add this line starting a fresh task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        // Ensure current Activity is finished
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }

        // Kill process
        System.exit(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else reads getAppContext, including the crash handler's use of
        // StashPaths.
        appContext = getApplicationContext();

        StashLog.setLevel(1);

        // Builds both clients from the hook builders; their interceptors only run later, when
        // requests are made.
        applyConfigs(getPrimaryConfig().build(), getSecondaryConfig().build());
        // Upload progress comes from the chunk task: each ChunkKey first starts an upload entry,
        // then feeds its progress into TransferNotifier.
        FileChunkUploadTask.setChunkListener(new FileChunkUploadTask.ChunkProgressListener() {
            @Override
            public void onChunkStarted(FileChunkUploadTask.ChunkKey tag) {
                TransferNotifier.getInstance().startUpload(tag);
            }

            @Override
            public void onChunkUploaded(FileChunkUploadTask.ChunkKey tag, long totalUploaded, long total, boolean done) {
                TransferNotifier.getInstance().updateProgress(tag, totalUploaded, total, done);
            }
        });

        try {
            // Replaces the default handler for all threads, so a crash on any thread leads to
            // handleCrash and a process restart.
            Thread.setDefaultUncaughtExceptionHandler(
                (thread, ex) -> handleCrash(ex)
            );
        } catch (Exception e) {
            StashLog.log(logTag, "onCreate - Thread exception");
            StashLog.log(logTag, Log.getStackTraceString(e));
        }

        try {
            // On failure the default socket factory stays as it was and only a log line is
            // written.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            StashLog.log(logTag, "failed to initialise the SSL context", e);
        }

        // Created on the main thread, so getSettings is usable as soon as onCreate returns.
        fileCache = new SettingsManager(getApplicationContext());
        Reprint.initialize(this);

        // From here on AppLockWatcher receives every activity lifecycle callback.
        registerActivityLifecycleCallbacks(new AppLockWatcher());
        ApiClient.setConnectionListener(new AuthNotOkHandler());

        downloadManager = new DownloadManager(appContext);
        // The rest runs on AsyncTask's shared pool, off the main thread; previewManager,
        // decryptionManager and cacheDownloadManager stay null until this task reaches them.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Reading DataHolder.INSTANCE forces its initialisation here, on the background
            // thread.
            appSingleton = DataHolder.INSTANCE; // Initialize appSingleton
            previewManager = new PreviewManager();
            decryptionManager = new DecryptionManager();
            cacheDownloadManager = new DownloadManager(appContext);

            //log providers and algorithms
            StringBuilder sb = new StringBuilder();
            // Builds one line per security provider and one indented line per algorithm it offers,
            // logged once under the CRYPTO tag.
            for (Provider provider : Security.getProviders()) {
                sb.append("\n")
                        .append("provider: ").append(provider.getName())
                        .append("\n");
                for (Provider.Service service : provider.getServices()) {
                    sb.append("\t\t")
                            .append("algorithm: ").append(service.getAlgorithm())
                            .append("\n");
                }
            }
            StashLog.info("CRYPTO", sb.toString());

            // The emoji font is fetched through a downloadable font provider; the certificate
            // array lets the platform check the provider's signature.
            FontRequest fontRequest = new FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    "Noto Color Emoji Compat",
                    R.array.com_google_android_gms_fonts_certs);
            // setReplaceAll(true) makes EmojiCompat draw every emoji it knows with its own font,
            // not only those the system font lacks.
            EmojiCompat.Config emojiCompatConfig = new FontRequestEmojiCompatConfig(
                    getApplicationContext(), fontRequest
            ).setReplaceAll(true);
            // Both callbacks only log.
            EmojiCompat.Config config = emojiCompatConfig.registerInitCallback(new EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    StashLog.info(logTag, "EmojiCompat initialized");
                }

                @Override
                public void onFailed(@Nullable Throwable throwable) {
                    StashLog.log(logTag, "EmojiCompat initialization failed", throwable);
                }
            });
            // init returns at once; the font loads asynchronously and reports through the callback
            // above.
            EmojiCompat.init(config);
        });
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this log line is rarely seen.
        super.onTerminate();
        StashLog.info(logTag, ">>>>>>> onTerminate");
    }
}
