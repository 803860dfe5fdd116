/*
 * Sends a search text for one channel with a limit and an offset, on top of the base client key
 * and device id. All numbers go as decimal text.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class ChannelSearchRequest extends BaseRequest
{
   private final String search;
   private final long channelId;
   /**
    * Limit and offset are longs here, unlike the int paging fields of the paged channel request.
    */
   private final long limit;
   private final long offset;

   public ChannelSearchRequest(String search, long channelId, long limit, long offset)
   {
      this.search = search;
      this.channelId = channelId;
      this.limit = limit;
      this.offset = offset;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      queryParam.put("search", search);
      queryParam.put("limit", "" + limit);
      queryParam.put("offset", "" + offset);
      return queryParam;
   }
}
