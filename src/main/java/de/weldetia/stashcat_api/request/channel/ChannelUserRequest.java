/*
 * Pairs a user id and a channel id, both as decimal text under "user_id" and "channel_id", with
 * the base client key and device id.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelUserRequest extends BaseRequest
{

   private final long channelId;
   private final long userId;

   public ChannelUserRequest(long channelId, long userId)
   {
      this.channelId = channelId;
      this.userId = userId;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("user_id", "" + userId);
      queryParam.put("channel_id", "" + channelId);
      return queryParam;
   }
}
