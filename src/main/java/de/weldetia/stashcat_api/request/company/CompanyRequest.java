/*
 * Builds the parameters for a request about one company: the company id always, and the paging
 * values only when limit and offset are both positive.
 */
package de.weldetia.stashcat_api.request.company;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class CompanyRequest extends BaseRequest
{
    private final long companyId;
    private int limit = -1;
    private int offset = -1;

    public CompanyRequest(final long aCompanyId)
    {
        companyId = aCompanyId;
    }

    @Override public Map<String, String> buildParams()
    {
        Map<String, String> parms = super.buildParams();

        parms.put("company", companyId + "");

        // Both start at -1, so by default neither is sent; a limit of 20 with an offset of 0 also
        // sends neither.
        if (limit > 0 && offset > 0) {
            parms.put("limit", limit + "");
            parms.put("offset", offset + "");
        }

        return parms;
    }
}
