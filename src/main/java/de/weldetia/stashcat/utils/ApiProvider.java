package de.weldetia.stashcat.utils;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.endpoints.ApiClient;

/**
 * Hands out the ApiClient for the hosts the settings configured (LoginSettings pushes them into
 * ApiSettings). A host change builds a new client on the next call.
 */
public class ApiProvider {

    public static ApiClient getApiClient() {
        return ApiClient.getInstance(ApiSettings.getApiHost(), ApiSettings.getPushHost());
    }
}
