package de.weldetia.stashcat_api.request.app;

import de.weldetia.stashcat_api.request.base.BaseRequest;

/**
 * Ends the current session; sends only the client key and the device id.
 */
public class LogoutRequest extends BaseRequest
{
}
