/*
 * Adds one channel id, as decimal text under "channel_id", to the base client key and device id
 * map.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelLookupRequest extends BaseRequest
{
   private final long channelId;

   public ChannelLookupRequest(long channelId)
   {
      this.channelId = channelId;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      return queryParam;
   }
}
