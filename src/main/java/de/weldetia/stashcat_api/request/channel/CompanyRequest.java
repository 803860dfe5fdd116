/*
 * Adds one company id, as decimal text under "company", to the base client key and device id
 * parameters.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class CompanyRequest extends BaseRequest
{
   private final long company;

   public CompanyRequest(long company)
   {
      this.company = company;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("company", "" + company);
      return queryParam;
   }
}
