/*
 * Builds a request carrying a list of user ids, sent as one "user_ids" parameter holding JSON
 * array text.
 */
package de.weldetia.stashcat_api.request.company;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

import org.json.JSONArray;

public class UserIdsRequest extends BaseRequest
{
    private final long[] userIds;

    public UserIdsRequest(final long[] aIds)
    {
        userIds = aIds;
    }

    /**
     * For example {3, 7} becomes "[3,7]" and an empty array becomes "[]".
     */
    private String toJsonArray(final long[] aIds)
    {
        JSONArray jsonArray = new JSONArray();
        for (long id : aIds) {jsonArray.put(id);}
        return jsonArray.toString();
    }

    @Override public Map<String, String> buildParams()
    {
        final Map<String, String> parms = super.buildParams();
        parms.put("user_ids", toJsonArray(userIds));
        return parms;
    }
}
