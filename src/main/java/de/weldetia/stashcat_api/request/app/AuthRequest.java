/*
 * Builds the parameter map for an auth call. The base map gets the app version, the device id, the
 * auth value, the provider id and two flags, each flag sent as "1" or "0".
 */
package de.weldetia.stashcat_api.request.app;

import java.util.Map;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class AuthRequest extends BaseRequest
{

   private String auth;
   private int providerId;
   private boolean encrypted;
   private boolean callable;

   public AuthRequest(String auth, int providerId, boolean encrypted, boolean callable)
   {
      this.auth = auth;
      this.providerId = providerId;
      this.encrypted = encrypted;
      this.callable = callable;
      // Replaces the true set by the base constructor, so isEnabled reports false for this
      // request.
      setEnabled(false);
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("app_name", ApiSettings.getAppVersion());
      // Writes device_id again from the same getter the base map used, so the entry under that key
      // is replaced.
      queryParam.put("device_id", ApiSettings.getDeviceId());
      queryParam.put("auth", auth);
      queryParam.put("provider_id", "" + providerId);
      queryParam.put("encrypted", encrypted ? "1" : "0");
      queryParam.put("callable", callable ? "1" : "0");
      return queryParam;
   }
}
