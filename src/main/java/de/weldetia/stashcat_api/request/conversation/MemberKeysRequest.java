/*
 * Sends per-member channel keys. Each ChannelKey is turned into a JSONObject, and the objects are
 * collected into one JSON array whose string becomes the members value. A single failed conversion
 * replaces the whole value with an empty string.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberKeysRequest extends BaseRequest {
    private ChannelKey[] members;

    /**
     * The array is held by reference, so changes made to it before buildParams show up in the sent
     * value.
     */
    public MemberKeysRequest(ChannelKey[] members) {
        super();
        this.members = members;
    }

    private String membersToJson(ChannelKey[] members) {
        JSONArray resp = new JSONArray();
        for (ChannelKey memberEncryptedPair : members) {
            JSONObject json = memberEncryptedPair.toJson();
            // One key without JSON aborts the whole list: the failure is logged and an empty
            // string is returned instead of a partial array.
            if (json == null) {
                StashLog.log(MemberKeysRequest.class.getSimpleName(), "JSONObject UserKeyPair = null!");
                return "";
            } else {
                resp.put(json);
            }
        }
        return resp.toString();
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("members", membersToJson(members));
        return params;
    }

}
