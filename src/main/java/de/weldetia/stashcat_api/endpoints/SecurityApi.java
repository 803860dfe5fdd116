/*
 * Wraps the encryption key endpoints: storing and fetching the user's key pair, setting and
 * listing per-chat access keys, filling in missing keys and resetting a chat's content key. Each
 * method posts its payload through the shared ConnectionManager to a path under baseUrl and
 * /security, then parses the org.json reply into plain values, maps or Channel2 objects for a
 * callback, with failures going to onErrorOccurs. The key pair replies carry the private key as a
 * nested JSON string, which is parsed a second time to obtain the private key and its salt.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.e.Channel2;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.d.chat.ChatKeysParams;
import de.weldetia.stashcat_api.d.chat.ChatUserKeyParams;
import de.weldetia.stashcat_api.d.chat.ChatUsersParams;
import de.weldetia.stashcat_api.d.chat.KeyPairParams;
import de.weldetia.stashcat_api.request.company.UserRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Diese Klasse stellt alle API Endpunkte von {@link #baseUrl}+/security/* zur Verfügung.
 */
public class SecurityApi {

    private final ConnectionManager client;
    private final String baseUrl;

    /**
     * Throws IllegalStateException for a null or empty base URL, so every /security path built
     * below has a prefix.
     */
    protected SecurityApi(ConnectionManager client, String baseUrl) {
        this.client = client;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    public interface ResetKeyCallback {
        void onReset(boolean wasSet);
    }

    public void resetContentKey(ChatUsersParams payload, ResetKeyCallback callback,
                                SignedRequestTask.ResultListener onErrorOccurs) {
        // A reply without a "success" flag reports false; the same default applies to both setter
        // calls below.
        client.execute(baseUrl + "/security/reset_content_key", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onReset(response.optBoolean("success", false)), onErrorOccurs));
    }


    /**
     * Shared by setPersonalAccessKeys and setMissingKey.
     */
    public interface SuccessCallback {
        void onSuccess(boolean wasSuccessful);
    }

    public void setPersonalAccessKeys(ChatKeysParams payload, SuccessCallback callback,
                                      SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/set_personal_access_keys", payload, new SignedRequestTask.CallbackPair
                ((response) ->
                callback.onSuccess(response.optBoolean("success", false))
                , onErrorOccurs));
    }

    public void setMissingKey(ChatUserKeyParams payload, SuccessCallback callback,
                              SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/set_missing_key", payload, new SignedRequestTask.CallbackPair(
                (response) -> callback.onSuccess(response.optBoolean("success", false))
                , onErrorOccurs));
    }

    public interface KeyPairCallback {
        void onKeyPair(String userId, String privateKey, String salt, String publicKey, long time, boolean deleted);
    }

    public void storeKeyPair(KeyPairParams payload, KeyPairCallback callback,
                             SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/store_key_pair", payload, new SignedRequestTask.CallbackPair((response) -> {
            JSONObject keys = response.optJSONObject("keys");
            // Without a "keys" object the callback still runs, with empty strings, time 0 and
            // deleted false, so an empty userId marks the absence of a stored pair.
            if (keys == null) {
                callback.onKeyPair("", "", "", "", (long) 0, false);
            } else {
                String userId = keys.optString("user_id");

                String private_key = "";
                String salt = "";
                String private_keyString = keys.optString("private_key");
                try {
                    // The private_key field holds another JSON document as text, with "private"
                    // and "salt" members; a missing field gives an empty string, which new
                    // JSONObject rejects, so the exception is logged and both values stay empty
                    // while the public key, time and deleted flag are still delivered.
                    JSONObject pkey = new JSONObject(private_keyString);
                    private_key = pkey.optString("private");
                    salt = pkey.optString("salt");
                } catch (JSONException ex) {
                    StashLog.e("EncryptCon", "onCompletion: ", ex);
                }

                String public_key = keys.optString("public_key");
                long time = keys.optLong("time");
                boolean deleted = keys.optBoolean("deleted");
                callback.onKeyPair(userId, private_key, salt, public_key, time, deleted);
            }
        }, onErrorOccurs));
    }

    public interface PrivateKeyCallback {
        void onPrivateKey(String userId, String privateKey, String salt, String publicKey, long time, boolean deleted,
                          long keyVersion);
    }

    public void getPrivateKey(BaseRequest payload, PrivateKeyCallback callback,
                              SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/get_private_key", payload, new SignedRequestTask.CallbackPair((response) -> {
            JSONObject keys = response.optJSONObject("keys");
            if (keys == null) {
                // The no-keys fallback differs from storeKeyPair: time is -1 here rather than 0,
                // and keyVersion is 1.
                callback.onPrivateKey("", "", "", "", -1, false, 1);
            } else {
                String userId = keys.optString("user_id");
                String private_key = "";
                String salt = "";
                String private_keyString = keys.optString("private_key");
                // As in storeKeyPair, a private_key text that is not valid JSON leaves the private
                // key and salt empty after logging, while the other fields are still read.
                try {
                    JSONObject pkey = new JSONObject(private_keyString);
                    private_key = pkey.optString("private");
                    salt = pkey.optString("salt");
                } catch (JSONException ex) {
                    StashLog.e("EncryptCon", "onCompletion: ", ex);
                }

                String public_key = keys.optString("public_key");
                long time = keys.optLong("time");
                boolean deleted = keys.optBoolean("deleted");
                // Replies without a "version" field are treated as key version 1, the same value
                // the no-keys fallback uses.
                long key_version = keys.optLong("version", 1);
                callback.onPrivateKey(userId, private_key, salt, public_key, time, deleted, key_version);
            }
        }, onErrorOccurs));
    }

    public interface KeysCallback {
        void onKeys(Map<Long, String> channelKeys, Map<Long, String> conversationKeys);
    }

    public void getPersonalAccessKeys(BaseRequest payload, KeysCallback callback,
                                      SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/get_personal_access_keys", payload, new SignedRequestTask.CallbackPair(
                (response) -> {
            JSONObject obj = response.optJSONObject("keys");
            Map<Long, String> channels = new HashMap<>();
            Map<Long, String> conversations = new HashMap<>();
            // Channel and conversation keys are returned in two separate maps keyed by chat id;
            // both maps stay empty, not null, when "keys" or either array is missing.
            if (obj != null) {
                JSONArray ch = obj.optJSONArray("channels");
                JSONArray co = obj.optJSONArray("conversations");
                if (ch != null && ch.length() > 0) {
                    for (int i = 0; i < ch.length(); i++) {
                        JSONObject channel = ch.optJSONObject(i);
                        // An entry without "id" is stored under -1, and one without "key" maps to
                        // an empty string; duplicate ids keep the last key, so two entries without
                        // ids collapse into one entry under -1.
                        long id = channel.optLong("id", -1);
                        String key = channel.optString("key", "");
                        channels.put(id, key);
                    }
                }
                if (co != null && co.length() > 0) {
                    for (int i = 0; i < co.length(); i++) {
                        JSONObject conversation = co.optJSONObject(i);
                        // Conversation entries follow the same defaults and last-wins rule as
                        // channel entries, in their own map, so a channel and a conversation may
                        // share an id.
                        long id = conversation.optLong("id", -1);
                        String key = conversation.optString("key", "");
                        conversations.put(id, key);
                    }
                }
            }
            callback.onKeys(channels, conversations);
        }, onErrorOccurs));
    }


    public interface MissingKeysCallback {
        void onMissingKeys(ArrayList<Channel2> payload);
    }

    public void getMissingKeys(UserRequest payload, MissingKeysCallback callback,
                               SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/security/get_missing_keys", payload, new SignedRequestTask.CallbackPair(
                (response) -> {
            JSONObject obj;
            ArrayList<Channel2> missingKeysChannels = new ArrayList<>();
            obj = response.optJSONObject("content");
            if (obj != null) {
                JSONArray ch = obj.optJSONArray("channels");
                JSONArray co = obj.optJSONArray("conversations");
                // Channels are added before conversations, and each is tagged with its
                // RecipientType, so one flat list carries both kinds; two channels and one
                // conversation give a list of three, with the conversation last.
                if (ch != null && ch.length() > 0) {
                    for (int i = 0; i < ch.length(); i++) {
                        missingKeysChannels.add(new Channel2(ch.optJSONObject(i), RecipientType.Channel));
                    }
                }
                if (co != null && co.length() > 0) {
                    for (int i = 0; i < co.length(); i++) {
                        missingKeysChannels.add(new Channel2(co.optJSONObject(i), RecipientType.Conversation));
                    }
                }
            }
            // The callback always runs, with an empty list when "content" or both arrays are
            // missing.
            callback.onMissingKeys(missingKeysChannels);
        }, onErrorOccurs));
    }
}
