/*
 * Hosts the app's main tab screen: on creation it may show a one-time push notice, then builds the
 * layout, toolbar and tab bar, clears a temporary directory and, on a fresh start, adds
 * MainPagerFragment to the container. A single tab listener keeps icon tints, the selected tab's
 * text and the cloud progress overlay in step, and forwards each selection to a registered
 * TabPositionListener. Fragments and other callers set badges through updateBadge, and open chats
 * and secondary screens through helpers that launch TopBarActivity with a bundle or a fragment
 * class. Pending app notifications are cleared on every pause and resume.
 */
package de.weldetia.stashcat.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.database.NotificationDao;
import de.weldetia.stashcat.fragments.ChannelListFragment;
import de.weldetia.stashcat.fragments.CompaniesFragment;
import de.weldetia.stashcat.fragments.CreateChannelFragment;
import de.weldetia.stashcat.fragments.UsersFragment;
import de.weldetia.stashcat.about.AboutFragment;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.chat2.ChatMemberListFragment;
import de.weldetia.stashcat.fragments2.ContactsFragment;
import de.weldetia.stashcat.fragments2.FilesFragment;
import de.weldetia.stashcat.fragments2.MainPagerFragment;
import de.weldetia.stashcat.preferences.MainPreferenceFragment;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.search.SearchFragment;
import de.weldetia.stashcat.sharing.ShareFileFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.globals.StashPaths;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Main view with the tab bar
 */
public class MainActivity extends BaseActivity {

    /**
     * Created in startMainView; hideBadge, showBadge and getTabLayout dereference or return it, so
     * they must not be used before onCreate has run.
     */
    private TabLayout tabLayout;
    /**
     * Optional single receiver of tab selections; setTabPositionListener replaces any earlier one,
     * and null simply stops forwarding.
     */
    private TabPositionListener tabPositionListener;

    /**
     * Text of the last selected tab, updated only when that tab has both an icon and a text; stays
     * null until such a tab is selected.
     */
    private String selectedTabText;

    /**
     * Overlay that onTabSelected shows only for the tab at position 3 and hides for every other
     * tab.
     */
    private FrameLayout cloudProgressLayout;

    /**
     * Simple class name used as the log tag for every StashLog call in this class.
     */
    protected String tag = this.getClass().getSimpleName();

    /**
     * Implemented by whoever registers through setTabPositionListener; receives the zero-based
     * position of each newly selected tab.
     */
    public interface TabPositionListener {
        void onPositionSelected(int position);
    }

    /**
     * The tint on each tab icon is kept in step here: onTabSelected clears the icon's color filter,
     * and onTabUnselected multiplies it with tab_unselected.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Drawable icon = tab.getIcon();
            if (icon != null) {
                icon.clearColorFilter();
                if (tab.getText() != null) {
                    selectedTabText = tab.getText().toString();
                }
            }
            if (tabPositionListener != null) {
                tabPositionListener.onPositionSelected(tab.getPosition());
            }
            // Example: selecting the fourth tab (position 3) shows the overlay; selecting position
            // 0 hides it again.
            cloudProgressLayout.setVisibility(tab.getPosition() == 3 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab != null) {
                Drawable icon = tab.getIcon();
                if (icon != null) {
                    // MULTIPLY blends the icon with tab_unselected; clearColorFilter in onTabSelected removes
                    // the blend again.
                    icon.setColorFilter(ContextCompat.getColor(asContext(), R.color.tab_unselected), PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * mIsReadyToAccess is true when onCreate received a saved state. The unlock screen is
     * requested and push registration retried before the layout is inflated, and every
     * findViewById call here depends on setContentView having run first.
     */
    private void startMainView(boolean mIsReadyToAccess) {
        StashLog.info(tag, "------------------------ startMainView ------------------------");
        AppLockWatcher.showUnlockScreen(this);
        StashLog.debug(tag, "isPushRegistered: %b", App.getFileCache().isPushRegistered());
        // Enabling the push service is attempted on each start until the file cache reports
        // registration; no listener is passed, so the outcome is not observed here.
        if (!App.getFileCache().isPushRegistered()) {
            ComponentUtils.enablePushService((DeveloperAreaFragment.PushEnableListener) null);
        }
        setContentView(R.layout.activity_main);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so it cannot be swiped open on this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setupToolbar();
        tabLayout = (TabLayout) findViewById(R.id.tabBar);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        cloudProgressLayout = (FrameLayout) findViewById(R.id.frameLayout_cloud_progress);
        // The temporary directory is removed on every start; the result is only logged.
        boolean tmpDeleted = FileCacheUtils.deleteFileSafely(StashPaths.tmpDir);
        StashLog.info(tag, "tmp dir deleted: %b", tmpDeleted);
        // After a restore the fragment manager re-attaches the previous MainPagerFragment itself,
        // so adding another one here would stack a duplicate in the container.
        if (!mIsReadyToAccess) {
            BaseFragment fragment = new MainPagerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, fragment.getScreenName())
                    .commit();
        }

    }

    /**
     * Called from both onPause and onResume: cancels the app notification posted under
     * App.requestCode and marks all stored notifications as notified, but only when the
     * notification service is available.
     */
    private void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(App.requestCode);

            NotificationDao ndao = new NotificationDao(this);
            ndao.markAllNotified();

        }
    }

    private void idleOnPause() {
    }


    /**
     * The title is emptied so the toolbar shows no text; the white title color applies to any
     * title set later.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitleTextColor(ContextCompat.getColor(asContext(), R.color.white));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Returns the activity as a Context for use inside the anonymous tab listener, where this
     * would refer to the listener.
     */
    private Context asContext() {
        return this;
    }

    /**
     * Gets the current user's serial number by reflection: Process.myUserHandle yields the handle,
     * then the user service's getSerialNumberForUser is looked up for that handle's class and
     * invoked. Returns the serial as decimal text, or an empty string when the user service is
     * missing, the result is null, or one of the four caught reflective exceptions is thrown.
     */
    @RequiresApi
    private String getUserSerialNumber() {
        String userSerial = "";
        Object userManager = getSystemService(Context.USER_SERVICE);

        if (userManager != null) {
            try {
                // looks up the current user handle and its serial number via reflection
                Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
                Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
                Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
                Long serial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);

                if (serial != null) {
                    userSerial = String.valueOf(serial);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }

        return userSerial;

    }

    /**
     * Builds an am start shell command for a vendor system-manager activity; from API 17 on it
     * appends --user with the serial from getUserSerialNumber. An IOException from exec is
     * ignored, and the started process is not waited on.
     */
    private void openHuaweiProtectActivity() {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= 17) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity" + " --user " + getUserSerialNumber();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Shows the push notice at most once: the flag in the file cache is set right after show,
     * whichever button is pressed later. The positive button also opens the vendor protect screen
     * through openHuaweiProtectActivity.
     */
    private void showPushProblemDialog() {
        boolean noGcm = "wu_drive".equals("wu_drive");

        // Display info message about not receiving any push notifications
        // It will only be displayed once on an affected handset
        if(!noGcm && !App.getFileCache().isPushNoteShown() &&
           (Build.MANUFACTURER.equalsIgnoreCase("Huawei") && !Build.PRODUCT.equalsIgnoreCase("angler") || Build.MANUFACTURER.equalsIgnoreCase("Xioami"))) {

            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.push_notification))
                    .setMessage(R.string.note_push_problem)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        App.getFileCache().setPushNoteShown(true);
                        openHuaweiProtectActivity();
                    })
                    .setNegativeButton(getString(R.string.abort), (dialog, which) -> {
                        App.getFileCache().setPushNoteShown(true);
                    }).create().show();

            App.getFileCache().setPushNoteShown(true);
        }
    }

    /**
     * Hides the badge of the tab at position; does nothing when the tab, its custom view or its
     * badge container is missing.
     */
    public void hideBadge(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && tab.getCustomView() != null) {
            View badgeContainer = tab.getCustomView().findViewById(R.id.badgeContainer);
            if (badgeContainer != null) {
                badgeContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be called from any thread, because the badge change is posted to the UI thread. Example:
     * 7 shows "7", 100 or 250 shows "~", and 0 or a negative count hides the badge.
     */
    public void updateBadge(int position, int unreadCount) {
        runOnUiThread(() -> {
            if (unreadCount > 0 && unreadCount < 100) {
                showBadge(position, "" + unreadCount);
            } else if (unreadCount >= 100) {
                showBadge(position, "~");
            } else {
                hideBadge(position);
            }
        });
    }

    /**
     * Sets the count text and makes the badge container visible; each view is updated only if it
     * is found in the tab's custom view, so a tab without a custom view is left unchanged.
     */
    public void showBadge(int position, String unreadCount) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && tab.getCustomView() != null) {
            TextView badgeCount = (TextView) tab.getCustomView().findViewById(R.id.badge);
            if(badgeCount != null) {
                badgeCount.setText(unreadCount);
            }
            View badgeContainer = tab.getCustomView().findViewById(R.id.badgeContainer);
            if (badgeContainer != null) {
                badgeContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a chat by id in TopBarActivity, with the arguments built by
     * ShareFileFragment.createTargetArguments.
     */
    public void openChatById(long chatId) {
        Bundle bundle = ShareFileFragment.createTargetArguments(chatId);
        startActivityWithExtras(TopBarActivity.class, bundle);
    }

    /**
     * Passes the chat id under "chatID" and the recipient type's text under "type" to
     * ChatMemberListFragment; type must not be null.
     */
    public void openChatWithType(long chatId, RecipientType type) {
        Bundle bundle = new Bundle();
        bundle.putLong("chatID", chatId);
        bundle.putString("type", type.getText());
        startFragmentActivityWithParams(TopBarActivity.class, ChatMemberListFragment.class, bundle);
    }

    public void setTabPositionListener(TabPositionListener listener) {
        tabPositionListener = listener;
    }

    /**
     * Opens the given chat in TopBarActivity with the arguments from ChatFragment.createArguments.
     */
    public void openChat(de.weldetia.stashcat_api.model.base.BaseChat chat) {
        Bundle bundle = ChatFragment.createArguments(chat);
        startActivityWithExtras(TopBarActivity.class, bundle);
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public String getSelectedTabText() {
        return selectedTabText;
    }

    /**
     * Each show method from here on starts TopBarActivity with the fragment class given as the
     * second argument; that argument alone decides which fragment opens.
     */
    public void showCompany() {
        StashLog.info(tag, "Show Company");
        startFragmentActivity(TopBarActivity.class, CompaniesFragment.class);
    }

    public void showSettings() {
        startFragmentActivity(TopBarActivity.class, MainPreferenceFragment.class);
    }

    public void showContacts() {
        startFragmentActivity(TopBarActivity.class, SearchFragment.class);
    }

    public void showFileBrowser() {
        startFragmentActivity(TopBarActivity.class, AboutFragment.class);
    }

    public void showFileList() {
        startFragmentActivity(TopBarActivity.class, ChannelListFragment.class);
    }

    public void showInfo() {
        startFragmentActivity(TopBarActivity.class, CreateChannelFragment.class);
    }

    public void showNotes() {

        startFragmentActivity(TopBarActivity.class, UsersFragment.class);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first ContactsFragment whose applyUserSearchIfVisible returns
        // true or the first FilesFragment whose isActivePage returns true; otherwise the default
        // handling runs.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof ContactsFragment) {
                    if (((ContactsFragment) fragment).applyUserSearchIfVisible()) return;
                } else if (fragment instanceof FilesFragment) {
                    if (((FilesFragment) fragment).isActivePage()) return;
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The push notice is checked before startMainView inflates the main layout.
        showPushProblemDialog();
        startMainView(savedInstanceState != null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the app as no longer in the foreground and deletes the temporary directory once
        // more, logging whether the delete succeeded.
        App.setForeground(false);
        boolean tmpDeleted = StashPaths.tmpDir.delete();
        StashLog.info(tag, "tmp dir deleted: %b", tmpDeleted);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing on both pause and resume means notifications that arrive while the screen is
        // hidden are cancelled and marked notified as soon as it resumes.
        clearNotifications();
        idleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        clearNotifications();
    }
}
