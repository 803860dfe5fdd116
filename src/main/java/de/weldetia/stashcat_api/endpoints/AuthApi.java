package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.utils.CertificateUtils;
import de.weldetia.stashcat_api.model.auth.DomainCertificate;
import de.weldetia.stashcat_api.model.auth.UserInfo;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.app.AuthRequest;
import de.weldetia.stashcat_api.request.app.EncryptedAppRequest;
import de.weldetia.stashcat_api.request.app.LoginRequest;
import de.weldetia.stashcat_api.request.app.LogoutRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * REST - API zur Authentifizierung eines Nutzers in der API.
 */
public class AuthApi
{
    private final ConnectionManager client;
    private final String baseUrl;

    /**
     * Konstruktor der Klasse AuthApi.
     *
     * Über diesen Konstruktor erhält man den nötigen Zugriff.
     *
     * @param client  Instanz des Clients.
     * @param baseUrl String mit der zugehörigen URL.
     */
    protected AuthApi(ConnectionManager client, String baseUrl)
    {
        this.client = client;
        // Only baseUrl is checked here; a null or empty value fails at construction so that every
        // endpoint can append its path directly. For example, a baseUrl of "B" gives
        // "B/auth/check". The client is stored without a check.
        if (baseUrl == null || baseUrl.isEmpty()) throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        this.baseUrl = baseUrl;
    }

    /**
     * Ruft eine Liste mit vertrauenswürdigen Domains auf.
     * <p>
     * API-Call: /auth/trusted_domains <br>
     * </p>
     *
     * @param resultCallback Succesrückmeldung
     * @param errorCallback  Errorrückmeldung
     */
    public void fetchTrustedDomains(final TrustedDomainsCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        // This call uses the trusted-domains host of ApiSettings instead of baseUrl and sends no
        // request object (null), unlike the other calls in this class.
        String url = "https://" + ApiSettings.getTrustedDomainsHost() + "/auth/trusted_domains";
        client.execute(url, null, new SignedRequestTask.CallbackPair(
                jsonResult -> {
                    // optJSONArray yields null when "domains" is missing or is not an array, and
                    // that value is passed on to parseTrustedDomains unchanged.
                    ArrayList<DomainCertificate> domains = CertificateUtils.parseTrustedDomains(
                            jsonResult.optJSONArray("domains")
                    );
                    resultCallback.onResult(domains);
                },
                errorCallback));
    }

    /**
     * Receives the parsed domain certificates from fetchTrustedDomains.
     */
    public interface TrustedDomainsCallback
    {
        void onResult(ArrayList<DomainCertificate> domains);
    }

    /**
     * Überprüft, ob der eigene Nutzer weiterhin angemeldet ist.
     * <p>
     * API-Call: /auth/check <br>
     * </p>
     *
     * @param requestBuilder EncryptedAppRequest für die zugehörige Anfrage
     * @param resultCallback Succesrückmeldung (angemeldet / nicht mehr angemeldet)
     * @param errorCallback  Errorrückmeldung
     */
    public void checkAuth( final EncryptedAppRequest requestBuilder, final CheckAuthCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/auth/check";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(
                jsonResult -> {
                    // optBoolean returns false when "success" is missing or not a boolean. A
                    // malformed reply therefore reads the same as "not logged in".
                    resultCallback.onResult((jsonResult.optBoolean("success")));
                },
                errorCallback));
    }

    public interface CheckAuthCallback
    {
        void onResult(boolean loggedIn);
    }

    /**
     * Meldet den eigenen Nutzer ab.
     * <p>
     * API-Call: /auth/logout <br>
     * </p>
     *
     * @param requestBuilder LogoutRequest für die zugehörige Anfrage
     * @param resultCallback Succesrückmeldung (true / false)
     * @param errorCallback  Errorrückmeldung
     */
    public void logout(final LogoutRequest requestBuilder, final AuthApi.LogoutCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/auth/logout";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(
                jsonResult -> {
                    // Same rule as checkAuth: a missing or non-boolean "success" is reported as
                    // false.
                    resultCallback.onResult((jsonResult.optBoolean("success")));
                },
                errorCallback));
    }

    public interface LogoutCallback
    {
        void onResult(boolean loggedOut);
    }

    /**
     * Login in dieser API als eingegebener Nutzer.
     * <p>
     * API-Call: /auth/login <br>
     * </p>
     *
     * @param requestBuilder LoginRequest für die zugehörige Anfrage
     * @param resultCallback Succesrückmeldung (eigener Nutzer und Client-Key)
     * @param errorCallback  Errorrückmeldung, auch wenn keine Nutzerdaten geliefert wurden
     */
    public void login(final LoginRequest requestBuilder, final AuthApi.LoginCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        final String url = baseUrl + "/auth/login";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            // A reply without a "userinfo" object goes to errorCallback, so resultCallback only
            // gets a UserInfo built from real data. "client_key" is read with optString, so a
            // missing key does not stop the result callback.
            final JSONObject userInfo = result.optJSONObject("userinfo");
            if (userInfo != null)
                    resultCallback.onResult(new UserInfo(userInfo),
                            result.optString("client_key"));
                else errorCallback.onResult(new ContentInfo("JsonObject for userinfo was null", url));
        }, errorCallback));
    }

    /**
     * Shared by login and loginThirdParty, which parse the reply the same way.
     */
    public interface LoginCallback
    {
        void onResult(UserInfo userInfo, String clientKey);
    }

    /**
     * Login in dieser API als Nutzer anderer Plattformen.
     * <p>
     * API-Call: /auth/thirdparty <br>
     * </p>
     *
     * @param requestBuilder AuthRequest für die zugehörige Anfrage
     * @param resultCallback Succesrückmeldung (eigener Nutzer und Client-Key)
     * @param errorCallback  Errorrückmeldung, auch wenn keine Nutzerdaten geliefert wurden
     */
    public void loginThirdParty(final AuthRequest requestBuilder, final LoginCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        // url is only used as the source in the error report. The request builds the same address
        // again.
        final String url = baseUrl + "/auth/thirdparty";
        client.execute(baseUrl + "/auth/thirdparty", requestBuilder, new SignedRequestTask.CallbackPair(
                result -> {
                    // Same rule as login: without "userinfo" the errorCallback fires instead of
                    // resultCallback.
                    JSONObject userInfo = (JSONObject) result.optJSONObject("userinfo");
                    if (userInfo != null)
                        resultCallback.onResult(new UserInfo(userInfo), result.optString("client_key"));
                    else errorCallback.onResult(new ContentInfo("JsonObject for userinfo was null", url));
                },
                errorCallback));
    }
}
