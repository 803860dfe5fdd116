/*
 * Adds the app version under "appname" and an encryption flag, sent as "1" or "0", to the base
 * client key and device id parameters.
 */
package de.weldetia.stashcat_api.request.app;

import java.util.Map;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.request.base.BaseRequest;

public class EncryptedAppRequest extends BaseRequest
{
    private final boolean encrypted;

    /**
     * The form without arguments sends encrypted as "0".
     */
    public EncryptedAppRequest()
    {
        this.encrypted = false;
    }

    public EncryptedAppRequest(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    @Override
    public Map<String, String> buildParams()
    {
        Map<String, String> queryParam = super.buildParams();

        // The key here is "appname", not the "app_name" used by the login and auth requests.
        queryParam.put("appname", ApiSettings.getAppVersion());
        queryParam.put("encrypted", encrypted ? "1" : "0");

        return queryParam;
    }

}
