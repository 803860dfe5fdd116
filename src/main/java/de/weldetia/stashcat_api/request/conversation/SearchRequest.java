/*
 * Builds the parameters for a search that may be limited to one company. Each filter is sent only
 * when it carries a value.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class SearchRequest extends BaseRequest {
    private final long companyId;
    private final String search;

    public SearchRequest(String search, long companyID) {
        this.companyId = companyID;
        this.search = search;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();

        // An empty search string leaves the key out, and a null string throws a
        // NullPointerException here.
        if (!search.isEmpty()) {
            params.put("search", search);
        }
        // A company id of zero or less is left out, so 0 sends no company_id.
        if (companyId > 0) {
            params.put("company_id", companyId + "");
        }

        return params;
    }
}
