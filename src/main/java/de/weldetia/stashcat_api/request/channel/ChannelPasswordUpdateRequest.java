/*
 * Builds the same keys as the channel password request, "password" and "channel_id", for a
 * password update. Only the insertion order differs, and a HashMap does not keep that order.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelPasswordUpdateRequest extends BaseRequest
{

   private final long channelId;
   private final String password;

   public ChannelPasswordUpdateRequest(long channelId, String password)
   {
      this.channelId = channelId;
      this.password = password;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("password", password);
      queryParam.put("channel_id", "" + channelId);
      return queryParam;
   }
}
