package de.weldetia.stashcat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.fragments.LoginFragment;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.request.app.LogoutRequest;

/**
 * The program starts as Android starts it (App, then the launcher StartActivity) and routes as
 * StartActivity's code says: welcome and login when nobody is logged in, the main tabs for a
 * stored login whose session the server accepts, logout back to the welcome screen when it doesn't.
 */
public class StartActivityTest extends AppHarness {

    @Test
    public void freshStartShowsWelcomeThenLoginScreen() {
        StartActivity start = startApp();
        waitForFragment(start, WelcomeFragment.class);
        assertTrue(visibleTexts(start).contains(start.getString(R.string.welcome_login)));

        click(start, R.id.bn_welcome_login);
        waitForFragment(start, LoginFragment.class);
        assertTrue(visibleTexts(start).contains(start.getString(R.string.enter_qr_key_option)));
    }

    @Test
    public void keyLogsInThroughOrganisationToMainTabs() {
        TopBarActivity companies = logInToCompanies(ANNA_KEY);
        waitUntil("company listed", () -> visibleTexts(companies).contains("Stand-in Company"));
        waitUntil("socket connected to the push host", SocketManager::isConnected);

        // the only organisation is chosen by the app itself
        MainActivity main = follow(MainActivity.class);
        assertEquals(1, App.getSettings().getSelectedCompanyId());
        assertEquals(5, main.getTabLayout().getTabCount());
        waitUntil("seeded channel listed", () -> visibleTexts(main).contains("General"));
    }

    /**
     * Each start fetches the trusted domains' certificates, stores them and pins them; a later start
     * reads the stored ones and the server's own certificate passes the pin.
     */
    @Test
    public void trustedCertificatesAreFetchedStoredAndPinned() throws Exception {
        logIn(ANNA_KEY);
        java.io.File stored = new java.io.File(App.getAppContext().getFilesDir(), "trustedCerts");
        waitUntil("certificates stored", stored::exists);
        assertTrue(new String(java.nio.file.Files.readAllBytes(stored.toPath())).contains("\"domain\":\"127.0.0.1\""));

        relaunch();
        MainActivity main = follow(MainActivity.class);
        waitUntil("channel listed", () -> visibleTexts(main).contains("General"));
    }

    @Test
    public void storedLoginOpensMainTabsDirectly() {
        logIn(ANNA_KEY);

        StartActivity start = relaunch();
        MainActivity main = follow(MainActivity.class);
        assertTrue(start.isFinishing());
        waitUntil("channel listed", () -> visibleTexts(main).contains("General"));
        settle(500); // the session check (/auth/check) has answered
        assertTrue(App.getSettings().isLoggedIn());
        assertNull(nextStarted(StartActivity.class));
    }

    @Test
    public void storedLoginWithRejectedSessionLogsOutToWelcome() {
        logIn(ANNA_KEY);
        closeAll();
        endSessionOnServer();

        // logged in: StartActivity opens the tabs and checks the session (/auth/check), which fails;
        // LogoutTask starts StartActivity anew
        startApp();
        StartActivity again = follow(StartActivity.class);
        waitForFragment(again, WelcomeFragment.class);
        assertFalse(App.getSettings().isLoggedIn());
    }

    @Test
    public void sessionEndedOnTheServerLogsOutTheRunningApp() {
        logIn(ANNA_KEY);
        endSessionOnServer();

        toBackground();
        toForeground(); // the app reloads its data: the server answers app_auth_not_ok
        StartActivity start = follow(StartActivity.class);
        waitForFragment(start, WelcomeFragment.class);
        assertFalse(App.getSettings().isLoggedIn());
    }

    /** The session ends on the server, as a logout from elsewhere ends it. */
    private void endSessionOnServer() {
        boolean[] done = new boolean[1];
        ApiProvider.getApiClient().getPushApi().logout(new LogoutRequest(), ok -> done[0] = ok, error -> { });
        waitUntil("session ended", () -> done[0]);
    }
}
