/*
 * Builds the parameters for a chat's user list: the chat id under a name picked by the chat type,
 * and an optional JSON array of per-user keys. The JSON text is rebuilt on each buildParams call
 * from userSecrets, so the list contents at call time are what is sent. The first constructor has
 * no key list, which leads to an empty "users" value.
 */
package de.weldetia.stashcat_api.d.chat;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUsersParams extends BaseRequest {

    private final RecipientType chatType;
    private final long chatId;
    @Nullable
    private final ArrayList<ChannelKey> userSecrets;
    /**
     * Cache of the last built "users" text; it is written by buildParams and is not read anywhere
     * else.
     */
    private String usersJson;

    public ChatUsersParams(RecipientType chatType, long chatId) {

        this.chatId = chatId;
        this.chatType = chatType;
        this.userSecrets = null;
        this.usersJson = null;
    }

    public ChatUsersParams(RecipientType chatType, long chatId, @Nullable ArrayList<ChannelKey> userSecrets) {

        this.chatId = chatId;
        this.chatType = chatType;
        this.userSecrets = userSecrets;
        this.usersJson = null;
    }

    /**
     * Returns a JSON array with one entry per ChannelKey, each from toJson, or "" when userSecrets
     * is null.
     */
    private String buildUsersJson() {
        String str = "";
        if (userSecrets != null) {
            JSONArray jsonArr = new JSONArray();
            for (ChannelKey userKey : userSecrets) {
                JSONObject ob = userKey.toJson();
                // A null result is only logged and then appended anyway, so the array keeps one
                // slot per list entry.
                if (ob == null)
                    StashLog.log(ChatUsersParams.class.getSimpleName(), "JSONObject UserKeyPair = null!");
                jsonArr.put(ob);
            }
            str = jsonArr.toString();
        } else StashLog.log(ChatUsersParams.class.getSimpleName(), "userSecrets = null");
        return str;
    }

    @Override
    public Map<String, String> buildParams() {
        usersJson = buildUsersJson();
        Map<String, String> map = super.buildParams();
        // For example, a channel with id 7 gives channel_id = "7"; any other type gives
        // conversation_id = "7".
        map.put((chatType == RecipientType.Channel) ? "channel_id" : "conversation_id", ""+chatId);
        map.put("users", usersJson);


        return map;
    }

    public RecipientType getChatType() {
        return chatType;
    }
}
