/*
 * Adds a company id to the base request parameters.
 */
package de.weldetia.stashcat_api.d.company;

import java.util.Map;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class CompanyIdParams extends BaseRequest {
    private final long companyId;

    public CompanyIdParams(long companyId) {

        this.companyId = companyId;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map = super.buildParams();
        // The long is written as its decimal text, e.g. 12 becomes "12".
        map.put("company_id", "" + companyId);
        return map;
    }
}
