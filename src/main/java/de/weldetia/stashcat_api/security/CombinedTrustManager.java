/*
 * Checks certificate chains first against the platform's default trust store. When that check
 * rejects a chain, it checks again with a trust manager built from the given key store. Both trust
 * managers come from the same factory method, and the accepted issuers are the two lists joined.
 */
package de.weldetia.stashcat_api.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CombinedTrustManager implements X509TrustManager
{
   private static final String TAG = CombinedTrustManager.class.getSimpleName();
   private X509TrustManager defaultTrustManager;
   private X509TrustManager customTrustManager;

   public CombinedTrustManager(KeyStore keyStore) throws KeyStoreException
   {
      try
      {
         // A null key store makes TrustManagerFactory.init use the platform's default trust
         // material.
         defaultTrustManager = createTrustManager(null);
         customTrustManager = createTrustManager(keyStore);
      }
      catch(NoSuchAlgorithmException e)
      {
         e.printStackTrace();
      }
   }

   private X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException
   {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
      factory.init(store);

      // Takes the first trust manager from the factory and casts it to X509TrustManager.
      return (X509TrustManager) factory.getTrustManagers()[0];
   }

   @Override
   public void checkClientTrusted(X509Certificate[] x509Certificates, String s)
         throws CertificateException
   {
      try
      {
         defaultTrustManager.checkClientTrusted(x509Certificates, s);
      }
      catch(CertificateException cer)
      {
         // Reached only when the default check throws. Any exception from the custom check then
         // goes to the caller.
         customTrustManager.checkClientTrusted(x509Certificates, s);
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
         throws CertificateException
   {
      try
      {
         defaultTrustManager.checkServerTrusted(x509Certificates, s);
      }
      catch(CertificateException cer)
      {
         customTrustManager.checkServerTrusted(x509Certificates, s);
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      X509Certificate[] defaultList = defaultTrustManager.getAcceptedIssuers();
      X509Certificate[] customList = customTrustManager.getAcceptedIssuers();
      X509Certificate[] fullCerificateList = Arrays
            .copyOf(defaultList, defaultList.length + customList.length);
      // The custom issuers follow the default ones, so 3 default and 2 custom give 5 entries, with
      // the custom ones at indices 3 and 4. Duplicates are kept.
      System.arraycopy(customList, 0, fullCerificateList, defaultList.length, customList.length);
      return fullCerificateList;
   }
}
