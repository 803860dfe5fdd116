/*
 * Builds the parameters that assign one key to one user within a channel or a conversation, taken
 * from a ChannelKey and the chat's type and id.
 */
package de.weldetia.stashcat_api.d.chat;

import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class ChatUserKeyParams extends BaseRequest {

    private final RecipientType chatType;
    private final long chatId;
    private final long userId;
    private final String key;

    public ChatUserKeyParams(RecipientType chatType, long chatId, ChannelKey channelKey) {

        this.chatId = chatId;
        this.chatType = chatType;
        this.userId = channelKey.getChannelId();
        this.key = channelKey.getKey();
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map;
        // An empty key gives an empty map, without even the base parameters from
        // super.buildParams. A null key would throw here.
        if (key.equals("")) {
            map = new HashMap<>();
        } else {
            map = super.buildParams();
            map.put("user_id", ""+userId);
            // Only RecipientType.Channel gives "channel"; every other type is sent as
            // "conversation".
            map.put("type", (chatType == RecipientType.Channel) ? "channel" : "conversation");
            map.put("type_id", ""+chatId);
            map.put("key", key);
        }
        return map;
    }
}
