/*
 * Sends a list of member ids. The varargs ids are copied into a JSON array, and its compact string
 * becomes the members value, so ids 3 and 7 give [3,7].
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

import org.json.JSONArray;

public class MemberIdsRequest extends BaseRequest {
    private long[] memberIds;

    /**
     * The array is kept by reference, and a call with no ids yields an empty array that is sent as
     * [].
     */
    public MemberIdsRequest(long... memberIds) {
        this.memberIds = memberIds;
    }

    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (long id : memberIds) {
            array.put(id);
        }
        return array;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // Newlines are removed so the value stays on a single line.
        params.put("members", toJsonArray().toString().replace("\n", ""));
        return params;
    }
}
