/*
 * Adds one email address under "email" to the base client key and device id parameters.
 */
package de.weldetia.stashcat_api.request.user;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class EmailRequest extends BaseRequest
{
   private String email;

   public EmailRequest(String email)
   {
      this.email = email;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();

      queryParam.put("email", email);

      return queryParam;
   }
}
