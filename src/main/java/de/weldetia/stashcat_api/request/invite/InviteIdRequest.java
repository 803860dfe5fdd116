package de.weldetia.stashcat_api.request.invite;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

/**
 * Identifies one invite by its id. buildParams adds it to the base parameter map under invite_id
 * as a decimal string.
 */
public class InviteIdRequest extends BaseRequest{
    private long inviteId;

    public InviteIdRequest(long inviteId) {
        super();
        this.inviteId = inviteId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // A long of 15 is sent as "15".
        params.put("invite_id", inviteId + "");
        return params;
    }
}
