/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class holds the stand-in's whole state in memory, seeded from stubs/server/seed.json; every
 * answer of the stand-in is computed from it and from what earlier calls changed.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * In-memory state of the stand-in server. Every access happens while holding the lock of the one
 * State object (see Api and Push), so the classes below are plain mutable holders.
 */
public class State {

    private static final SecureRandom random = new SecureRandom();

    public final Company company = new Company();
    public final Map<Long, User> users = new TreeMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<Long, Group> groups = new TreeMap<>();
    public final Map<Long, Chat> channels = new TreeMap<>();
    public final Map<Long, Chat> conversations = new TreeMap<>();
    public final Map<Long, Message> messages = new TreeMap<>();
    public final Map<Long, Item> items = new TreeMap<>();
    public final Map<Long, Notice> notices = new TreeMap<>();
    /** Open push sockets and the session each one registered with (kept by Push). */
    public final Map<java.util.UUID, Session> sockets = new HashMap<>();
    /** Chunked uploads in progress, by upload id. */
    public final Map<String, Upload> uploads = new HashMap<>();
    private long nextId = 1000;

    public static class Company {
        public long id;
        public String name = "";
        public String domain = "";
        public long quotaKb;
        public int maxUsers;
        public long managerId;
        public long created;
        /** The settings object as the seed gives it (company_id is added when sent). */
        public JSONObject settings = new JSONObject();
    }

    public static class User {
        public long id;
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public String password = "";
        /** Key of the third-party/QR login (/auth/thirdparty). */
        public String loginKey = "";
        public long emailValidated;
        public String image = "";
        public String status = "";
        public String publicKey = "";
        /** JSON text {"private":…,"salt":…} as the client stored it. */
        public String privateKey = "";
        public long keyTime;
        public int keyVersion;
        public String socketId = newToken(16);
        public int language;
        public boolean notifications = true;
        public boolean onlineStatus = true;
        public boolean readStatus = true;
        public boolean newsletter;
        /** Paid billing transactions (seed "transactions"): none unless a seed names some. */
        public JSONArray transactions = new JSONArray();
        public long timeJoined;
        public long active;
        public long lastLogin;

        public String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    public static class Session {
        public String clientKey;
        public String deviceId;
        public long id;
        public long userId;
        public String appName = "";
        public boolean encrypted;
        public boolean callable;
        public long lastLogin;
        public long lastRequest;
        public String ip = "127.0.0.1";
        /** Push id revoked through /push/revoke. */
        public boolean pushRevoked;
    }

    public static class Group {
        public long id;
        public String name = "";
        public String description = "";
        public Set<Long> members = new LinkedHashSet<>();
    }

    /** A channel or a conversation; the fields a kind doesn't use keep their defaults. */
    public static class Chat {
        public final boolean channel;
        public long id;
        public String name = "";
        public String description = "";
        public long companyId;
        public String password = "";
        public boolean encrypted;
        public boolean requestRequired;
        public boolean visible = true;
        public boolean recommended;
        public long created;
        public long lastAction;
        public final Set<Long> members = new LinkedHashSet<>();
        public final Set<Long> managers = new LinkedHashSet<>();
        /** Users invited and not yet joined. */
        public final Set<Long> pending = new LinkedHashSet<>();
        public final Map<Long, Long> joined = new HashMap<>();
        /** Each member's copy of the content key (base64 RSA blob). */
        public final Map<Long, String> keys = new HashMap<>();
        /** Muted until (s) per user; no entry: not muted. */
        public final Map<Long, Long> muted = new HashMap<>();
        public final Set<Long> archivedBy = new LinkedHashSet<>();

        public Chat(boolean channel) {
            this.channel = channel;
        }

        public String type() {
            return channel ? "channel" : "conversation";
        }
    }

    public static class Message {
        public long id;
        public Chat chat;
        public long senderId;
        public String text = "";
        public String contentType = "";
        public String kind = "message";
        public boolean encrypted;
        public String iv = "";
        public String device = "";
        public String hash = newToken(16);
        /** Send time in microseconds (unique and growing); "time" is this in seconds. */
        public long micros;
        public String latitude;
        public String longitude;
        public final List<Long> files = new ArrayList<>();
        public final Set<Long> likes = new LinkedHashSet<>();
        public final Map<Long, Long> seen = new LinkedHashMap<>();
        /** Tag id to the time (s) it was set. */
        public final Map<Long, Long> tags = new LinkedHashMap<>();
    }

    /** A file or a folder of the cloud storage. */
    public static class Item {
        public long id;
        public boolean folder;
        public String name = "";
        public String mime = "";
        public String md5 = "";
        /** Key of the file as the client's File model carries it ("" here). */
        public String key = "";
        public boolean encrypted;
        public long ownerId;
        /** Context: "personal", "channel", "conversation" or "company", and its id. */
        public String type = "personal";
        public long typeId;
        public long parentId;
        public byte[] data = new byte[0];
        public long uploaded;
        public long changed;
        public long modified;
        public int downloads;
        public Share share;
    }

    public static class Share {
        public long id;
        public long created;
        public String password = "";
        public String key = newToken(12);
        /** "active" or "revoked". */
        public String status = "active";
    }

    /** An entry of a user's notification list: an invite or a key request. */
    public static class Notice {
        public long id;
        public long userId;
        /** "invite" or "key_request". */
        public String type;
        public long time;
        public long seen;
        public long senderId;
        public long chatId;
        public String text = "";
        /** For invites: "open", "accepted" or "declined". */
        public String status = "open";
    }

    public static class Upload {
        public final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        public int nextChunk;
    }

    public long newId() {
        return ++nextId;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // region lookups

    public Session session(String clientKey, String deviceId) {
        Session s = clientKey == null ? null : sessions.get(clientKey);
        if (s == null || deviceId == null || !deviceId.equals(s.deviceId) || !users.containsKey(s.userId)) {
            return null;
        }
        return s;
    }

    public boolean online(long userId) {
        for (Session s : sockets.values()) {
            if (s.userId == userId) {
                return true;
            }
        }
        return false;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public User userByLoginKey(String key) {
        for (User u : users.values()) {
            if (!u.loginKey.isEmpty() && u.loginKey.equals(key)) {
                return u;
            }
        }
        return null;
    }

    public User userBySocketId(String socketId) {
        for (User u : users.values()) {
            if (u.socketId.equals(socketId)) {
                return u;
            }
        }
        return null;
    }

    public Chat chat(String type, long id) {
        return "channel".equals(type) ? channels.get(id) : conversations.get(id);
    }

    public Session newSession(User user, String deviceId, String appName, boolean encrypted, boolean callable) {
        Session s = new Session();
        s.clientKey = newToken(20);
        s.deviceId = deviceId;
        s.id = newId();
        s.userId = user.id;
        s.appName = appName == null ? "" : appName;
        s.encrypted = encrypted;
        s.callable = callable;
        s.lastLogin = now();
        s.lastRequest = s.lastLogin;
        // one session per device: a new login replaces the device's old one
        sessions.values().removeIf(o -> o.userId == user.id && o.deviceId.equals(deviceId));
        sessions.put(s.clientKey, s);
        user.lastLogin = s.lastLogin;
        return s;
    }

    // endregion

    // region seed

    /** Fills the state from the seed file's JSON text. */
    public void seed(String jsonText) throws JSONException {
        JSONObject seed = new JSONObject(jsonText);
        long now = now();

        JSONObject c = seed.getJSONObject("company");
        company.id = c.getLong("id");
        company.name = c.getString("name");
        company.domain = c.optString("domain");
        company.quotaKb = c.optLong("quota_kb", 1024 * 1024);
        company.maxUsers = c.optInt("max_users", 50);
        company.managerId = c.optLong("manager");
        company.created = now - 86400L * 365;
        company.settings = c.optJSONObject("settings") != null ? c.getJSONObject("settings") : new JSONObject();

        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getLong("id");
            u.firstName = j.optString("first_name");
            u.lastName = j.optString("last_name");
            u.email = j.optString("email");
            u.password = j.optString("password");
            u.loginKey = j.optString("login_key");
            u.emailValidated = j.optBoolean("email_validated", true) ? now - 86400L * 300 : 0;
            u.status = j.optString("status");
            u.language = j.optInt("language");
            if (j.optJSONArray("transactions") != null) {
                u.transactions = j.getJSONArray("transactions");
            }
            u.timeJoined = now - 86400L * 300;
            u.active = now - 3600;
            users.put(u.id, u);
            nextId = Math.max(nextId, u.id);
        }

        JSONArray gs = seed.optJSONArray("groups");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject j = gs.getJSONObject(i);
            Group g = new Group();
            g.id = j.getLong("id");
            g.name = j.optString("name");
            g.description = j.optString("description");
            addIds(g.members, j.optJSONArray("members"));
            groups.put(g.id, g);
            nextId = Math.max(nextId, g.id);
        }

        JSONArray cs = seed.optJSONArray("channels");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject j = cs.getJSONObject(i);
            Chat ch = new Chat(true);
            ch.id = j.getLong("id");
            ch.name = j.optString("name");
            ch.description = j.optString("description");
            ch.companyId = company.id;
            ch.password = j.optString("password");
            ch.visible = j.optBoolean("visible", true);
            ch.recommended = j.optBoolean("recommended");
            ch.created = now - 86400L * 200;
            ch.lastAction = ch.created;
            addIds(ch.members, j.optJSONArray("members"));
            addIds(ch.managers, j.optJSONArray("managers"));
            for (long m : ch.members) {
                ch.joined.put(m, ch.created);
            }
            channels.put(ch.id, ch);
            nextId = Math.max(nextId, ch.id);
        }
    }

    private static void addIds(Set<Long> into, JSONArray ids) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            into.add(ids.getLong(i));
        }
    }

    // endregion
}
