package de.weldetia.stashcat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.database.DatabaseManager;
import de.weldetia.stashcat.permissiondialogs.EncryptionKeyDialog;
import de.weldetia.stashcat.permissiondialogs.LocationDialog;
import de.weldetia.stashcat.permissiondialogs.PermissionChecker;
import de.weldetia.stashcat.permissiondialogs.PinDialog;
import de.weldetia.stashcat.fragments.CompaniesFragment;
import de.weldetia.stashcat.fragments.LoginFragment;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.fragments2.MainPagerFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.settings2.LoginSettings;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.StandInServer;

/**
 * Base of the app's tests: one stand-in server per test class, the
 * app pointed at it through its own settings, the program started as Android starts it (App, then
 * StartActivity) and logged in through its own screens, and waits that run the main looper while
 * background work (AsyncTask, OkHttp, event buses) goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDebugNoTrace.class)
public abstract class AppHarness {

    public static final String ANNA_KEY = "LOGIN-ANNA-7f3a9c";
    protected static final long TIMEOUT_MS = 30000;
    protected static StandInServer server;

    /** Activities the harness built, oldest first; the last one is in front. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Intent> launchedBy = new java.util.HashMap<>();
    /** Services the harness runs, by class (one instance each, as Android keeps them). */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private volatile Throwable crash;
    /** The crash handler App.onCreate installed (replaced in @Before; a test may hand it an exception). */
    protected Thread.UncaughtExceptionHandler appCrashHandler;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Robolectric has made a new App (onCreate ran); point it at the stand-in as a user would. */
    @Before
    public void pointAppAtServer() throws Throwable {
        freshProcessFlags();
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // App.onCreate installs a handler that ends the process (System.exit) on any uncaught
        // exception; under test that would kill the whole JVM, so record it and fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
        // App.onCreate's start on the pool (DataHolder, its managers reading the database) is done
        waitUntil("App started", () -> App.getDecryptionManager() != null);
        waitForBackgroundWork(true);
        resetDatabase();
        ApiSettings.setServerKey(server.serverKeyPem());
        ApiSettings.setTrustedDomainsHost(server.apiHost());
        LoginSettings login = App.getSettings().getLoginSettings();
        login.setAdvancedUrlSettings(true);
        login.setAdvancedApiUrl(server.apiHost());
        login.setAdvancedPushUrl(server.pushHost());
        ApiProvider.getApiClient(); // the client for these hosts, as StartActivity's first request builds it
        freshSingleton(de.weldetia.stashcat.chat.SearchManager.INSTANCE);
    }

    @After
    public void leaveCleanState() throws Exception {
        waitForBackgroundWork(true); // the test's work ends while its screens are still there to take the answers
        for (int i = stack.size() - 1; i >= 0; i--) {
            close(stack.get(i));
        }
        stack.clear();
        launchedBy.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        Peer.closeSockets();
        SocketManager.disconnect();
        // the test's pending work ends with it: DataHolder's queued permission and key check, the open requests
        Field handler = DataHolder.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(DataHolder.INSTANCE)).removeCallbacksAndMessages(null);
        ApiProvider.getApiClient().cancelAll();
        DataHolder.INSTANCE.clearAll();
        waitForBackgroundWork(false); // closing saves too; the reset database would meet them
        Throwable thrown = crash;
        resetDatabase();
        if (thrown != null) {
            throw new AssertionError("uncaught exception on a background thread", thrown);
        }
    }

    /**
     * Robolectric runs many tests in one JVM: the app's statics keep the values of the test before.
     * A new process starts with these lifecycle flags at their initial values.
     */
    private static void freshProcessFlags() throws Exception {
        for (String name : new String[]{"createdCount", "resumedCount", "pausedCount", "startedCount",
                "stoppedCount", "destroyedCount"}) {
            setStatic(AppLockWatcher.class, name, 0);
        }
        setStatic(AppLockWatcher.class, "unlockPending", false);
        AppLockWatcher.skipNextStart = false;
        AppLockWatcher.lockSuspended = false;
        setStatic(App.class, "wasInForeground", true);
        setStatic(App.class, "foreground", true);
        setStatic(App.class, "paused", false);
        setStatic(App.class, "inBackground", false);
        setStatic(App.class, "locked", false);
        setStatic(App.class, "currentActivity", null);
        ((List<?>) getStatic(App.class, "openActivities")).clear();
        App.loginPerformed = false;
        LocationDialog.setShowing(false);
        PinDialog.setShowing(false);
        PermissionChecker.setShowing(false);
        setStatic(EncryptionKeyDialog.class, "showing", false);
        // DataHolder read App.getFileCache() once, when the first test created it
        Field settings = DataHolder.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(DataHolder.INSTANCE, App.getFileCache());
    }

    /**
     * A new process opens the database file of its own data dir: DatabaseManager (a process
     * singleton holding the first test's file) is closed and dropped; DatabaseHelper initialises it anew.
     */
    private static void resetDatabase() throws Exception {
        DatabaseManager database = (DatabaseManager) getStatic(DatabaseManager.class, "instance");
        if (database != null) {
            Field open = DatabaseManager.class.getDeclaredField("database");
            open.setAccessible(true);
            SQLiteDatabase db = (SQLiteDatabase) open.get(database);
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(DatabaseManager.class, "helper", null);
    }

    /**
     * A new process builds an enum singleton anew on first use: its fields get the values of a fresh
     * construction (with this test's App settings and time); its old executors are shut down.
     */
    private static void freshSingleton(Enum<?> singleton) throws Throwable {
        Class<?> cls = singleton.getDeclaringClass();
        Object fresh = MethodHandles.privateLookupIn(cls, MethodHandles.lookup()).findConstructor(cls,
                MethodType.methodType(void.class, String.class, int.class)).invoke(singleton.name(), singleton.ordinal());
        for (Field f : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                if (f.get(singleton) instanceof ExecutorService) {
                    ((ExecutorService) f.get(singleton)).shutdown();
                }
                f.set(singleton, f.get(fresh));
            }
        }
    }

    /**
     * Waits (5 s at most) until no pool thread but this one runs a task: the app's saves, loads and event
     * deliveries (AsyncTask, its managers' executors, event buses, HTTP calls) are done. OkHttp's
     * connection pool cleaner, an open socket's reader and the server process's reaper wait in theirs for good. With idleMain, what
     * they post to the main looper runs meanwhile; once the screens are closed it is left to the looper's reset.
     */
    protected static void waitForBackgroundWork(boolean idleMain) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> {
            String stack = Arrays.toString(t.getValue());
            return t.getKey() != Thread.currentThread() && stack.contains("ThreadPoolExecutor.runWorker")
                    && !stack.contains("ThreadPoolExecutor.getTask") && !stack.contains("okhttp3.ConnectionPool")
                    && !stack.contains("RealWebSocket.loopReader")
                    && !stack.contains("ProcessHandleImpl");
        })) {
            if (idleMain) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            sleep(10);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // ---------------------------------------------------------------- waiting

    /** Runs the main looper (its clock following real time) until cond holds; fails after TIMEOUT_MS. */
    protected void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (crash != null) {
                throw new AssertionError("uncaught exception while waiting for " + what, crash);
            }
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawFront();
        }
    }

    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /** Draws the front activity's window as the host draws frames (drawer slides, scrolls advance in draw). */
    private void drawFront() {
        if (!stack.isEmpty()) {
            View decor = front().getWindow().getDecorView();
            if (decor.getWidth() > 0) {
                decor.draw(frame);
            }
        }
    }

    /** Waits until get() gives a non-null value and returns it. */
    protected <T> T waitFor(String what, Supplier<T> get) {
        Object[] box = new Object[1];
        waitUntil(what, () -> (box[0] = get.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** Lets background work and the main looper run for the given time (to see that nothing happens). */
    protected void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- activities

    /** Starts the program as the launcher does: StartActivity with its MAIN intent. */
    protected StartActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        return launch(StartActivity.class, launch);
    }

    /**
     * Builds the activity as Android would bring it to the front: the one in front pauses, the new
     * one is created, started and resumed, the old one stops (or is destroyed if it finished, or if
     * the intent clears the task).
     */
    protected <A extends Activity> A launch(Class<A> cls, Intent intent) {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        launchedBy.put(controller, intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (stack.size() > 1) {
                close(stack.remove(0));
            }
        } else if (previous != null) {
            if (previous.get().isFinishing()) {
                close(previous);
                stack.remove(previous);
            } else {
                previous.stop();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits until the app starts an activity of this class, then brings it up (see launch). */
    protected <A extends Activity> A follow(Class<A> cls) {
        Intent intent = waitFor("start of " + cls.getSimpleName(), () -> nextStarted(cls));
        return launch(cls, intent);
    }

    /** The next intent the app started for cls (intents for other classes are dropped), or null. */
    protected Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The user leaves the app: every activity the harness built is closed (paused, stopped, destroyed). */
    protected void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            close(stack.get(i));
        }
        stack.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity in front (the last one the harness built). */
    protected Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * The user presses back: the activity in front handles it; if it finishes, it pauses, the one
     * below it comes back (restart, resume) and the finished one stops and is destroyed.
     */
    protected void back() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (top.get().isFinishing()) {
            returnBelow(top);
        }
    }

    /**
     * Waits until the activity in front finishes (by itself), then returns to the one below it,
     * which gets the result if it started the finished one for a result; returns that one.
     */
    protected Activity finished() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        waitUntil(top.get().getClass().getSimpleName() + " finishing", () -> top.get().isFinishing());
        return returnBelow(top);
    }

    private Activity returnBelow(ActivityController<? extends Activity> top) {
        top.pause();
        stack.remove(top);
        Activity below = null;
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            below = controller.get();
            controller.restart();
            try {
                shadowOf(below).receiveResult(launchedBy.get(top), shadowOf(top.get()).getResultCode(),
                        shadowOf(top.get()).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result goes back
            }
            controller.resume();
        }
        close(top);
        shadowOf(Looper.getMainLooper()).idle();
        return below;
    }

    /**
     * An outside app (file chooser, camera …) the activity started for a result answers: the next
     * intent the activity started for a result gets resultCode and data.
     */
    protected void answer(Activity activity, int resultCode, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = waitFor("an activity started for a result", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r;
            while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                // plain starts (request code -1) and permission requests are not answered by an app
                if (r.requestCode >= 0 && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) {
                    return r;
                }
            }
            return null;
        });
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Something covers the activity in front for a moment (the notification shade): it pauses and resumes. */
    protected void coverBriefly() {
        stack.get(stack.size() - 1).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user switches to another app: the activity in front pauses and stops. */
    protected void toBackground() {
        stack.get(stack.size() - 1).pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ... and comes back: the activity in front starts and resumes again. */
    protected void toForeground() {
        stack.get(stack.size() - 1).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void close(ActivityController<? extends Activity> controller) {
        try {
            controller.close();
        } catch (RuntimeException | Error ignored) {
            // already destroyed
        }
    }

    // ---------------------------------------------------------------- screens

    /** Waits until a fragment of this class is added to the activity (any container) and resumed. */
    protected <F extends Fragment> F waitForFragment(FragmentActivity activity, Class<F> cls) {
        return waitFor(cls.getSimpleName() + " in " + activity.getClass().getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.isResumed()) {
                    return cls.cast(f);
                }
            }
            return null;
        });
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the item of the activity's options menu (as a tap on it). */
    protected void clickMenu(Activity activity, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null) { // the action bar's real menu: the item's own listener runs, a disabled item doesn't
            assertTrue("no enabled menu item " + activity.getResources().getResourceEntryName(itemId),
                    toolbar.getMenu().performIdentifierAction(itemId, 0));
        } else {
            assertTrue(shadowOf(activity).clickMenuItem(itemId));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this class under root (depth first), or null. */
    protected static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Clicks the view viewId inside row `position` of a RecyclerView. */
    protected void clickInRow(RecyclerView list, int position, int viewId) {
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
        assertNotNull("no view " + list.getResources().getResourceEntryName(viewId) + " in row " + position, view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a shown row of the list shows text; returns its adapter position. */
    protected int rowWith(RecyclerView list, String text) {
        return waitFor("a row with " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (visibleTexts(child).contains(text)) {
                    return list.getChildAdapterPosition(child);
                }
            }
            return null;
        });
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE …) of the dialog shown last (either AlertDialog kind). */
    protected void clickDialogButton(int which) {
        Dialog dialog = waitFor("a dialog", AppHarness::shownDialog);
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertNotNull("no such button", button);
        assertTrue(button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with this title of the popup menu shown last (support PopupMenu, a PopupWindow). */
    protected void choosePopupItem(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        android.view.WindowManager wm = (android.view.WindowManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        android.widget.ListView list = find(views.get(views.size() - 1), android.widget.ListView.class);
        assertNotNull("no popup list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no popup item " + title);
    }

    protected void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        view.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks row `position` of a RecyclerView (as a tap on the row). */
    protected void clickRow(RecyclerView list, int position) {
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the shown TextViews (buttons and edit fields too) under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Texts of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The dialog shown last (AlertDialog of either kind), or null. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    // ---------------------------------------------------------------- services, notifications, other users

    /**
     * Runs the services the app started, as the host does: each intent (shadowOf(app).getNextStartedService())
     * goes to onStartCommand of the service's one instance (created on first use); a service that
     * stopped itself is destroyed. Returns the services that got an intent.
     */
    protected List<Service> runStartedServices() {
        List<Service> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            ran.add(controller.get());
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ran;
    }

    /** The user taps the notification: its content intent is sent (then follow(...) or runStartedServices()). */
    protected void tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another seed user acting on the class's stand-in server (logged in with its login key). */
    protected static Peer peer(String loginKey) throws java.io.IOException {
        return new Peer(server.apiHost(), loginKey);
    }

    // ---------------------------------------------------------------- login

    /** Shows the login screen: StartActivity → WelcomeFragment → its login button → LoginFragment. */
    protected StartActivity openLogin() {
        StartActivity start = startApp();
        waitForFragment(start, WelcomeFragment.class);
        click(start, R.id.bn_welcome_login);
        waitForFragment(start, LoginFragment.class);
        return start;
    }

    /** On the login screen: "enter QR key" → the key field → the login button. */
    protected void enterKey(StartActivity start, String key) {
        click(start, R.id.tv_qr_key_option);
        waitUntil("key field", () -> start.findViewById(R.id.et_login_qr_key).isShown());
        type(start, R.id.et_login_qr_key, key);
        waitUntil("login button enabled", () -> start.findViewById(R.id.bn_login_qr_key).isEnabled());
        click(start, R.id.bn_login_qr_key);
    }

    /**
     * Logs in through the screens (start, welcome, login with key) and lands on the organisation
     * list (TopBarActivity with CompaniesFragment).
     */
    protected TopBarActivity logInToCompanies(String key) {
        enterKey(openLogin(), key);
        TopBarActivity companies = follow(TopBarActivity.class);
        waitForFragment(companies, CompaniesFragment.class);
        return companies;
    }

    /**
     * Logs in with the key and chooses the organisation (the app picks the only one itself),
     * returning MainActivity with its tabs (MainPagerFragment resumed).
     */
    protected MainActivity logIn(String key) {
        logInToCompanies(key);
        MainActivity main = follow(MainActivity.class);
        waitForFragment(main, MainPagerFragment.class);
        // the lists' first loads are done (a pull while one runs is dropped by ChatManager)
        waitUntil("chat lists loaded", () -> !de.weldetia.stashcat.chat.ChatManager.INSTANCE.isUpdatingChannels()
                && !de.weldetia.stashcat.chat.ChatManager.INSTANCE.isUpdatingConversations());
        // the key check after login has fetched the user's key pair and, where the company encrypts, opened the key dialog
        waitUntil("key check", () -> {
            de.weldetia.stashcat.settings2.UserSettings user = App.getSettings().getUserSettings();
            boolean asked = user.needsKeyPair() || user.hasNoKeyPair() || user.needsKeyMigration();
            return user.getKeyCreationTime() != 0 && (!asked || !App.getSettings().getCompanySettings().isEncryptionEnabled()
                    || EncryptionKeyDialog.isShowing() && shownDialog() != null);
        });
        return main;
    }

    /** Logs in as Anna and opens the channel from the channels tab (a tap on its row): the chat screen. */
    protected TopBarActivity openChannel(String name) {
        de.weldetia.stashcat.fragments2.ChannelsFragment channels =
                waitForFragment(logIn(ANNA_KEY), de.weldetia.stashcat.fragments2.ChannelsFragment.class);
        RecyclerView list = channels.getView().findViewById(R.id.recyclerView);
        clickInRow(list, rowWith(list, name), R.id.touchArea);
        TopBarActivity chat = follow(TopBarActivity.class);
        waitForFragment(chat, de.weldetia.stashcat.chat2.ChatFragment.class);
        return chat;
    }

    /** Logs in, then main tabs → options menu → Settings: the hub (TopBarActivity with MainPreferenceFragment). */
    protected TopBarActivity openSettings(String key) {
        MainActivity main = logIn(key);
        clickMenu(main, R.id.action_settings);
        TopBarActivity hub = follow(TopBarActivity.class);
        waitForFragment(hub, de.weldetia.stashcat.preferences.MainPreferenceFragment.class);
        return hub;
    }

    /** The app's key dialog (EncryptionKeyDialog), once shown. */
    protected Dialog keyDialog() {
        return waitFor("the key dialog", () -> {
            Dialog d = shownDialog();
            return d != null && d.findViewById(R.id.et_input) != null ? d : null;
        });
    }

    /** The app's key dialog (EncryptionKeyDialog) as it asks for the passphrase: typed (twice where asked), then OK. */
    protected void enterPassphrase(String passphrase) {
        Dialog dialog = keyDialog();
        ((TextView) dialog.findViewById(R.id.et_input)).setText(passphrase);
        ((TextView) dialog.findViewById(R.id.et_input_repeat)).setText(passphrase);
        clickDialogButton(Dialog.BUTTON_POSITIVE);
    }

    /** The key dialog after login answered with the passphrase: a new pair made and stored, or the server's pair decrypted. */
    protected void keyPairFromDialog(String passphrase) {
        enterPassphrase(passphrase);
        waitUntil("key pair made and stored", () -> !EncryptionKeyDialog.isShowing());
    }

    /** A later start of the program: the user left it (all activities closed), then opens it again. */
    protected StartActivity relaunch() {
        closeAll();
        return startApp();
    }
}
