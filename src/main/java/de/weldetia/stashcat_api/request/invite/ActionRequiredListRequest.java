/*
 * Builds the parameters for a paged list. limit and offset come from the constructor, and
 * buildParams always sends them together with an actionRequired flag of "1" or "0".
 */
package de.weldetia.stashcat_api.request.invite;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Date;
import java.util.Map;

public class ActionRequiredListRequest extends BaseRequest{
    private long limit;
    private long offset;
    private boolean actionRequired = false;
    private @Nullable Date timestamp = null;

    /**
     * Both values are longs stored without checks and sent as decimal strings, so 20 and 40 become
     * "20" and "40".
     */
    public ActionRequiredListRequest(long limit, long offset) {
        super();
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("actionRequired", actionRequired?"1":"0");
        params.put("limit", limit + "");
        params.put("offset", offset + "");

        if (timestamp != null) {
            params.put("timestamp", "" + timestamp.getTime());
        }

        return params;
    }
}
