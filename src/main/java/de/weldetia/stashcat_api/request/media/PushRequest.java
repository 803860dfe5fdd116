/*
 * Adds one push id under "push_id"; a null id is later dropped from the form by the request tasks,
 * which log it.
 */
package de.weldetia.stashcat_api.request.media;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class PushRequest extends BaseRequest
{
    private final String push_id;

    public PushRequest(final String aPushId)
    {
        push_id = aPushId;
    }

    @Override public Map<String, String> buildParams()
    {
        Map<String, String> parms = super.buildParams();
        parms.put("push_id", push_id);

        return parms;
    }
}
