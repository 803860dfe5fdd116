/*
 * Sends a company id, and also a timestamp, but only when one is present.
 */
package de.weldetia.stashcat_api.request.channel;

import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class CompanyTimestampRequest extends BaseRequest
{

   @Nullable
   private Date timestamp = null;
   private final long company;

   public CompanyTimestampRequest(long company)
   {
      this.company = company;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("company", "" + company);
      if (timestamp != null)
         queryParam.put("timestamp", "" + timestamp.getTime());
      return queryParam;
   }

}
