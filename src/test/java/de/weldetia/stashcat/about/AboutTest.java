/*
 * Drives the about screen the way a user reaches it, then checks each row's effect: text put on
 * the clipboard, the asset page a WebView was told to load, a log file arriving in the user's
 * cloud storage on the server, and a typed server address being checked and saved. Server-side
 * results are read through a Peer session of the same user. Web pages are checked by the URL
 * Robolectric's WebView shadow recorded and by opening the asset directly.
 */
package de.weldetia.stashcat.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;

import de.weldetia.stashcat.AppHarness;
import de.weldetia.stashcat.Peer;
import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.MainActivity;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.preferences.ServerUrlFragment;
import de.weldetia.stashcat_api.ApiSettings;

/** Main tabs → options menu → About: contact, legal pages, licences, log export, server URL. */
public class AboutTest extends AppHarness {

    /**
     * Shared entry for the tests: logs in, picks the about item from the main options menu, and
     * waits until the started TopBarActivity shows AboutFragment, so callers can click its rows at
     * once.
     */
    TopBarActivity openAbout(String key) {
        MainActivity main = logIn(key);
        clickMenu(main, R.id.action_about);
        TopBarActivity about = follow(TopBarActivity.class);
        waitForFragment(about, AboutFragment.class);
        return about;
    }

    /**
     * Robolectric renders nothing here; the WebView shadow only records the URL last handed to it,
     * which is what the tests compare.
     */
    static String loadedUrl(TopBarActivity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsVersionContactLegalPagesAndLicences() throws Exception {
        TopBarActivity a = openAbout("LOGIN-BERND-2b81d4");
        assertTrue(visibleTexts(a).contains("Stashcat 1.0"));
        click(a, R.id.ll_phone);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The phone row copies the phone string resource to the clipboard, and the first clip item
        // must match it exactly.
        assertEquals(a.getString(R.string.phone), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(a, R.id.ll_privacy);
        waitForFragment(a, WebViewFragment.class);
        assertEquals("file:///android_asset/about/privacy.html", loadedUrl(a, R.id.webView));
        // AssetManager.open throws when the file is absent, so opening and closing it proves the
        // page the WebView was pointed at ships with the app.
        a.getAssets().open("about/privacy.html").close();
        back();
        waitForFragment(a, AboutFragment.class);
        click(a, R.id.ll_licenses);
        waitUntil("licence list", () -> visibleTexts(a).contains("AboutLibraries"));
    }

    @Test
    public void logsAreExportedToACloudFolder() throws Exception {
        TopBarActivity a = openAbout("LOGIN-CLARA-95e0f1");
        click(a, R.id.ll_log_export);
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL); // "Dateiablage": the cloud
        Peer clara = peer("LOGIN-CLARA-95e0f1");
        waitUntil("log uploaded into stashcat_exports", () -> {
            try {
                JSONArray folders = clara.call("/folder/get", "type", "personal", "type_id", "3")
                        .getJSONObject("content").getJSONArray("folder");
                // No folder yet means the export has not reached the server; returning false
                // reports not yet, and the wait tries again.
                if (folders.length() == 0) {
                    return false;
                }
                // Once a folder exists it must be the export folder; a wrong name fails at once
                // instead of being retried.
                assertEquals("stashcat_exports", folders.getJSONObject(0).getString("name"));
                JSONArray files = clara.call("/folder/get", "type", "personal", "type_id", "3", "folder_id",
                        folders.getJSONObject(0).getString("id")).getJSONObject("content").getJSONArray("files");
                return files.length() > 0 && files.getJSONObject(0).getString("name").startsWith("log-");
            } catch (java.io.IOException | org.json.JSONException e) {
                // A failed call or a malformed answer becomes a test failure instead of a silent
                // false.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void encryptionInfoOpensAsTheKeyDialogStartsIt() throws Exception {
        // the only entry is the info icon of the key set-up dialog, which this build never shows
        TopBarActivity info = launch(TopBarActivity.class, new Intent(App.getAppContext(), TopBarActivity.class)
                .putExtra("targetFragment", EncryptionInfoFragment.class));
        waitForFragment(info, EncryptionInfoFragment.class);
        assertEquals("file:///android_asset/about/encryption.html", loadedUrl(info, R.id.wv_encryption_info));
        info.getAssets().open("about/encryption.html").close();
    }

    /** The hidden row of the about screen → the server screen: the host typed and its check started. */
    private TopBarActivity checkServerAddress(String host) {
        TopBarActivity a = openAbout(ANNA_KEY);
        // The config row is not visible, yet performClick still runs its click listener, which
        // reaches the server screen as the hidden row does.
        assertFalse(a.findViewById(R.id.ll_config).isShown());
        a.findViewById(R.id.ll_config).performClick();
        waitForFragment(a, ServerUrlFragment.class);
        waitUntil("advanced fields", () -> a.findViewById(R.id.editText_advanced_api).isShown());
        type(a, R.id.editText_advanced_api, host);
        click(a, R.id.iv_api_ip_check);
        return a;
    }

    @Test
    public void serverAddressFromTheHiddenRowIsCheckedSavedAndLogsOut() {
        String sameServer = server.apiHost().replace("127.0.0.1", "localhost");
        TopBarActivity a = checkServerAddress(sameServer);
        waitUntil("host answered ok", () -> {
            // The check icon tinted with the state_ok colour is how the test sees that the typed
            // host answered.
            ColorFilter mark = ((ImageView) a.findViewById(R.id.iv_api_ip_check)).getColorFilter();
            return mark instanceof PorterDuffColorFilter && ((PorterDuffColorFilter) mark).getColor() == a.getColor(R.color.state_ok);
        });
        click(a, R.id.action_apply);
        // Applying a new address logs out: the app restarts at StartActivity, which shows the
        // welcome screen.
        StartActivity start = follow(StartActivity.class);
        waitForFragment(start, WelcomeFragment.class);
        assertEquals(sameServer, App.getSettings().getAdvancedApiIp());
        assertEquals(sameServer, ApiSettings.getApiHost());
    }

    @Test
    public void leavingTheServerScreenWhileTheCheckRunsKeepsTheAppRunning() {
        TopBarActivity a = checkServerAddress(server.apiHost().replace("127.0.0.1", "localhost"));
        back();
        waitForFragment(a, AboutFragment.class);
        settle(2000); // the answer and the check's 500 ms delay come after the screen is gone
        // Not finishing after the late answer shows the check did not close the about screen.
        assertFalse(a.isFinishing());
    }
}
