/*
 * Builds the parameters that upload a key pair. The private key and its salt are wrapped into one
 * JSON object, and the public key is sent as given.
 */
package de.weldetia.stashcat_api.d.chat;

import de.weldetia.stashcat_api.request.base.BaseRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyPairParams extends BaseRequest {

    private final String privateKey;
    private final String publicKey;

    public KeyPairParams(String privateKey, String salt, String publicKey) {

        // On a JSONException the trace is printed and the object keeps whatever members were added
        // before the failure.
        final JSONObject keyPair = new JSONObject();
        try {
            keyPair.put("private", privateKey);
            keyPair.put("salt", salt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // privateKey holds the JSON text of the object with "private" and "salt" members, not the
        // raw key passed in.
        this.privateKey = keyPair.toString();
        this.publicKey = publicKey;
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> map;
        // If either value is empty, the result is an empty map without the base parameters.
        if (privateKey.equals("") || publicKey.equals("")) map = new HashMap<>();
        else {
            map = super.buildParams();
            map.put("private_key", privateKey);
            map.put("public_key", publicKey);
        }
        return map;
    }
}
