/*
 * Sends the new and the old password under "new_password" and "old_password" with the base client
 * key and device id.
 */
package de.weldetia.stashcat_api.request.user;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class PasswordChangeRequest extends BaseRequest
{
   private String newPassword;
   private String oldPassword;

   /**
    * The arguments come new first, then old; swapping them would send each under the other key.
    */
   public PasswordChangeRequest(String newPassword, String oldPassword)
   {
      this.newPassword = newPassword;
      this.oldPassword = oldPassword;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("new_password", newPassword);
      queryParam.put("old_password", oldPassword);
      return queryParam;
   }

}
