/*
 * Tracks activity lifecycle callbacks to tell when the app as a whole moves between foreground and
 * background, and drives a PIN lock screen from that. Started and stopped counts are compared to
 * detect the first start after every activity stopped, and the last stop. On entering the
 * foreground, onActivityStarted either honours skipNextStart or lockSuspended or shows
 * UnLockActivity, then refreshes data, posts a ForegroundEvent and reconnects the socket. On
 * leaving, onActivityStopped cancels the lock timer, posts a BackgroundEvent, clears downloads and
 * may disconnect. All lock state is static and shared by every instance, while each instance owns
 * its own event bus.
 */
package de.weldetia.stashcat.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.controller.UploadActivityKiller;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.util.concurrent.Executors;

public class AppLockWatcher implements Application.ActivityLifecycleCallbacks {

    // CORE
    private static final String tag = AppLockWatcher.class.getSimpleName();

    /**
     * These counters are only ever incremented; state comes from comparing pairs, e.g. started 3
     * and stopped 2 means one activity is still started, so the app counts as foreground.
     */
    private static int createdCount = 0;
    private static int resumedCount = 0;
    private static int pausedCount = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;
    private static int destroyedCount = 0;

    //Lock Screen Logic
    public static boolean skipNextStart = false;
    /**
     * While true, foreground and background transitions skip both the lock screen and the
     * background cleanup in onActivityStopped.
     */
    public static boolean lockSuspended = false;
    public static int LOCK_REQUEST_CODE = 789;
    public static int unlockRequestCode = 1789;
    @NonNull
    private static Handler handler = new Handler();
    /**
     * Run by the handler once the PIN delay elapses; it locks over whatever activity App reports
     * as current, and does nothing if there is none.
     */
    private static Runnable lockRunnable = () -> {
        Activity currentActivity = App.getCurrentActivity();
        if (currentActivity != null) {
            showUnlockScreen(currentActivity);
        }
    };
    /**
     * Set by showUnlockScreen and cleared only through clearUnlockPending; while set, needsUnlock
     * returns true whatever the foreground state.
     */
    private static boolean unlockPending = false;

    // EVENT LOGIC
    public class ForegroundEvent {
    }

    public class BackgroundEvent {
    }

    /**
     * Events are delivered on a cached thread pool, so subscribers run off the lifecycle thread on
     * threads named lifecycle-event-thread-0, -1 and so on.
     */
    public com.google.common.eventbus.AsyncEventBus eventBus = new com.google.common.eventbus.AsyncEventBus(Executors.newCachedThreadPool(new
            ThreadFactoryBuilder().setNameFormat("lifecycle-event-thread-%d").build()));

    public static void showUnlockScreen(Activity currentActivity) {
        // Returning when the current activity is already an UnLockActivity (or a subclass) keeps
        // the lock screen from being stacked on itself.
        if (UnLockActivity.class.isAssignableFrom(currentActivity.getClass()) || !isLockEnabled()) {
            return;
        }

        unlockPending = true;

        Intent unlockIntent = new Intent(App.getAppContext(), UnLockActivity.class);
        unlockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        unlockIntent.putExtra("EXIT", true);

        // The result arrives in currentActivity's onActivityResult under unlockRequestCode, not
        // LOCK_REQUEST_CODE.
        currentActivity.startActivityForResult(unlockIntent, AppLockWatcher.unlockRequestCode);
    }

    public static boolean isForeground() {
        return startedCount > stoppedCount;
    }

    public static boolean isResumed() {
        return resumedCount > pausedCount;
    }

    public static boolean needsUnlock() {
        // Example: app in background, skipNextStart and lockSuspended false, lock enabled gives
        // true; a pending unlock alone also gives true.
        return (!isForeground() && !skipNextStart && !lockSuspended && isLockEnabled()) || unlockPending;
    }

    public static boolean isLockEnabled() {//  should show Unlock Screen?
        SettingsManager fileCache = App.getFileCache();
        // App.isForeground is a separate check from this class's isForeground; a lock also needs
        // the lock setting on and a non-empty PIN.
        return !App.isForeground() && fileCache.isLocked() && fileCache.getPinCode().length() > 0;
    }

    public static void cancelLockTimer() {
        // A null token removes every pending callback and message on this handler, which in the
        // shown code is only lockRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    public static void scheduleLock() {
        // The delay is in seconds, e.g. 30 becomes 30000 ms; zero or less schedules nothing and
        // leaves any earlier timer running.
        int delay = App.getFileCache().getEffectivePinDelay();
        if (delay > 0) {
            // delete old pin delay timer
            cancelLockTimer();

            // start pin delay timer
            handler.postDelayed(lockRunnable, delay * 1000);
        }
    }

    public static void clearUnlockPending() {
        unlockPending = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        createdCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before startedCount is incremented, so this is true only for the first start
        // after all started activities have stopped.
        if (!isForeground()) {
            App.setWasInForeground(true);
            // Both early-return branches still count the start but skip the refresh, the event and
            // the socket connect.
            if (skipNextStart) {
                skipNextStart = false;
                startedCount++;
                return;
            } else if (lockSuspended) {
                startedCount++;
                return;
            } else {
                AppLockWatcher.showUnlockScreen(activity);
            }

            SettingsManager fileCache = App.getFileCache();

            // The data refresh needs a stored user id other than -1 and App reporting a paused
            // state.
            if (fileCache != null && fileCache.getUserId() != -1L && App.isPaused()) {
                DataHolder.INSTANCE.updateAll();
            }

            eventBus.post(new ForegroundEvent());

            StashLog.info(tag, "App went in the foreground");

            if (fileCache != null && !SocketManager.isConnected()) {
                SocketManager.connect();
            }
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Incrementing first lets isForeground see this stop, so the block runs only when the last
        // started activity stops.
        stoppedCount++;
        if (!isForeground() && !skipNextStart && !lockSuspended) {
            cancelLockTimer();

            eventBus.post(new BackgroundEvent());

            // delete downloaded files unless the flag is set
            if (!App.debugFlagC) {
                FileCacheUtils.deleteRecursively(new File(App.getAppContext().getFilesDir(), "downloads"), false);
            }

            SettingsManager fileCache = App.getFileCache();
            // The socket is dropped only when push registration is in place.
            if (fileCache.isPushRegistered() && SocketManager.isConnected()) {
                SocketManager.disconnect();
            }

            new UploadActivityKiller(activity);
            StashLog.info(tag, "App went in the background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyedCount++;
    }
}
