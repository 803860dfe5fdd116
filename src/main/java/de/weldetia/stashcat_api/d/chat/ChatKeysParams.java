/*
 * Turns two id-to-key maps, one for channels and one for conversations, into one JSON text sent as
 * the "keys" parameter. The constructor builds that text once, and buildParams only appends it, so
 * later changes to the input maps do not reach the request.
 */
package de.weldetia.stashcat_api.d.chat;

import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatKeysParams extends BaseRequest {

    private JSONObject keysJson;

    public ChatKeysParams(Map<Long, String> channel_keys, Map<Long, String> conversation_keys) {

        keysJson = new JSONObject();

        JSONObject jsChSubObj = new JSONObject();
        JSONObject jsCoSubObj = new JSONObject();

        // Both maps must be non-null, because fillJsonObject calls entrySet on them.
        fillJsonObject(jsChSubObj, channel_keys);
        fillJsonObject(jsCoSubObj, conversation_keys);

        try {
            keysJson.put("channels", jsChSubObj);
            keysJson.put("conversations", jsCoSubObj);

        } catch (JSONException e) {
            // The error is only logged, so keysJson may then lack "channels", "conversations" or
            // both.
            StashLog.logException("SetAllChatKeysData", "SetAllChatKeysData", e);
        }
    }

    private void fillJsonObject(JSONObject jObject, Map<Long, String> map) {

        Set set = map.entrySet();
        // Get an iterator
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();

            try {
                // The Long id becomes its decimal text, so the entry 42 -> "k" is written as "42":
                // "k". A failing entry is logged and skipped, and the loop goes on.
                jObject.put(me.getKey().toString(), me.getValue());
            } catch (JSONException e) {
                StashLog.logException("SetAllChatKeysData", "fillJsonObject", e);
            }
        }
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        map.put("keys", keysJson.toString());
        return map;
    }
}
