/*
 * Sends one on/off status under "status", "1" when active and "0" otherwise, with the base client
 * key and device id.
 */
package de.weldetia.stashcat_api.request.user;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class BooleanStatusRequest extends BaseRequest
{

   private boolean active;

   public BooleanStatusRequest(boolean active)
   {
      this.active = active;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();

      queryParam.put("status", active ? "1" : "0");

      return queryParam;
   }

}
