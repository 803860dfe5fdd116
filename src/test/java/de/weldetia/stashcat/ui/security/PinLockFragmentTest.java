package de.weldetia.stashcat.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.UnLockActivity;
import de.weldetia.stashcat.globals.App;

/**
 * The lock screen: with a PIN set, coming back to the app shows UnLockActivity; a wrong PIN shakes
 * the dots and keeps it locked, back does not leave it, the right PIN unlocks.
 */
public class PinLockFragmentTest extends AppHarness {

    private static final int[] KEYS = {R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll5, R.id.ll6,
            R.id.ll7, R.id.ll8, R.id.ll9};

    private void enterPin(Activity lock, String pin) {
        for (char c : pin.toCharArray()) {
            click(lock, KEYS[c - '0']);
        }
    }

    @Test
    public void pinUnlocksAfterTheAppComesBack() {
        logIn(ANNA_KEY);
        // as the PIN setting stores it
        App.getSettings().setPinCode("123456");
        App.getSettings().setLocked(true);

        toBackground();
        toForeground();
        UnLockActivity lock = follow(UnLockActivity.class);
        waitForFragment(lock, PinLockFragment.class);

        enterPin(lock, "654321");
        assertFalse("the dots shake", shadowOf((android.view.View) lock.findViewById(R.id.indicator_dots)).getAnimations().isEmpty());
        back();
        assertFalse(lock.isFinishing());

        settle(600); // the wrong entry is cleared
        enterPin(lock, "123456");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
