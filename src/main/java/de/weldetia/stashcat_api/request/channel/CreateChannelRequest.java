/*
 * Collects the settings for a new channel: company, name, password, encryption key, and a
 * request-required flag sent as "1" or "0".
 */
package de.weldetia.stashcat_api.request.channel;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class CreateChannelRequest extends BaseRequest
{

   private final long company;
   private final String channelName;
   private final String password;
   private final String encryptionKey;
   private final boolean requestRequired;

   public CreateChannelRequest(long company,
                               String channelName,
                               String password,
                               String encryptionKey,
                               boolean requestRequired)
   {
      this.company = company;
      this.channelName = channelName;
      this.password = password;
      // Removes every line feed from the key, so a key split over several lines is sent as one
      // line. A null key throws NullPointerException here.
      this.encryptionKey = encryptionKey.replace("\n", "");
      this.requestRequired = requestRequired;
   }

   @Override
   public Map<String, String> buildParams()
   {
      Map<String, String> queryParam = super.buildParams();
      queryParam.put("company", "" + company);
      queryParam.put("encryption_key", encryptionKey);
      queryParam.put("request_required", requestRequired ? "1" : "0");
      queryParam.put("channel_name", channelName);
      // The name and password go into the map unchanged.
      queryParam.put("password", password);
      return queryParam;
   }
}
