/*
 * These Robolectric tests cover the security settings reached from the hub: setting and removing a
 * PIN, unlocking after the app comes back, logging out from the lock screen, and the auto-lock
 * choices. setPin drives the PIN screen twice through tapPinSwitch and enter. leaveAndReturn sends
 * the app to the background and back and returns the UnLockActivity that must appear. The tests
 * then check App settings, the finished activity or the server. KEYS turns each typed digit into
 * its key view.
 */
package de.weldetia.stashcat.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.dialogs.FingerprintDialog;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.globals.App;

/** Hub → Security: the PIN lock (set, unlock, disable, log out from the lock screen), auto lock, fingerprint. */
public class SecurityTest extends AppHarness {

    /**
     * The index is the digit itself, so KEYS['7' - '0'] is the id of key 7.
     */
    static final int[] KEYS = {R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6, R.id.ll7, R.id.ll8, R.id.ll9};

    TopBarActivity openSecurity(String key) {
        TopBarActivity hub = openSettings(key);
        click(hub, R.id.ll_security);
        waitForFragment(hub, SecuritySettingsFragment.class);
        return hub;
    }

    /** A tap on the PIN switch (the screen reacts only to switches the user touched). */
    void tapPinSwitch(TopBarActivity a) {
        View pinSwitch = a.findViewById(R.id.switch_use_pin_code);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1, 1) in the switch's own coordinates is dispatched, and no ACTION_UP
        // follows. The click that comes next completes the tap.
        pinSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pinSwitch.performClick();
        waitForFragment(a, PinLockFragment.class);
    }

    void enter(Activity a, String pin) {
        for (char digit : pin.toCharArray()) {
            a.findViewById(KEYS[digit - '0']).performClick();
        }
        // The short settle after the last digit lets the screen act on a complete PIN before the
        // next step.
        settle(50);
    }

    /** Switch on → new PIN, apply → the PIN again, apply. */
    void setPin(TopBarActivity a, String pin) {
        tapPinSwitch(a);
        enter(a, pin);
        // The first apply moves from the new PIN to its repetition, and the second apply confirms
        // it and returns to the settings.
        click(a, R.id.action_apply);
        enter(a, pin);
        click(a, R.id.action_apply);
        waitForFragment(a, SecuritySettingsFragment.class);
    }

    /** The user leaves the app and comes back: the lock screen is started over the front activity. */
    UnLockActivity leaveAndReturn() {
        toBackground();
        toForeground();
        UnLockActivity lock = follow(UnLockActivity.class);
        waitForFragment(lock, PinLockFragment.class);
        return lock;
    }

    @Test
    public void pinLocksTheAppUntilItIsEnteredAndCanBeSwitchedOff() {
        TopBarActivity a = openSecurity("LOGIN-BERND-2b81d4");
        setPin(a, "135790");
        // Setting a PIN also marks the app as locked.
        assertTrue(App.getSettings().isLocked());
        // Reprint (stand-in) reports no fingerprint hardware: no fingerprint option, no fingerprint dialog
        assertEquals(View.GONE, a.findViewById(R.id.ll_fingerprint).getVisibility());

        UnLockActivity lock = leaveAndReturn();
        // With the fingerprint option gone, the lock screen must not add a FingerprintDialog.
        assertNull(lock.getSupportFragmentManager().findFragmentByTag(FingerprintDialog.class.getSimpleName()));
        // A PIN that differs in its last digit, followed by 600 ms for the wrong entry to clear,
        // must leave the lock screen open.
        enter(lock, "135791");
        settle(600);
        assertFalse(lock.isFinishing());
        enter(lock, "135790");
        // After the right PIN, finished() must be a TopBarActivity, the screen that lay under the
        // lock.
        assertTrue(finished() instanceof TopBarActivity);

        // Tapping the switch again asks for the current PIN once and then turns the lock off.
        tapPinSwitch(a);
        enter(a, "135790");
        waitForFragment(a, SecuritySettingsFragment.class);
        assertFalse(App.getSettings().isLocked());
    }

    @Test
    public void pinIsAskedWhenTheAppIsOpenedAgainAfterItWasClosed() {
        setPin(openSecurity(ANNA_KEY), "246802");
        // relaunch starts the app again, and the PIN stored before must still bring up the lock
        // screen.
        relaunch();
        waitForFragment(follow(UnLockActivity.class), PinLockFragment.class);
    }

    @Test
    public void logoutFromTheLockScreenEndsTheSession() throws Exception {
        TopBarActivity a = openSecurity(ANNA_KEY);
        Peer otherDevice = peer(ANNA_KEY);
        // The active device count is taken before the logout, so the wait below expects exactly
        // one device fewer.
        int devices = otherDevice.call("/account/list_active_devices").getJSONArray("devices").length();
        setPin(a, "246802");
        UnLockActivity lock = leaveAndReturn();
        click(lock, R.id.ll_logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        StartActivity start = follow(StartActivity.class);
        waitForFragment(start, WelcomeFragment.class);
        waitUntil("session ended on the server", () -> {
            try {
                return otherDevice.call("/account/list_active_devices").getJSONArray("devices").length() == devices - 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void autoLockOffersTheTimesUpToTheCompanyMaximum() {
        TopBarActivity a = openSecurity("LOGIN-CLARA-95e0f1");
        setPin(a, "112233");
        // Once a PIN is set, this user's auto lock shows as 5 minutes.
        assertTrue(visibleTexts(a).contains("After 5 minutes"));
        click(a, R.id.ll_auto_lock);
        waitForFragment(a, AutoLockFragment.class);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // the company allows at most 300 s: 30 s, 1 … 5 min, no "never"
        assertEquals(6, list.getAdapter().getItemCount());
        // Row 1 is one minute, so the effective PIN delay becomes 60 seconds.
        clickRow(list, 1);
        assertEquals(60, App.getSettings().getEffectivePinDelay());
        back();
        waitForFragment(a, SecuritySettingsFragment.class);
        // The summary reads "After 1 minutes", in exactly that wording, once the choice is saved.
        assertTrue(visibleTexts(a).contains("After 1 minutes"));
    }
}
