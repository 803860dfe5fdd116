/*
 * Names a group within a company. buildParams sends the group id and the company as decimal
 * strings and the group name unchanged.
 */
package de.weldetia.stashcat_api.request.group;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class GroupNameRequest extends BaseRequest {
    private long groupId;
    private long company;
    private String groupName;

    /**
     * The arguments are stored without checks, in the order group id, company, name; swapping the
     * two longs would not be caught.
     */
    public GroupNameRequest(long groupId, long company, String groupName) {
        this.groupId = groupId;
        this.company = company;
        this.groupName = groupName;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("group_id", groupId + "");
        params.put("company", company + "");
        params.put("group_name", groupName);

        return params;
    }
}
