/*
 * Adds one transaction id under "transaction_id" to the base parameters; a null id is dropped from
 * the form by the request tasks.
 */
package de.weldetia.stashcat_api.request.transaction;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class TransactionIdRequest extends BaseRequest
{
    private String transactionId;

    public TransactionIdRequest(final String aTransactionId)
    {
        transactionId = aTransactionId;
    }

    @Override public Map<String, String> buildParams()
    {
        final Map<String, String> parms = super.buildParams();
        parms.put("transaction_id", transactionId);
        return parms;
    }
}
