/*
 * Carries a single hash string. buildParams adds it to the base parameter map under hash,
 * unchanged.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.Map;

public class HashRequest extends BaseRequest{
    /**
     * Final, so a request always sends the hash it was built with.
     */
    private final String hash;

    public HashRequest(String hash) {
        super();
        this.hash = hash;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        params.put("hash", hash);
        return params;
    }
}
