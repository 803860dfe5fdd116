/*
 * Adds nothing to BaseRequest; it sends whatever the base class builds.
 */
package de.weldetia.stashcat_api.request.transaction;

import de.weldetia.stashcat_api.request.base.BaseRequest;

public class EmptyTransactionRequest extends BaseRequest
{

    public EmptyTransactionRequest()
    {
    }

}
