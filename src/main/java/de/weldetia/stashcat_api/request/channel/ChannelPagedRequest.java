/*
 * Sends the channel id, limit and offset as decimal text, plus an empty search term under
 * "searchTerm".
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelPagedRequest extends BaseRequest
{

   private final long channelId;
   private final int limit;
   private final int offset;
   private final String searchTerm;

   public ChannelPagedRequest(long channelId, int limit, int offset)
   {
      this.channelId = channelId;
      this.limit = limit;
      this.offset = offset;
      // The only constructor fixes the search term to the empty string, so every request carries
      // "searchTerm" with no text.
      this.searchTerm = "";
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      queryParam.put("limit", "" + limit);
      queryParam.put("offset", "" + offset);
      queryParam.put("searchTerm", searchTerm);
      return queryParam;
   }
}
