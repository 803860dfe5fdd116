/*
 * Sends exactly the parameters BaseRequest builds; this override adds nothing to them.
 */
package de.weldetia.stashcat_api.request.transaction;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class DefaultTransactionRequest extends BaseRequest
{

    @Override public Map<String, String> buildParams()
    {
        return super.buildParams();
    }
}
