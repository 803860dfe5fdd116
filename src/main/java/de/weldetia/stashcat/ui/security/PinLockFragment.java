/*
 * Runs a six-digit PIN keypad that unlocks the app and, in set mode, creates, changes or disables
 * the PIN. onViewCreated reads the arguments and the stored PIN, then configureToolbar and
 * bindViews wire up the screen. Each key press goes through writeDigit, which on the sixth digit
 * either checks the PIN itself or hands over to verifyPin, either at once or through the apply
 * menu item. verifyPin steps from checking the current PIN to taking a new PIN and confirming it,
 * tracked by pinVerified, firstPin and retryPending. Exits set the activity result, then finish or
 * go back, and reset the in-background flag that onViewCreated raised.
 */
package de.weldetia.stashcat.ui.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.controller.LogoutHandler;
import de.weldetia.stashcat.customs.IndicatorDots;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.dialogs.FingerprintDialog;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.FingerprintUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class PinLockFragment extends BaseFragment {

    /**
     * True when the PIN is being set, changed or disabled rather than entered to unlock; read from
     * the "isSetMode" argument in onViewCreated.
     */
    private boolean setMode = false;
    /**
     * Set once the current PIN was entered correctly in set mode. From then on a full entry
     * enables the apply item instead of being checked against the stored PIN.
     */
    private boolean pinVerified = false;
    private boolean toDisable = false;
    /**
     * True only when a non-empty PIN is stored and the cache reports the app locked; computed once
     * in onViewCreated.
     */
    private boolean hasPin = false;
    /**
     * Set by configureToolbar when the host is an UnLockActivity; in that case the toolbar keeps
     * no navigation icon.
     */
    private boolean unlockMode = false;
    /**
     * True between taking the first entry of a new PIN and finishing or leaving the confirmation
     * step. navigateBack uses it to step back to the first entry instead of leaving the screen.
     */
    private boolean retryPending = false;

    /**
     * storedPin is read once in onViewCreated. firstPin is null until the first entry of a new PIN
     * is taken, and navigateBack resets it to "".
     */
    private String storedPin, firstPin;
    private String enteredPin = "";

    /**
     * Exists only after onCreateOptionsMenu, which runs only when configureToolbar requested a
     * menu in set mode. Otherwise it stays null and setApplyEnabled does nothing.
     */
    private MenuItem applyMenuItem;

    private SettingsManager settings = App.getFileCache();

    private IndicatorDots indicatorDots;
    private LinearLayout key0, key1, key2, key3, key4, key5, key6, key7, key8, key9,
            backspaceKey, logoutKey;

    private TextView titleView;

    private Toolbar toolbar = null;

    /**
     * Opens in set mode with toDisable set, so a correct current PIN makes exitAfterDisable clear
     * the lock flag and leave.
     */
    public static PinLockFragment newDisableInstance() {
        Bundle args = new Bundle();
        args.putBoolean("isSetMode", true);
        args.putBoolean("toDisable", true);
        PinLockFragment fragment = new PinLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static PinLockFragment newInstance(boolean isSetMode) {
        Bundle args = new Bundle();
        args.putBoolean("isSetMode", isSetMode);
        PinLockFragment fragment = new PinLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Digits beyond six are ignored. This guard also blocks input during the 500 ms before
     * showWrongPin clears a rejected entry. At six digits the outcome depends on the mode. With no
     * stored PIN, or after verification, it only enables apply. In set mode with a stored PIN it
     * checks the current PIN at once. In unlock mode it compares against the stored PIN.
     */
    private void writeDigit(int n) {
        if (enteredPin.length() == 6) return;
        enteredPin += Integer.toString(n);
        indicatorDots.setFilledCount(enteredPin.length());

        if (enteredPin.length() == 6) {
            //no pin yet or already verified: allow applying
            if ((setMode && !hasPin) || pinVerified) {
                setApplyEnabled(true);
            //verify pin
            } else if (setMode) {
                verifyPin();
            //unlock if right pin
            } else if (storedPin.equalsIgnoreCase(enteredPin)) {
                unlockSuccess();
            //wrong pin
            } else {
                showWrongPin();
            }
        } else {
            //keep disabled
            setApplyEnabled(false);
        }
    }

    /**
     * A menu, and with it the apply item, is requested only in set mode; outside set mode the bars
     * are left untouched. The host's type decides the source of the bars: UnLockActivity and
     * TopBarActivity supply an action bar and a toolbar, and any other host is cast to
     * BaseActivity and supplies only the action bar.
     */
    private void configureToolbar(boolean isSetMode) {
        setHasOptionsMenu(isSetMode);
        StashLog.log(screenTag, "isSetMode = %b", Boolean.toString(isSetMode));
        if (isSetMode) {
            ActionBar ab = null;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof UnLockActivity) {
                    ab = ((UnLockActivity) activity).getSupportActionBar();
                    toolbar = ((UnLockActivity) activity).getUnlockToolbar();
                    unlockMode = true;
                } else if (activity instanceof TopBarActivity) {
                    ab = ((TopBarActivity) activity).getSupportActionBar();
                    toolbar = ((TopBarActivity) activity).getToolbar();
                } else {
                    ab = ((BaseActivity) activity).getSupportActionBar();
                }
            }

            // Inside UnLockActivity the navigation icon is removed so the lock screen offers no
            // way out; other hosts get a close icon.
            if (toolbar != null) {
                if (unlockMode) {
                    toolbar.setNavigationIcon(null);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_close_white_24px);
                }
            }

            if (ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle("");
                ab.setDisplayShowCustomEnabled(false);
            }
        }
    }

    /**
     * The argument is the enabled state, whatever its name. A disabled icon is drawn at alpha 76
     * of 255, about 30% opacity, and an enabled one fully opaque.
     */
    private void setApplyEnabled(boolean isSetMode) {
        if (applyMenuItem != null) {
            applyMenuItem.setEnabled(isSetMode);

            final Drawable icon = applyMenuItem.getIcon();
            if (!isSetMode) {
                icon.setAlpha(76);
            } else {
                icon.setAlpha(255);
            }
        }
    }

    private void bindViews() {
        indicatorDots = findView(R.id.indicator_dots);
        // Must match the six digits that writeDigit counts, so the dots are all filled exactly
        // when a PIN is complete.
        indicatorDots.setPinLength(6);

        key1 = findView(R.id.ll1);
        key1.setOnClickListener(keyClickListener);

        key2 = findView(R.id.ll2);
        key2.setOnClickListener(keyClickListener);

        key3 = findView(R.id.ll3);
        key3.setOnClickListener(keyClickListener);

        key4 = findView(R.id.ll4);
        key4.setOnClickListener(keyClickListener);

        key5 = findView(R.id.ll5);
        key5.setOnClickListener(keyClickListener);

        key6 = findView(R.id.ll6);
        key6.setOnClickListener(keyClickListener);

        key7 = findView(R.id.ll7);
        key7.setOnClickListener(keyClickListener);

        key8 = findView(R.id.ll8);
        key8.setOnClickListener(keyClickListener);

        key9 = findView(R.id.ll9);
        key9.setOnClickListener(keyClickListener);

        key0 = findView(R.id.ll0);
        key0.setOnClickListener(keyClickListener);

        backspaceKey = findView(R.id.ll_back_space);
        backspaceKey.setOnClickListener(keyClickListener);

        // Logout and fingerprint are offered only when unlocking. In set mode logoutKey stays
        // null, so the click listener's comparison with it never matches.
        if (!setMode) {
            logoutKey = findView(R.id.ll_logout);
            logoutKey.setOnClickListener(keyClickListener);
            logoutKey.setVisibility(View.VISIBLE);

            if (FingerprintUtils.isFingerprintAvailable() && settings.getPrivacySettings().isFingerprintEnabled()) {
                FingerprintDialog dialog = new FingerprintDialog();
                // The fragment itself receives the fingerprint dialog's callback.
                dialog.setCallback(this);
                dialog.show(getFragmentManager(), FingerprintDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Keys are told apart by view identity, so bindViews must have assigned the fields before any
     * click arrives.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == key0) {
                writeDigit(0);
            } else if (view == key1) {
                writeDigit(1);
            } else if (view == key2) {
                writeDigit(2);
            } else if (view == key3) {
                writeDigit(3);
            } else if (view == key4) {
                writeDigit(4);
            } else if (view == key5) {
                writeDigit(5);
            } else if (view == key6) {
                writeDigit(6);
            } else if (view == key7) {
                writeDigit(7);
            } else if (view == key8) {
                writeDigit(8);
            } else if (view == key9) {
                writeDigit(9);
            } else if (view == backspaceKey) {
                deleteDigit();
            } else if (view == logoutKey) {
                showLogoutDialog();
            }
        }
    };

    /**
     * "Yes" logs out through a LogoutHandler built on the current activity, and is skipped if the
     * fragment is no longer attached. "No" has an empty action, so the dialog simply closes.
     */
    private void showLogoutDialog() {
        DialogInterface.OnClickListener yesAction = ((dialog, which) -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                LogoutHandler handler = new LogoutHandler(activity);
                handler.logout();
            }
        });
        DialogInterface.OnClickListener noAction = ((dialog, which) -> {

        });
        new AlertDialog.Builder(getContext()).setTitle(R.string.nav_item_logout).
                setMessage(R.string.dialog_message_logout).
                setPositiveButton(R.string.yes, yesAction).
                setNegativeButton(R.string.no, noAction).
                create().show();
    }

    /**
     * Called right after the current PIN was verified. Only in the disable flow does it clear the
     * lock flag and go back; otherwise the screen stays open to take a new PIN.
     */
    private void exitAfterDisable() {
        final Activity activity = getActivity();
        if (toDisable && activity != null) {
            App.getFileCache().setLocked(false);
            activity.onBackPressed();
            App.setInBackground(false);
        }
    }

    /**
     * Example of changing a PIN. The sixth digit calls this automatically, and a match sets
     * pinVerified. The next six digits plus apply land in the last branch, which stores firstPin.
     * Six more plus apply reach the middle branch, which compares the two entries and saves. With
     * no PIN stored, the first branch's conditions fail from the start.
     */
    private void verifyPin() {
        //verify with stored pin
        if (!storedPin.isEmpty() && App.getFileCache().isLocked() && !pinVerified) {
            if (storedPin.equalsIgnoreCase(enteredPin)) {
                pinVerified = true;
                titleView.setText(getString(R.string.title_new_pin_code));
                // The entry is cleared so the next six digits are taken as the new PIN.
                enteredPin = "";
                indicatorDots.setFilledCount(0);
                exitAfterDisable();
            } else {
                showWrongPin();
            }
        //confirm the newly entered pin
        } else if (firstPin != null && !firstPin.isEmpty()) {
            if (firstPin.equals(enteredPin)) {
                // The lock flag is set and the new PIN saved before the OK result is reported and
                // the screen is left.
                App.getFileCache().setLocked(true);
                settings.setPinCode(enteredPin);
                StashLog.log(screenTag, "pw gesetzt");
                setResultOk();
                Activity activity = getActivity();
                if (activity != null) {
                    // Under UnLockActivity, its static showToolbar flag is cleared and the
                    // activity finishes; any other host just navigates back.
                    if (setMode && activity instanceof UnLockActivity) {
                        UnLockActivity.showToolbar = false;
                        App.setInBackground(false);
                        setResultOk();
                        activity.finish();
                    } else {
                        App.setInBackground(false);
                        activity.onBackPressed();
                    }
                }
            } else {
                // A mismatch keeps firstPin, so the user retries only the confirmation entry.
                showWrongPin();
            }
        } else {
            firstPin = enteredPin;
            enteredPin = "";
            indicatorDots.setFilledCount(0);
            titleView.setText(getString(R.string.title_retry_pin_code));
            // This lets navigateBack undo the first entry rather than leave the screen.
            retryPending = true;

            if (toolbar != null) {
                // The back arrow shows that navigating now returns to the first entry.
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
            }
        }
    }

    /**
     * Any deletion leaves fewer than six digits, so apply is disabled again. On an empty entry
     * nothing happens.
     */
    private void deleteDigit() {
        if (enteredPin.length() > 0) {
            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
            indicatorDots.setFilledCount(enteredPin.length());
            setApplyEnabled(false);
        }
    }

    /**
     * Clearing is delayed 500 ms so the shake plays while the dots are still filled. new Handler()
     * posts to the calling thread's looper, here the UI thread.
     */
    private void showWrongPin() {
        StashLog.log("LockScreen", "animation");
        Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        indicatorDots.startAnimation(shakeAnimation);

        new Handler().postDelayed(() -> {
            enteredPin = "";
            indicatorDots.setFilledCount(enteredPin.length());
        }, 500);
    }

    /**
     * In the confirmation step this resets to the first entry. firstPin becomes "", so verifyPin's
     * next call treats the entry as a first entry again, and the title and navigation icon go back
     * to their first-entry state. Otherwise it clears the in-background flag and leaves the
     * screen.
     */
    @Override
    public void navigateBack() {
        if (retryPending) {
            enteredPin = "";
            firstPin = "";
            titleView.setText(getString(R.string.title_new_pin_code));
            setApplyEnabled(false);
            indicatorDots.setFilledCount(0);
            if (toolbar != null && setMode) {
                if (unlockMode) {
                    toolbar.setNavigationIcon(null);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_close_white_24px);
                }
            }
            retryPending = false;
        } else {
            App.setInBackground(false);
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Reports RESULT_OK with an Intent carrying an empty bundle; does nothing when detached.
     */
    public void setResultOk() {
        Bundle resultBundle = new Bundle();
        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultBundle);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, resultIntent);
        }
    }

    /**
     * Inside UnLockActivity it finishes with an OK result, and with any other host it only goes
     * back.
     */
    public void unlockSuccess() {
        App.setInBackground(false);
        Activity activity = getActivity();
        if (activity != null) {
            if (getActivity() instanceof UnLockActivity) {
                setResultOk();
                activity.finish();
            } else {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_chan, menu);

        applyMenuItem = menu.findItem(R.id.action_apply);
        applyMenuItem.setOnMenuItemClickListener(item -> {
            setApplyEnabled(false);
            verifyPin();
            return true;
        });
        setApplyEnabled(false);
        // Reapplies the navigation-icon rule used in configureToolbar.
        if (toolbar != null && setMode) {
            if (unlockMode) {
                toolbar.setNavigationIcon(null);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_close_white_24px);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_screen, container, false);
    }

    /**
     * Releases the portrait lock that onViewCreated may have set.
     */
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Raised here and reset with setInBackground(false) on each exit path: unlock, back,
        // saving a new PIN and disabling.
        App.setInBackground(true);
        AppLockWatcher.clearUnlockPending();
        //lock to portrait on small screens
        Activity activity = getActivity();
        if (activity != null) {
            // Screens whose diagonal, as ViewUtils measures it, is below 7.0 are held in portrait
            // until onPause.
            if (ViewUtils.getScreenDiagonal(activity) < 7.0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Without arguments, setMode and toDisable both stay false, which means unlock mode.
        if (getArguments() != null) {
            setMode = getArguments().getBoolean("isSetMode", false);
            toDisable = getArguments().getBoolean("toDisable", false);
        }

        storedPin = settings.getPinCode();
        hasPin = !storedPin.isEmpty() && App.getFileCache().isLocked();

        titleView = findView(R.id.tv_title);
        // With a stored PIN, set mode asks for the current PIN and unlock mode asks for the code;
        // without one, the title asks for a new PIN.
        titleView.setText(
                getString(hasPin ?
                        (setMode ? R.string.title_actual_pin_code : R.string.title_enter_code)
                                : R.string.title_new_pin_code));

        // Both calls come after setMode is read, since configureToolbar and bindViews branch on
        // it.
        configureToolbar(setMode);
        bindViews();
    }
}
