/*
 * Builds the login parameters. The base map gets the app version, the device id, the email, the
 * password and an encrypted flag sent as "1" or "0", and the request reports itself as disabled.
 */
package de.weldetia.stashcat_api.request.app;

import java.util.Map;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class LoginRequest extends BaseRequest
{

   private final String email;
   private final String password;
   private final boolean encrypted;

   public LoginRequest(String email, String password, boolean encrypted)
   {
      this.email = email;
      this.password = password;
      this.encrypted = encrypted;
      // Replaces the true set in the base constructor, so isEnabled returns false.
      setEnabled(false);
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("app_name", ApiSettings.getAppVersion());
      queryParam.put("device_id", ApiSettings.getDeviceId());
      queryParam.put("password", password);
      queryParam.put("email", email);
      queryParam.put("encrypted", encrypted ? "1" : "0");
      return queryParam;
   }
}
