package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.about.AboutFragment;
import de.weldetia.stashcat.about.WebViewFragment;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;

/**
 * The login screen's other ways: keys it refuses (its own check before any request, the server's
 * answer after one), a user whose e-mail is not confirmed, and help and about.
 */
public class LoginFragmentTest extends AppHarness {

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) waitFor("a dialog", AppHarness::shownDialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void malformedKeyIsRefusedBeforeAnyRequestAndUnknownKeyByTheServer() {
        StartActivity start = openLogin();
        enterKey(start, "LOGIN ANNA 7f3a9c"); // white space: InputValidator.isValidKey says no
        // the app's own message; a request would have brought the server's "login failed" answer
        assertEquals(start.getString(R.string.qr_code_invalid), dialogMessage());
        shownDialog().dismiss();

        type(start, R.id.et_login_qr_key, "LOGIN-NOBODY-000000");
        click(start, R.id.bn_login_qr_key);
        assertEquals(start.getString(R.string.error_login_failed) + "The login key is not valid", dialogMessage());
        assertFalse(App.getSettings().isLoggedIn());
        assertNull(nextStarted(TopBarActivity.class));
    }

    @Test
    public void unconfirmedEmailOffersTheConfirmationMail() {
        StartActivity start = openLogin();
        enterKey(start, "LOGIN-DIRK-c4d277");
        assertEquals(start.getString(R.string.error_email_not_validated), dialogMessage());

        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals(start.getString(R.string.request_email), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()); // → /register/resend_validation_email
        settle(300);
        assertFalse(dialog.isShowing());
        assertFalse(App.getSettings().isLoggedIn());
    }

    @Test
    public void helpAndAboutOpenFromTheLoginScreen() {
        StartActivity start = openLogin();
        click(start, R.id.ib_help);
        TopBarActivity help = follow(TopBarActivity.class);
        waitForFragment(help, WebViewFragment.class);
        assertEquals(start.getString(R.string.help), help.getSupportActionBar().getTitle().toString());

        back(); // the login screen again
        waitForFragment(start, LoginFragment.class);
        settle(300);
        click(start, R.id.ib_about);
        TopBarActivity about = follow(TopBarActivity.class);
        waitForFragment(about, AboutFragment.class);
        assertTrue(visibleTexts(about).toString(), visibleTexts(about).stream().anyMatch(t -> t.startsWith(about.getString(R.string.app_name))));
    }
}
