/*
 * Sends a free-text status under "status", unlike the boolean status request, which sends "1" or
 * "0" under the same key.
 */
package de.weldetia.stashcat_api.request.user;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class UserStatusRequest extends BaseRequest
{

   private String status;

   public UserStatusRequest(String status)
   {
      this.status = status;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("status", status);
      return queryParam;
   }

}
