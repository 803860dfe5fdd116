/*
 * Pairs a channel id with its key and turns the pair into a JSON object of "id" and "key", or null
 * when the key is empty or JSON building fails.
 */
package de.weldetia.stashcat_api.model.channel;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import de.weldetia.stashcat_api.d.chat.ChatUsersParams;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class ChannelKey {
    private long   channelId;
    private String key;

    public ChannelKey(long channelId, String key) {
        this.channelId = channelId;
        // Newlines are stripped so the key is kept on one line; key must not be null, or replace
        // throws.
        this.key = key.replace("\n", "");
    }

    public long getChannelId() {
        return channelId;
    }

    /**
     * @return a channel key
     */
    @Deprecated
    public String getKey() {
        return key;
    }

    @Nullable
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            String key = getKey();
            if (!key.isEmpty()) {
                // The id is written as a decimal string, so 42 becomes "42".
                jsonObject.put("id", channelId + "");
                jsonObject.put("key", key);
                return jsonObject;
            }
        } catch (JSONException e) {
            StashLog.error(ChatUsersParams.class.getSimpleName(), Log.getStackTraceString(e));
        }
        return null;
    }
}
