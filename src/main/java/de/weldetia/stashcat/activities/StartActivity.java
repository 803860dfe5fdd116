/*
 * Decides where the app goes at launch and refreshes the certificate trust store alongside. Once
 * the parent activity's startup hook fires, a StartupCheck runs. When it finishes, navigateOnStart
 * starts the certificate update on a background pool and then routes the user: to the main screen
 * after an optional session check, out through back handling, or to a welcome fragment. The
 * certificate update first restores trust from memory, a cached file or the built-in fallback
 * list. It then asks the server for the current list and, if it gets one, applies it and rewrites
 * the cache file. The routing does not wait for the certificate work; the two share the app
 * settings.
 */
package de.weldetia.stashcat.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.flavor_classes.FlavorStartActivity;
import de.weldetia.stashcat.fragments.WelcomeFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.NetworkUtils;
import de.weldetia.stashcat.settings2.LoginSettings;
import de.weldetia.stashcat.tasks.LogoutTask;
import de.weldetia.stashcat.tasks.checks.StartupCheck;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.app.EncryptedAppRequest;
import de.weldetia.stashcat_api.model.auth.DomainCertificate;
import de.weldetia.stashcat_api.utils.CertificateUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-Activity: lädt die vertrauenswürdigen Zertifikate und leitet je nach Anmeldestatus weiter.
 */
public class StartActivity extends FlavorStartActivity {

    /**
     * Built-in JSON array of domain certificate entries, imported only when neither the in-memory
     * list nor the cache file yields certificates. It is parsed with the same importTrustedDomains
     * call as the cache file, so it must keep the format that method accepts.
     */
    private final String fallbackCertificates =
            "[{\"id\":\"2\",\"domain\":\"*.chatservice.example\",\"certificate\":\"-----BEGIN CERTIFICATE-----\\r\\nMIIGTjCCBTagAwIBAgIQISOeljfCpzf8JwjvD\\/7OcTANBgkqhkiG9w0BAQsFADBB\\r\\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMdGhhd3RlLCBJbmMuMRswGQYDVQQDExJ0\\r\\naGF3dGUgU1NMIENBIC0gRzIwHhcNMTYwODEwMDAwMDAwWhcNMTcxMTA5MjM1OTU5\\r\\nWjCBgDELMAkGA1UEBhMCREUxFjAUBgNVBAgMDU5pZWRlcnNhY2hzZW4xFTATBgNV\\r\\nBAcMDExhbmRlc2JlcmdlbjEcMBoGA1UECgwTaGVpbmVraW5nbWVkaWEgR21iSDEL\\r\\nMAkGA1UECwwCSVQxFzAVBgNVBAMMDiouc3Rhc2hjYXQuY29tMIIBIjANBgkqhkiG\\r\\n9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwjuxUWpS+keKV9qf+BPsvi10piGBLohumPGS\\r\\no5UfvxLWmG1G5SHwd9L0AnZdpDWBQGywjFEhcx\\/fpKSBc0tEgvIBTHAkUSqEjFlC\\r\\nEzEAu+6\\/vRK3L5P26BFtU9CcmueTEatILYVD\\/F+zMzGzlYSzCVXYX+9IMsLWKydF\\r\\nQXbPHqNjCTVNtYP11s46DYv+JKCA7SbpqSprKVSEUeyUWTyBkkdulYZyjM6l6+Hx\\r\\n5ZkkPRA3698pYSzqVnPSSVbBJ3mTrsWKu7QWZop1JTC9bddQ3GMum18RuNzO3qzb\\r\\ndsR56orOyvl6hf1\\/mNRbKO7py+1iXVRghDK5P5SM7aZ9qGvTswIDAQABo4IDADCC\\r\\nAvwwJwYDVR0RBCAwHoIOKi5zdGFzaGNhdC5jb22CDHN0YXNoY2F0LmNvbTAJBgNV\\r\\nHRMEAjAAMG4GA1UdIARnMGUwYwYGZ4EMAQICMFkwJgYIKwYBBQUHAgEWGmh0dHBz\\r\\nOi8vd3d3LnRoYXd0ZS5jb20vY3BzMC8GCCsGAQUFBwICMCMMIWh0dHBzOi8vd3d3\\r\\nLnRoYXd0ZS5jb20vcmVwb3NpdG9yeTAOBgNVHQ8BAf8EBAMCBaAwHwYDVR0jBBgw\\r\\nFoAUwk9IV\\/zRT5rAXTh9DgXb2S61UmAwKwYDVR0fBCQwIjAgoB6gHIYaaHR0cDov\\r\\nL3RqLnN5bWNiLmNvbS90ai5jcmwwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUF\\r\\nBwMCMFcGCCsGAQUFBwEBBEswSTAfBggrBgEFBQcwAYYTaHR0cDovL3RqLnN5bWNk\\r\\nLmNvbTAmBggrBgEFBQcwAoYaaHR0cDovL3RqLnN5bWNiLmNvbS90ai5jcnQwggF+\\r\\nBgorBgEEAdZ5AgQCBIIBbgSCAWoBaAB3AN3rHSt6DU+mIIuBrYFocH4ujp0B1VyI\\r\\njT0RxM227L7MAAABVnLpO8gAAAQDAEgwRgIhANXCA7wqj+HD9DjL7qSdYI\\/2cQRK\\r\\nRxnWmOOTZGGDHzukAiEAjimiJm7VtQ+bams67doOwQ8d762H4626UL2sBtJbq34A\\r\\ndQCkuQmQtBhYFIe7E6LMZ3AKPDWYBPkb37jjd80OyA3cEAAAAVZy6TwGAAAEAwBG\\r\\nMEQCICOEf\\/FgMFo1eeFRyP5pHkyiSSiv4KCdW9MWsoZZpqkhAiAcTYC4YvbXqKu\\/\\r\\nDqgSc2GILhL\\/6jRG2fxpzhp1qJSPdgB2AGj2mPgfZIK+OozuuSgdTPxxUV1nk9RE\\r\\n0QpnrLtPT\\/vEAAABVnLpPAYAAAQDAEcwRQIgR+wepSnUb4dkLCZvcv5szq4CWQxh\\r\\nAty6twRjJCEnUm8CIQD7KfBw4eAPQ0yj6GiC2HONy5CuDn22LnjIxQtQcX0NFDAN\\r\\nBgkqhkiG9w0BAQsFAAOCAQEABfx5s\\/jJB5lqBCevQywWDR4DEl0jFpjoZlcZPTRa\\r\\nWgJQnZV0uIKCXPnuPeoj\\/5AifMQsGd3AiCjNFjXXet25uRbCTpUrnSGA7HCicBJv\\r\\n3akyRcLWCz7MKBhNIUUgJ\\/2sdWJNc+HEkX5e5ZKFOYaw5rbRV9kb1Zx9QTT8ulRM\\r\\n+2sywL1ud9TNUh3F8yvvvW+8e3THgdHKVFwL94R02\\/fUPMbs+\\/Xy\\/Quko7BinHw5\\r\\neJY6KhQWyRyIjmxqxMxWYtCNXeTBbKzB8dujnvRmsSji0V+4e9N8nrqWIKxIkEif\\r\\nYyeiIOsyLdJ+PyhpbChnqk9nZigYi4K\\/CVs8KbA2G2W+ZQ==\\r\\n-----END CERTIFICATE-----\",\"added\":\"1484579918\",\"change\":\"1484579918\",\"expiry\":\"1510271999\"},{\"id\": \"4\",\n\"domain\": \"*.chatservice.example\",\n\"certificate\": \"-----BEGIN CERTIFICATE-----\nMIIGTjCCBTagAwIBAgIQesy5YzIbZSrYexv3FhdDTzANBgkqhkiG9w0BAQsFADBB\nMQswCQYDVQQGEwJVUzEVMBMGA1UEChMMdGhhd3RlLCBJbmMuMRswGQYDVQQDExJ0\naGF3dGUgU1NMIENBIC0gRzIwHhcNMTcwODIxMDAwMDAwWhcNMTgxMTIwMjM1OTU5\nWjCBgDELMAkGA1UEBhMCREUxFjAUBgNVBAgMDU5pZWRlcnNhY2hzZW4xFTATBgNV\nBAcMDExhbmRlc2JlcmdlbjEcMBoGA1UECgwTaGVpbmVraW5nbWVkaWEgR21iSDEL\nMAkGA1UECwwCSVQxFzAVBgNVBAMMDiouc3Rhc2hjYXQuY29tMIIBIjANBgkqhkiG\n9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwjuxUWpS+keKV9qf+BPsvi10piGBLohumPGS\no5UfvxLWmG1G5SHwd9L0AnZdpDWBQGywjFEhcx/fpKSBc0tEgvIBTHAkUSqEjFlC\nEzEAu+6/vRK3L5P26BFtU9CcmueTEatILYVD/F+zMzGzlYSzCVXYX+9IMsLWKydF\nQXbPHqNjCTVNtYP11s46DYv+JKCA7SbpqSprKVSEUeyUWTyBkkdulYZyjM6l6+Hx\n5ZkkPRA3698pYSzqVnPSSVbBJ3mTrsWKu7QWZop1JTC9bddQ3GMum18RuNzO3qzb\ndsR56orOyvl6hf1/mNRbKO7py+1iXVRghDK5P5SM7aZ9qGvTswIDAQABo4IDADCC\nAvwwJwYDVR0RBCAwHoIOKi5zdGFzaGNhdC5jb22CDHN0YXNoY2F0LmNvbTAJBgNV\nHRMEAjAAMG4GA1UdIARnMGUwYwYGZ4EMAQICMFkwJgYIKwYBBQUHAgEWGmh0dHBz\nOi8vd3d3LnRoYXd0ZS5jb20vY3BzMC8GCCsGAQUFBwICMCMMIWh0dHBzOi8vd3d3\nLnRoYXd0ZS5jb20vcmVwb3NpdG9yeTAOBgNVHQ8BAf8EBAMCBaAwHwYDVR0jBBgw\nFoAUwk9IV/zRT5rAXTh9DgXb2S61UmAwKwYDVR0fBCQwIjAgoB6gHIYaaHR0cDov\nL3RqLnN5bWNiLmNvbS90ai5jcmwwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUF\nBwMCMFcGCCsGAQUFBwEBBEswSTAfBggrBgEFBQcwAYYTaHR0cDovL3RqLnN5bWNk\nLmNvbTAmBggrBgEFBQcwAoYaaHR0cDovL3RqLnN5bWNiLmNvbS90ai5jcnQwggF+\nBgorBgEEAdZ5AgQCBIIBbgSCAWoBaAB2AN3rHSt6DU+mIIuBrYFocH4ujp0B1VyI\njT0RxM227L7MAAABXgVqRnQAAAQDAEcwRQIhAIxHUwiesHgYALzrb6gMoZ3SuSyT\nt9um2V1pPegLIm0AAiAhPiRYPxmTuA7tBtY80N779qQ+br/PEVTdHJ/ohnXxtgB2\nAKS5CZC0GFgUh7sTosxncAo8NZgE+RvfuON3zQ7IDdwQAAABXgVqRqkAAAQDAEcw\nRQIhAJ9AOckxGbH5fOZigwYguyyPRegiavwQFl5oxBhx/qpVAiBGSZiAXF6fEGhP\nKonW5kefB9bCCvdHw9QDIAkT/UOEfwB2AO5Lvbd1zmC64UJpH6vhnmajD35fsHLY\ngwDEe4l6qP3LAAABXgVqSGUAAAQDAEcwRQIhAL/dZ2758JK1etJWitJThbO2FDf8\nzp5YVtc3ltdOdPV/AiAetSYNKgYuoWxp81oYNRvvOEFljetMnrZrnOijmsknNjAN\nBgkqhkiG9w0BAQsFAAOCAQEAdtg62T16qZdefTpYntIFVjFm2zcoSa4tr/m2ZqdE\nqQRFJ7tfSMs/if0W46a0SU5Z8dC2TLpc/uI0sGg1iZG1vnFrPXlx7+H2c5CgbbpF\nkv6pNLguPg8FuObUGrEYOOtt66HnbpIQXBjn3iWRtHovi8Riat3xOEJBMoQVnxyd\nEfMT1e2mvMWKY8CZCiOgTzbCbRfvcL9gppSShc8T4Eh1yAa+roVCMhR0oHazsrB5\nWYwvkbDdDtDYM67nkECoSol5aaU5qoeWXgKWqMNaif+rgzPAvVPKo9wqJ2fR9bqD\n9zyFhcZgkEKPfa5SYyxmKKgh/LUCjelNxJRfLsOW5adQeg==\n-----END CERTIFICATE-----\",\n\"added\": \"1484579918\",\n\"change\": \"1484579918\",\n\"expiry\": \"1510271999\"\n}]";

    /**
     * Parent hook that starts the launch flow; everything else in this class follows from the
     * startup check started here.
     */
    @Override
    protected void onStartupReady() {
        runStartupChecks();
    }

    /**
     * Startet den {@link StartupCheck} und ruft danach {@link #navigateOnStart()} auf.
     */
    private void runStartupChecks() {
        // navigateOnStart is passed as the finish callback, so routing and the certificate update
        // happen only after the check reports completion.
        new StartupCheck(this)
                .onFinished(this::navigateOnStart)
                .start();
    }

    /**
     * Prüft ceckt mit einer ab:<br/>
     * <ul>
     * <li>Wurde schon eingeloggt? (also es existieren Account Daten)</li>
     * <li>Muss eine Anmeldung durchgeführt werden?</li>
     * </ul>
     * ggf. wird in der View :
     * {@link #showWelcomeFragment()}, {@link #checkSession()}, {@link #openMainActivity()} getan
     */
    private void navigateOnStart() {
        // Runs on a pool thread and returns at once, so routing below never waits for certificates
        // to load or download.
        updateTrustedCerts();
        // The foreground flag is read and then cleared straight away, so it affects only this one
        // launch decision.
        boolean wasForeground = App.wasInForeground();
        App.setWasInForeground(false);
        ViewUtils.runSafely(this, () -> {
            // Three cases: logged in and previously in the foreground opens the main screen;
            // logged in otherwise only triggers back handling; not logged in ensures a welcome
            // fragment is shown.
            if (App.getSettings().isLoggedIn() && wasForeground) {
                // The session check is skipped offline, but the main screen opens either way; a
                // failed check can still log the user out later from its callback.
                if (NetworkUtils.isConnected(getActivity()))
                    checkSession();
                openMainActivity();
            } else if (App.getSettings().isLoggedIn()) {
                onBackPressed();
            } else {
                // A null or empty fragment list means nothing is on screen yet, so the welcome
                // fragment is added directly.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments == null || fragments.size() <= 0) {
                    showWelcomeFragment();
                    return;
                }
                // If a WelcomeFragment is already attached, for example after a recreated
                // activity, nothing is added, so a second copy never stacks up.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof WelcomeFragment) {
                        return;
                    }
                }
                showWelcomeFragment();
            }
        });
    }

    /**
     * Diese Fuktion lädt die benötigen Zertifkate auf einem {@link AsyncTask#THREAD_POOL_EXECUTOR} nach.<br/>
     * Die Zertifikate werden Store auf der Festplatte. Sollte es nun irgendwo zu Fehlern beim laden kommen, so
     * werden die Standardzertifikate über {@link #fallbackCertificates} geladen.
     */
    private void updateTrustedCerts() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Stored versions below this number force the cached certificate file to be discarded
            // once. For example, a stored version of 1 gives updateRequired true here.
            int updateTrustedCertsVersion = 2;
            boolean certsLoaded = false;

            ArrayList<DomainCertificate> certList = CertificateUtils.getTrustedDomains();
            String keystorePW = App.getSettings().getKeystorePassword();
            LoginSettings settings = App.getSettings().getLoginSettings();
            boolean updateRequired = (settings.getTrustedCertsVersion() < updateTrustedCertsVersion); //update conditions

            // The restore block runs when an update is forced or memory holds no certificates.
            // Otherwise the in-memory list is reapplied in the else branch.
            if (updateRequired || certList == null || certList.size() <= 0) {
                File certfile = new File(getFilesDir(), "trustedCerts");

                if (updateRequired) {
                    // File.delete returns false when the file is missing, so the stored version is
                    // raised only after a file was actually removed. Until then every launch
                    // retries the deletion.
                    boolean ret = certfile.delete();
                    StashLog.d(tag, "tried to reset/update keystore: %b", ret);
                    if (ret) {
                        settings.setTrustedCertsVersion(updateTrustedCertsVersion);
                    }
                } else if (certfile.exists()) {
                    try {
                        byte[] trustedCerts = FileCacheUtils.readFile(certfile);
                        if (trustedCerts != null) {
                            String trustedCertsStr = new String(trustedCerts, "UTF-8");

                            // certsLoaded takes the import result, so a failed import, a null read
                            // or either caught exception all leave it false and lead to the
                            // fallback.
                            certsLoaded = CertificateUtils.importTrustedDomains(new JSONArray(trustedCertsStr), keystorePW);
                        }
                    } catch (IOException e) {
                        StashLog.e(tag, "cert reading:", e);
                    } catch (JSONException e) {
                        StashLog.e(tag, "json creation:", e);
                    }
                }

                if (!certsLoaded) {
                    try {
                        StashLog.w(tag, "using fallback certs");
                        // The result of this import is ignored; a parse error is only logged.
                        CertificateUtils.importTrustedDomains(new JSONArray(fallbackCertificates), keystorePW);
                    } catch (JSONException e) {
                        StashLog.e(tag, "jsoncreation:", e);
                    }
                }
            } else {
                CertificateUtils.applyTrustedDomains(certList, keystorePW);
            }

            ApiClient apiClient = ApiProvider.getApiClient();

            // Runs after every restore path, so the server's list always gets the final say when
            // it arrives.
            apiClient.getPushApi()
                    .fetchTrustedDomains(domains -> {
                        // An empty server list changes nothing, which keeps the certificates
                        // restored above and the existing cache file.
                        if (domains.size() > 0) {
                            // The keystore password is read again here rather than reusing
                            // keystorePW, since this callback can run later than the code above.
                            CertificateUtils.applyTrustedDomains(domains, App.getSettings().getKeystorePassword());
                            // Storing the list in memory lets the next launch take the
                            // applyTrustedDomains branch without touching the file.
                            CertificateUtils.setTrustedDomains(domains);

                            JSONArray arr = new JSONArray();
                            for (DomainCertificate dom : domains) {
                                JSONObject json = dom.toJson();
                                // Entries whose toJson returns null are left out of the cache file
                                // but are still applied from the in-memory list.
                                if (json != null)
                                    arr.put(json);
                            }
                            File certfile = new File(getFilesDir(), "trustedCerts");
                            try {
                                // This file is what the restore block reads back when memory is
                                // empty, so its format must match what importTrustedDomains
                                // parses.
                                FileCacheUtils.writeFile(certfile, arr.toString());
                                StashLog.d(tag, "wrote latest cert store");
                            } catch (IOException e) {
                                StashLog.e(tag, "certwriting:", e);
                            }
                        }
                    }, error -> StashLog.e(tag, "getCert onError: %s", error.getSubtitle()));
        });
    }

    /**
     * Prüft die momentane Session über die API und führt bei
     * nicht erfolgreichem Check über {@link LogoutTask} eine Abmeldung durch
     */
    private void checkSession() {
        ApiClient apiClient = ApiProvider.getApiClient();
        // The flag passed to EncryptedAppRequest is forwarded unchanged.
        EncryptedAppRequest appRequest = new EncryptedAppRequest(false);

        // Created up front but started only when the server answers with false; API errors go to
        // ComponentUtils.handleApiError and do not log the user out.
        LogoutTask sessionValidator = new LogoutTask(this);

        apiClient
                .getPushApi()
                .checkAuth(appRequest, success -> {
                    if (!success) {
                        StashLog.e(tag, "Check fail");
                        sessionValidator.start();
                    }
                }, ComponentUtils::handleApiError);
    }

    /**
     * Leerent die Animationen und öffnet die {@link MainActivity}
     */
    private void openMainActivity() {
        // Zero window animations plus overridePendingTransition(0, 0) make the switch to the main
        // screen instant.
        getWindow().setWindowAnimations(0);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        // Finishing removes this activity, so pressing back in MainActivity does not return to the
        // start screen.
        finish();
    }

    /**
     * Zeigt ein {@link WelcomeFragment} an.
     */
    private void showWelcomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        WelcomeFragment loginFragment = new WelcomeFragment();

        // The layout must be set before the transaction so that R.id.container exists as the
        // replace target.
        setContentView(R.layout.activity_start);
        // replace removes any fragment already in the container; the screen name doubles as the
        // fragment tag.
        fm.beginTransaction()
                .replace(R.id.container, loginFragment, loginFragment.getScreenName())
                .commitAllowingStateLoss(); // the app may have gone to the background before this posted step
    }

    /**
     * Adds nothing to the default back handling; navigateOnStart calls it for logged-in users who
     * were not in the foreground.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup beyond the superclass is left to the startup hook above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
