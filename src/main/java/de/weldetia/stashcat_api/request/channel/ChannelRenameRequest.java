/*
 * Adds the channel id, as decimal text, and the new name under "channel_name" to the base client
 * key and device id map.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelRenameRequest extends BaseRequest
{

   private final long channelId;
   private final String channelName;

   public ChannelRenameRequest(long channelId, String channelName)
   {
      this.channelId = channelId;
      this.channelName = channelName;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      // A null name is stored as a null value, which HashMap accepts.
      queryParam.put("channel_name", channelName);
      return queryParam;
   }
}
