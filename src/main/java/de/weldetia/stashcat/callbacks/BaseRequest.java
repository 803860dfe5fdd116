package de.weldetia.stashcat.callbacks;

import de.weldetia.stashcat_api.endpoints.ApiClient;

/**
 * api is read from ApiClient.peekInstance once, at class initialization, not per request.
 */
class BaseRequest {
    // Shared API client used by all request helpers in this package.
    protected static ApiClient api = ApiClient.peekInstance();
}
