/*
 * Turns a JSON array of domain and certificate records into DomainCertificate objects and keeps
 * the latest non-empty list in a static field. It then rebuilds the primary and push OkHttp
 * clients with a CertificatePinner built from that list. It also passes the list to
 * TrustedSslContextFactory. The flow is importTrustedDomains, then parseTrustedDomains, then
 * applyTrustedDomains.
 */
package de.weldetia.stashcat_api.utils;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.auth.DomainCertificate;
import de.weldetia.stashcat_api.network.TrustedSslContextFactory;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertificateUtils
{
    private static ArrayList<DomainCertificate> trustedDomains = new ArrayList<>();

    public static ArrayList<DomainCertificate> getTrustedDomains()
    {
        return trustedDomains;
    }

    public static ArrayList<DomainCertificate> parseTrustedDomains(JSONArray docs)
    {
        ArrayList<DomainCertificate> trustedDomains = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++)
        {
            // optJSONObject returns null for entries that are not objects, and those entries are
            // skipped. For example, an array holding an object, a number and another object yields
            // two certificates.
            JSONObject doc = docs.optJSONObject(i);
            if (doc != null)
            {
                trustedDomains.add(new DomainCertificate(doc));
            }
        }
        return trustedDomains;
    }

    public static void setTrustedDomains(ArrayList<DomainCertificate> trustedDomains)
    {
        CertificateUtils.trustedDomains = trustedDomains;
    }

    public static boolean importTrustedDomains(JSONArray docs, String pushHost)
    {
        ArrayList<DomainCertificate> trustedDomains = CertificateUtils.parseTrustedDomains(docs);
        // An empty parse leaves the stored list as it was; applyTrustedDomains then returns false
        // and both clients stay unchanged.
        if (trustedDomains.size() > 0)
        {
            CertificateUtils.trustedDomains = trustedDomains;
        }
        return CertificateUtils.applyTrustedDomains(trustedDomains, pushHost);
    }

    public static boolean applyTrustedDomains(ArrayList<DomainCertificate> trustedDomains, String pushHost)
    {
        if (trustedDomains.size() > 0)
        {
            CertificatePinner.Builder mapBuilder = new CertificatePinner.Builder();
            for (DomainCertificate domainCertificate : trustedDomains)
            {
                // Repeating a domain adds another pin for it, and a connection to that domain is
                // accepted if any one of its pins matches.
                mapBuilder.add(domainCertificate.getDomain(), CertificatePinner.pin(domainCertificate.getCertificate()));
            }
            // newBuilder copies the current client's settings, so only the pinner changes.
            // setPrimaryClient also installs the result as socket.io's default.
            OkHttpClient.Builder primaryBuilder = ApiSettings.getPrimaryClient().newBuilder().certificatePinner(mapBuilder.build());
            OkHttpClient.Builder pushBuilder = ApiSettings.getPushClient().newBuilder().certificatePinner(mapBuilder.build());
            ApiSettings.setPrimaryClient(primaryBuilder.build());
            ApiSettings.setPushClient(pushBuilder.build());
            // The pinned certificates are also trusted, next to the default trust.
            TrustedSslContextFactory.initTrustedSSLContext(trustedDomains, true);
            return true;
        }
        else
        {
            StashLog.w("CertificateUtils", "applyTrustedDomains: keystore is empty");
            return false;
        }
    }
}
