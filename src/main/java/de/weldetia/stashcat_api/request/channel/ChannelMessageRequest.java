/*
 * Sends a channel id, a text and a "users" value. That value is a JSON array built either from
 * plain user ids or from the JSON of ChannelKey objects, depending on which constructor ran.
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import de.weldetia.stashcat_api.request.base.BaseRequest;

/**
 * Request with a text for a channel and a list of users,
 * given either as user ids or as JSON objects
 */
public class ChannelMessageRequest extends BaseRequest
{

   private final long channelId;
   /**
    * Each constructor sets exactly one of userIds and channels and leaves the other null;
    * buildParams picks the form by testing userIds.
    */
   private final long[] userIds;
   private final de.weldetia.stashcat_api.model.channel.ChannelKey[] channels;
   private final String text;

   /*    Constructors     */

   // users given as ids
   public ChannelMessageRequest(long channelId, long[] userIds, String text)
   {
      this.channelId = channelId;
      this.text = text;

      this.userIds = userIds;
      this.channels = null;
   }

   // users given as ChannelKey objects
   public ChannelMessageRequest(long channelId, de.weldetia.stashcat_api.model.channel.ChannelKey[] channels, String text)
   {
      this.channelId = channelId;
      this.text = text;

      this.userIds = null;
      this.channels = channels;
   }

   /*    Helper      */

   private String userIdsToJson(long[] userIds)
   {
      // Each id becomes a number in the array, so {4, 7} gives "[4,7]" and an empty array gives
      // "[]".
      JSONArray jsArray = new JSONArray();
      for (long userId : userIds)
      {
         jsArray.put(userId);
      }
      return jsArray.toString();
   }

   private String channelsToJson(de.weldetia.stashcat_api.model.channel.ChannelKey[] channels)
   {
      JSONArray jsArray = new JSONArray();
      for (de.weldetia.stashcat_api.model.channel.ChannelKey channel : channels)
      {
         JSONObject channelJson = channel.toJson();
         // Keys whose toJson returns null are left out, so the array can be shorter than the
         // input.
         if (channelJson != null)
            jsArray.put(channelJson);
      }
      return jsArray.toString();
   }

   @Override
   public Map<String, String> buildParams()
   {
      // A null userIds selects the ChannelKey form.
      String userData = userIds != null ? userIdsToJson(userIds) : channelsToJson(channels);

      Map<String, String> queryParam = super.buildParams();
      queryParam.put("channel_id", "" + channelId);
      queryParam.put("users", userData);
      queryParam.put("text", text);
      return queryParam;
   }
}
