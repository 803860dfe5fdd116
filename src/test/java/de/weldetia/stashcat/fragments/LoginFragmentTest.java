/*
 * Exercises the login screen's failure paths and its other ways in: a key refused locally, one
 * refused by the server, an offline login that accepts only the stored user's key, and a different
 * user's login deleting what the earlier user left. It also covers an unconfirmed e-mail, sign-in
 * through another installed app's bound service, and the help and about screens. Most tests open
 * the login screen, enter a key and read the resulting alert through dialogMessage. A test that
 * leaves a dialog open dismisses it before the next attempt, so the next read gets the new dialog.
 */
package de.weldetia.stashcat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import com.remote.login.service.RemoteLoginService;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.about.AboutFragment;
import de.weldetia.stashcat.about.WebViewFragment;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.globals.App;

/**
 * The login screen's other ways: keys it refuses (its own check before any request, the server's
 * answer after one), a user whose e-mail is not confirmed, signing in through another installed
 * app, and help and about.
 */
public class LoginFragmentTest extends AppHarness {

    /**
     * Casts the shown dialog to AlertDialog and reads the framework's message view, so it suits
     * only plain message alerts.
     */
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
        // Dismissed so the next dialogMessage call cannot read this same dialog again.
        shownDialog().dismiss();

        // This key is well formed, so it reaches the server, and the server's refusal text is
        // appended to the app's prefix.
        type(start, R.id.et_login_qr_key, "LOGIN-NOBODY-000000");
        click(start, R.id.bn_login_qr_key);
        assertEquals(start.getString(R.string.error_login_failed) + "The login key is not valid", dialogMessage());
        // After a refusal the key button is shown again and no main screen has been started.
        assertTrue("the key button is back to try again", start.findViewById(R.id.bn_login_qr_key).isShown());
        assertFalse(App.getSettings().isLoggedIn());
        assertNull(nextStarted(TopBarActivity.class));
    }

    @Test
    public void offlineOnlyTheKeyOfTheLastLoginOpensTheApp() {
        logInToCompanies(ANNA_KEY);
        // the session is gone but Anna's id stays stored, as an earlier offline login leaves it
        App.getSettings().getLoginSettings().clearSocketAndConnection();
        closeAll();
        StartActivity start = openLogin();
        // Removing the active network puts the device offline, so the key is checked against the
        // stored login instead of a request.
        shadowOf(start.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        enterKey(start, "LOGIN-NOBODY-000000");
        // Offline, an unknown key gets the same message text as the server's online refusal.
        assertEquals(start.getString(R.string.error_login_failed) + "The login key is not valid", dialogMessage());
        assertNull(nextStarted(TopBarActivity.class));
        shownDialog().dismiss();

        type(start, R.id.et_login_qr_key, ANNA_KEY);
        click(start, R.id.bn_login_qr_key);
        // The stored user's key opens the organisation list without a network.
        waitForFragment(follow(TopBarActivity.class), CompaniesFragment.class);
        // her name stays, as the secret of her stored private key is made from it
        assertEquals("Anna", App.getSettings().getFirstName());
    }

    @Test
    public void anotherUsersLoginClearsWhatTheEarlierUserLeftOnTheDevice() throws Exception {
        logInToCompanies("LOGIN-BERND-2b81d4");
        // Ends the session without logging out, so the earlier user's data stays on the device
        // until the next login.
        App.getSettings().getLoginSettings().clearSocketAndConnection();
        // An extra file in the app's files directory; a different user's login is expected to
        // delete it.
        File left = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log-bernd.txt");
        assertTrue(left.createNewFile());
        closeAll();

        logInToCompanies(ANNA_KEY);
        assertFalse("Bernd's log is gone", left.exists());
    }

    @Test
    public void unconfirmedEmailOffersTheConfirmationMail() {
        StartActivity start = openLogin();
        enterKey(start, "LOGIN-DIRK-c4d277");
        assertEquals(start.getString(R.string.error_email_not_validated), dialogMessage());

        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals(start.getString(R.string.request_email), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()); // → /register/resend_validation_email
        // Gives the resend request and the dialog's dismissal time to finish before the checks.
        settle(300);
        assertFalse(dialog.isShowing());
        // Requesting the mail does not sign the user in.
        assertFalse(App.getSettings().isLoggedIn());
    }

    @Test
    public void signInThroughAnotherInstalledApp() {
        // another app with the sign-in service is installed and knows Anna's account
        PackageInfo app = new PackageInfo();
        // A package with a label is registered in Robolectric's package manager, so the app can
        // find the other app and show its name.
        app.packageName = "com.grupet.web.app";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "School app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // Binding to that component returns this stub, whose getLoginData gives one JSON account
        // entry whose id is the login key.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.packageName, "RemoteService"), new RemoteLoginService.Stub() {
                    @Override
                    public List<String> getLoginData() {
                        return Collections.singletonList("{\"id\":\"" + ANNA_KEY
                                + "\",\"display_name\":\"Anna Admin\",\"school\":\"Stand-in School\",\"username\":\"anna\"}");
                    }
                });

        StartActivity start = openLogin();
        DialogFragment chooser = waitFor("account chooser",
                () -> (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("SignInWithDialog"));
        // The fragment can exist before its dialog is created and shown, so the test waits for
        // both.
        waitUntil("dialog shown", () -> chooser.getDialog() != null && chooser.getDialog().isShowing());
        List<String> texts = visibleTexts(chooser.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Sign in with School app") && texts.contains("Anna Admin"));

        RecyclerView accounts = chooser.getDialog().findViewById(R.id.recycler);
        // The row's view holder exists only after the recycler has laid out, so the test waits
        // before clicking.
        waitUntil("account row", () -> accounts.findViewHolderForAdapterPosition(0) != null);
        assertTrue(accounts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_row).performClick());
        waitForFragment(follow(TopBarActivity.class), CompaniesFragment.class);
        assertTrue(App.getSettings().isLoggedIn());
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
        // Lets the login screen finish coming back before the about button is clicked.
        settle(300);
        click(start, R.id.ib_about);
        TopBarActivity about = follow(TopBarActivity.class);
        waitForFragment(about, AboutFragment.class);
        // The about screen must show a text that starts with the app name; the full list of texts
        // is the failure message.
        assertTrue(visibleTexts(about).toString(), visibleTexts(about).stream().anyMatch(t -> t.startsWith(about.getString(R.string.app_name))));
    }
}
