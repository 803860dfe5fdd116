/*
 * Inherits everything from BaseRequest, so its parameters are exactly the base ones.
 */
package de.weldetia.stashcat_api.request.transaction;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class PlainTransactionRequest extends BaseRequest
{

    public PlainTransactionRequest()
    {
    }

}
