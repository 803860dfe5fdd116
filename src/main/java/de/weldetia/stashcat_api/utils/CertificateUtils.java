package de.weldetia.stashcat_api.utils;

import c.g;
import c.x;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.auth.DomainCertificate;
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
            g.a_2 mapBuilder = new g.a_2();
            for (DomainCertificate domainCertificate : trustedDomains)
            {
                mapBuilder.a(domainCertificate.getDomain(), g.a(domainCertificate.getCertificate()));
            }
            x.a_2 primaryBuilder = ApiSettings.getPrimaryClient().z().a(mapBuilder.a());
            x.a_2 pushBuilder = ApiSettings.getPushClient().z().a(mapBuilder.a());
            ApiSettings.setPrimaryClient(primaryBuilder.a());
            ApiSettings.setPushClient(pushBuilder.a());
            return true;
        }
        else
        {
            StashLog.w("CertificateUtils", "applyTrustedDomains: keystore is empty");
            return false;
        }
    }
}
