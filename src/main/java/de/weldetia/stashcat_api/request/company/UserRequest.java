/*
 * Adds one user id, as decimal text under "user_id", to the base parameters from BaseRequest.
 */
package de.weldetia.stashcat_api.request.company;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class UserRequest extends BaseRequest
{
    private final long userId;

    public UserRequest(final long aUserId)
    {
        userId = aUserId;
    }


    @Override public Map<String, String> buildParams()
    {
        Map<String, String> parms = super.buildParams();
        parms.put("user_id", userId + "");

        return parms;
    }
}
