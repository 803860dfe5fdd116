/*
 * Names a device to remove under "device_to_remove", while the base map still carries the id from
 * ApiSettings under "device_id".
 */
package de.weldetia.stashcat_api.request.user;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class RemoveDeviceRequest extends BaseRequest
{
   private String device;

   public RemoveDeviceRequest(String device)
   {
      this.device = device;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("device_to_remove", device);
      return queryParam;
   }

}
