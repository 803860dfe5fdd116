/*
 * Pairs a company id with a visibility type. The type's text is read once in the constructor and
 * later sent under type, next to company.
 */
package de.weldetia.stashcat_api.request.group;

import de.weldetia.stashcat_api.model.visibility.Visibility;
import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class CompanyTypeRequest extends BaseRequest {
    private long company;
    private String type;

    /**
     * type must not be null, because getText() is called immediately.
     */
    public CompanyTypeRequest(long company, Visibility type) {
        this.company = company;
        this.type = type.getText();
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        // The long id is sent as its decimal text, for example 12 becomes "12".
        params.put("company", company + "");
        params.put("type", type);

        return params;
    }

    public long getCompany() {
        return company;
    }
}
