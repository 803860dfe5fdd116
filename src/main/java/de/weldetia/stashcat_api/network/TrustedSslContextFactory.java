package de.weldetia.stashcat_api.network;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.auth.DomainCertificate;
import de.weldetia.stashcat_api.security.CombinedTrustManager;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Builds an SSL context that trusts the certificates of the trusted domains in addition to the
 * default trust: the certificates go into a key store, which a CombinedTrustManager checks after
 * the default trust manager.
 */
public class TrustedSslContextFactory
{
    private static final String TAG = TrustedSslContextFactory.class.getSimpleName();

    /**
     * @param applyToClients true sets the context on the primary and the push client of ApiSettings
     * @return the context, or null when it could not be built (the clients stay unchanged)
     */
    public static SSLContext initTrustedSSLContext(ArrayList<DomainCertificate> domains, boolean applyToClients)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            for (DomainCertificate domain : domains)
            {
                if (domain.getCertificate() != null)
                {
                    keyStore.setCertificateEntry(domain.getId() + "-" + domain.getDomain(), domain.getCertificate());
                }
            }
            CombinedTrustManager trustManager = new CombinedTrustManager(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);

            if (applyToClients)
            {
                ApiSettings.setPrimaryClient(ApiSettings.getPrimaryClient().newBuilder()
                        .sslSocketFactory(context.getSocketFactory(), trustManager).build());
                ApiSettings.setPushClient(ApiSettings.getPushClient().newBuilder()
                        .sslSocketFactory(context.getSocketFactory(), trustManager).build());
            }
            return context;
        }
        catch (GeneralSecurityException | IOException e)
        {
            StashLog.e(TAG, "initTrustedSSLContext", e);
            return null;
        }
    }
}
