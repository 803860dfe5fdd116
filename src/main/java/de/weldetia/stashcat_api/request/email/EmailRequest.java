/*
 * Builds a request carrying one email address under "email".
 */
package de.weldetia.stashcat_api.request.email;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class EmailRequest extends BaseRequest
{
    private final String email;

    public EmailRequest(final String aEmail)
    {
        email = aEmail;
        // Disabled requests skip SignedRequestTask's session key check, so this one can be sent
        // while not logged in.
        setEnabled(false);
    }


    @Override public Map<String, String> buildParams()
    {
        final Map<String, String> parms = super.buildParams();
        parms.put("email", email);
        return parms;
    }
}
