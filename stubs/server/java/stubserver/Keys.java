/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: keys (/security): the user's key pair, each member's copy of a chat's content
 * key, missing keys and the encryption upgrade of chats. The keys are opaque to the server.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;
import stubserver.State.User;

public class Keys extends Area {

    public Keys(State state, Views views, Push push) {
        super(state, views, push);
    }

    @Override
    public void register(Api api) {
        api.on("/security/store_key_pair", call -> {
            String privateKey = call.get("private_key");
            String publicKey = call.get("public_key");
            new JSONObject(privateKey); // must be {"private":…,"salt":…}
            User u = call.user;
            u.privateKey = privateKey;
            u.publicKey = publicKey;
            u.keyTime = State.now();
            u.keyVersion = 1; // the format the app stores: the private key encrypted with its passphrase's hash
            push.objectChange(allUsers(), u.id, "userinfo");
            return new JSONObject().put("keys", keys(u));
        });
        api.on("/security/get_private_key", call -> {
            User u = call.user;
            return u.privateKey.isEmpty() ? new JSONObject() : new JSONObject().put("keys", keys(u).put("version", u.keyVersion));
        });
        api.on("/security/get_personal_access_keys", call -> {
            JSONObject keys = new JSONObject();
            keys.put("channels", ownKeys(state.channels, call.user.id));
            keys.put("conversations", ownKeys(state.conversations, call.user.id));
            return new JSONObject().put("keys", keys);
        });
        // keys: {"channels":{"<id>":"<key>"},"conversations":{…}}, the caller's own copies
        api.on("/security/set_personal_access_keys", call -> {
            JSONObject keys = new JSONObject(call.get("keys"));
            setOwn(keys.optJSONObject("channels"), state.channels, call.user.id);
            setOwn(keys.optJSONObject("conversations"), state.conversations, call.user.id);
            return success(true);
        });
        // the chats where user_id lacks a key that the caller holds, with the caller's copy
        api.on("/security/get_missing_keys", call -> {
            long user = call.id("user_id");
            JSONObject content = new JSONObject();
            content.put("channels", missing(state.channels, user, call.user.id));
            content.put("conversations", missing(state.conversations, user, call.user.id));
            return new JSONObject().put("content", content);
        });
        api.on("/security/set_missing_key", call -> {
            Chat c = checkMember(state.chat(call.get("type"), call.id("type_id")), call);
            long user = call.id("user_id");
            if (!c.members.contains(user)) {
                throw new Fail("not_found", "The user is not a member");
            }
            c.keys.put(user, call.get("key"));
            // the key request stays until the client deletes it (/notifications/delete), as the app does next
            return success(true);
        });
        // users: [{"id":"…","key":"…"}], the members' copies of a new content key
        api.on("/security/reset_content_key", call -> {
            Chat c = memberChat(call);
            c.keys.clear();
            c.encrypted = true;
            storeKeys(c, call.get("users"));
            chatChanged(c, call.user.id, List.of());
            for (long member : c.members) {
                requestKey(c, member);
            }
            return success(true);
        });

        for (String path : List.of("/message/encryptionUpgradeAvailable", "/channels/encryptionUpgradeAvailable")) {
            api.on(path, call -> {
                Chat c = memberChat(call);
                boolean allowed = state.company.settings.optBoolean("encryption", true);
                return new JSONObject().put("shouldUpgrade", allowed && !c.encrypted);
            });
        }
        for (String path : List.of("/message/upgradeConversationEncryption", "/channels/upgradeChannelEncryption")) {
            api.on(path, call -> {
                Chat c = memberChat(call);
                if (c.encrypted) {
                    throw new Fail("already_encrypted", "The chat is encrypted already");
                }
                c.encrypted = true;
                storeKeys(c, call.get("users"));
                chatChanged(c, call.user.id, List.of());
                for (long member : c.members) {
                    requestKey(c, member);
                }
                return success(true);
            });
        }
    }

    private static JSONObject keys(User u) throws Exception {
        JSONObject k = new JSONObject();
        k.put("user_id", u.id);
        k.put("private_key", u.privateKey);
        k.put("public_key", u.publicKey);
        k.put("time", u.keyTime);
        k.put("deleted", false);
        return k;
    }

    private static JSONArray ownKeys(Map<Long, Chat> chats, long user) throws Exception {
        JSONArray a = new JSONArray();
        for (Chat c : chats.values()) {
            if (c.members.contains(user) && c.keys.containsKey(user)) {
                a.put(new JSONObject().put("id", c.id).put("key", c.keys.get(user)));
            }
        }
        return a;
    }

    private static void setOwn(JSONObject keys, Map<Long, Chat> chats, long user) throws Exception {
        if (keys == null) {
            return;
        }
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String id = it.next();
            Chat c = chats.get(Long.parseLong(id));
            if (c != null && c.members.contains(user)) {
                c.keys.put(user, keys.getString(id));
            }
        }
    }

    private static JSONArray missing(Map<Long, Chat> chats, long user, long holder) throws Exception {
        JSONArray a = new JSONArray();
        for (Chat c : chats.values()) {
            if (c.encrypted && c.members.contains(user) && !c.keys.containsKey(user) && c.keys.containsKey(holder)) {
                a.put(new JSONObject().put("id", c.id).put("key", c.keys.get(holder)));
            }
        }
        return a;
    }
}
