/*
 * Adds a channel id, as decimal text, and a password under "password" to the base client key and
 * device id parameters.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelPasswordRequest extends BaseRequest
{
   private final long channelId;
   private final String password;

   public ChannelPasswordRequest(long channelId, String password)
   {
      this.channelId = channelId;
      this.password = password;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      // The password is put in the map as given, with no change.
      queryParam.put("password", password);
      return queryParam;
   }
}
