package de.weldetia.stashcat_api.request.base;

import java.util.HashMap;
import java.util.Map;

import de.weldetia.stashcat_api.ApiSettings;

public class BaseRequest
{

   private boolean enabled;

   /**
    * Grund-Anfrage, enthält den Client-Key und die Device-Id
    */
   public BaseRequest()
   {
      setEnabled(true);
   }

   /**
    * Alle Anfragen besitzen einen Client-Key und eine Device-Id
    *
    * @return Die gefüllte Schablone der Grund-API
    */
   public Map<String, String> buildParams()
   {
      String clientKey = ApiSettings.getSessionKey();
      String deviceId = ApiSettings.getDeviceId();

      Map<String, String> queryParam = new HashMap<>();
      queryParam.put("client_key", clientKey);
      queryParam.put("device_id", deviceId);
      return queryParam;
   }


   protected void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public boolean isEnabled()
   {
      return enabled;
   }
}
