/*
 * Sends a channel id and, when one is set, a company id.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class CompanyChannelRequest extends BaseRequest
{
   private final long company;
   private final long channelId;

   public CompanyChannelRequest(long channelId)
   {
      // -1 marks the company as absent, and buildParams then leaves out the "company" key.
      this.company = -1;
      this.channelId = channelId;
   }

   public CompanyChannelRequest(long company, long channelId)
   {
      this.company = company;
      this.channelId = channelId;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      // With company 5 the map gets "company"="5"; with -1 it has no company entry.
      if (company != -1)
         queryParam.put("company", "" + company);
      queryParam.put("channel_id", "" + channelId);
      return queryParam;
   }

}
