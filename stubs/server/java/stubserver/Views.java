/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class renders the stand-in's state as the JSON objects the client library reads
 * (model constructors of de.weldetia.stashcat_api); times are seconds, doubles go out as strings.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubserver.State.Chat;
import stubserver.State.Item;
import stubserver.State.Message;
import stubserver.State.Notice;
import stubserver.State.Session;
import stubserver.State.User;

/** JSON views of the state, as one viewer (a user id) sees them. */
public class Views {

    private final State state;

    public Views(State state) {
        this.state = state;
    }

    public JSONObject user(User u) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", u.id);
        j.put("first_name", u.firstName);
        j.put("last_name", u.lastName);
        j.put("image", u.image);
        j.put("time_joined", u.timeJoined);
        j.put("active", u.active);
        j.put("online", u.onlineStatus && state.online(u.id));
        j.put("status", u.status);
        if (!u.status.isEmpty()) {
            j.put("user_status", userStatus(u.status));
        }
        j.put("public_key", u.publicKey);
        j.put("socket_id", u.socketId);
        j.put("manager", false);
        return j;
    }

    /** The status entry of the company with this name, or a custom one (notifications on). */
    private JSONObject userStatus(String name) throws JSONException {
        JSONArray list = state.company.settings.optJSONArray("status");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString("name").equalsIgnoreCase(name)) {
                return list.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", 0).put("name", name).put("company_id", state.company.id)
                .put("notifications", 1).put("created", 0);
    }

    public JSONObject userInfo(User u) throws JSONException {
        JSONObject j = user(u);
        j.put("manager", u.id == state.company.managerId);
        j.put("notifications", u.notifications ? 1 : 0);
        j.put("language", u.language);
        j.put("email", u.email);
        j.put("emailValidated", u.emailValidated);
        j.put("last_login", u.lastLogin);
        return j;
    }

    /** Members as full users (manager flag set per chat), or as bare {"id":n} entries. */
    private JSONArray members(Chat c, boolean full) throws JSONException {
        JSONArray a = new JSONArray();
        for (long id : c.members) {
            User u = state.users.get(id);
            if (u == null) {
                continue;
            }
            if (full) {
                a.put(user(u).put("manager", c.managers.contains(id)));
            } else {
                a.put(new JSONObject().put("id", id));
            }
        }
        return a;
    }

    private int unread(Chat c, long viewer) {
        int n = 0;
        for (Message m : state.messages.values()) {
            if (m.chat == c && m.senderId != viewer && !m.seen.containsKey(viewer)) {
                n++;
            }
        }
        return n;
    }

    private void chatCommon(JSONObject j, Chat c, long viewer) throws JSONException {
        j.put("id", c.id);
        j.put("name", c.name);
        j.put("encrypted", c.encrypted);
        if (c.encrypted) {
            j.put("key", c.keys.getOrDefault(viewer, ""));
        }
        j.put("last_action", c.lastAction);
        j.put("muted", c.muted.getOrDefault(viewer, -1L));
    }

    public JSONObject channel(Chat c, long viewer, boolean fullMembers) throws JSONException {
        JSONObject j = new JSONObject();
        chatCommon(j, c, viewer);
        j.put("unread", c.members.contains(viewer) ? unread(c, viewer) : 0);
        j.put("company", c.companyId);
        j.put("description", c.description);
        j.put("request_required", c.requestRequired);
        j.put("protected", !c.password.isEmpty());
        j.put("writeable", "all");
        j.put("inviteable", "all");
        JSONObject ms = new JSONObject();
        ms.put("is_member", c.members.contains(viewer));
        ms.put("may_manage", c.managers.contains(viewer));
        ms.put("joined", c.joined.getOrDefault(viewer, 0L));
        ms.put("confirmation", c.joined.getOrDefault(viewer, 0L));
        ms.put("muted", c.muted.getOrDefault(viewer, -1L));
        j.put("membership", ms);
        j.put("members", members(c, fullMembers));
        JSONArray pending = new JSONArray();
        for (long id : c.pending) {
            pending.put(new JSONObject().put("id", id));
        }
        j.put("pending", pending);
        j.put("user_count", c.members.size());
        return j;
    }

    public JSONObject conversation(Chat c, long viewer, boolean fullMembers) throws JSONException {
        JSONObject j = new JSONObject();
        chatCommon(j, c, viewer);
        j.put("created", c.created);
        j.put("unread_messages", unread(c, viewer));
        boolean online = false;
        for (long id : c.members) {
            online |= id != viewer && state.online(id);
        }
        j.put("online", online);
        j.put("archived", c.archivedBy.contains(viewer));
        j.put("members", members(c, fullMembers));
        return j;
    }

    public JSONObject chat(Chat c, long viewer, boolean fullMembers) throws JSONException {
        return c.channel ? channel(c, viewer, fullMembers) : conversation(c, viewer, fullMembers);
    }

    public JSONObject message(Message m, long viewer) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", m.id);
        User sender = state.users.get(m.senderId);
        if (sender != null) {
            j.put("sender", user(sender));
        }
        j.put(m.chat.channel ? "channel_id" : "conversation_id", m.chat.id);
        j.put("text", m.text);
        j.put("device", m.device);
        j.put("hash", m.hash);
        j.put("time", m.micros / 1000000);
        j.put("micro_time", String.format("%d.%06d", m.micros / 1000000, m.micros % 1000000));
        if (m.latitude != null) {
            j.put("location", new JSONObject().put("latitude", m.latitude).put("longitude", m.longitude));
        }
        j.put("kind", m.kind);
        j.put("type", m.contentType);
        JSONArray files = new JSONArray();
        for (long id : m.files) {
            Item f = state.items.get(id);
            if (f != null) {
                files.put(file(f));
            }
        }
        j.put("files", files);
        JSONArray seen = new JSONArray();
        for (Map.Entry<Long, Long> e : m.seen.entrySet()) {
            User u = state.users.get(e.getKey());
            // the read state of users who switched it off stays hidden
            if (u != null && u.readStatus) {
                seen.put(new JSONObject().put("user_id", u.id).put("first_name", u.firstName)
                        .put("last_name", u.lastName).put("time", e.getValue()));
            }
        }
        j.put("seen", seen);
        JSONArray tags = new JSONArray();
        for (Map.Entry<Long, Long> e : m.tags.entrySet()) {
            tags.put(new JSONObject().put("id", e.getKey()).put("name", "tag " + e.getKey()).put("time", e.getValue()));
        }
        j.put("tags", tags);
        j.put("liked", m.likes.contains(viewer));
        j.put("likes", m.likes.size());
        j.put("encrypted", m.encrypted);
        j.put("unread", m.senderId != viewer && !m.seen.containsKey(viewer));
        j.put("iv", m.iv);
        return j;
    }

    public JSONObject file(Item f) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", f.id);
        j.put("name", f.name);
        int dot = f.name.lastIndexOf('.');
        j.put("ext", f.folder || dot < 1 ? "" : f.name.substring(dot + 1));
        j.put("mime", f.mime);
        j.put("md5", f.md5);
        j.put("owner_id", f.ownerId);
        j.put("type", f.type);
        j.put("type_id", f.typeId);
        j.put("parent_id", f.parentId);
        j.put("is_folder", f.folder);
        j.put("permission", "rwd");
        long bytes = f.folder ? folderBytes(f) : f.data.length;
        j.put("size", (bytes + 1023) / 1024);
        j.put("size_string", sizeString(bytes));
        j.put("status", state.items.containsKey(f.id) ? "ok" : "deleted");
        j.put("times_downloaded", f.downloads);
        j.put("uploaded_time", f.uploaded);
        j.put("change_time", f.changed);
        if (f.folder) {
            j.put("children_change_time", childrenChanged(f));
        }
        j.put("deleted", !state.items.containsKey(f.id));
        j.put("preview", "");
        j.put("preview_base64", "");
        j.put("key", f.key);
        j.put("sender_id", f.ownerId);
        return j;
    }

    private long folderBytes(Item folder) {
        long n = 0;
        for (Item i : state.items.values()) {
            if (i.parentId == folder.id) {
                n += i.folder ? folderBytes(i) : i.data.length;
            }
        }
        return n;
    }

    private long childrenChanged(Item folder) {
        long t = folder.changed;
        for (Item i : state.items.values()) {
            if (i.parentId == folder.id) {
                t = Math.max(t, i.folder ? childrenChanged(i) : i.changed);
            }
        }
        return t;
    }

    public static String sizeString(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? bytes + " B" : String.format(java.util.Locale.ROOT, "%.1f %s", v, units[u]);
    }

    public JSONObject share(Item f) throws JSONException {
        State.Share s = f.share;
        JSONObject j = new JSONObject();
        j.put("id", s.id);
        j.put("created", s.created);
        j.put(f.folder ? "folder_id" : "file_id", f.id);
        j.put("status", s.status);
        j.put("key", s.key);
        j.put("url", "https://share.localhost/" + s.key);
        j.put("protected", !s.password.isEmpty());
        return j;
    }

    public JSONObject notice(Notice n) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", n.id);
        j.put("type", n.type);
        j.put("time", n.time);
        if (n.seen > 0) {
            j.put("seen", n.seen);
        }
        User sender = state.users.get(n.senderId);
        if ("key_request".equals(n.type)) {
            j.put("content", sender != null ? user(sender) : new JSONObject());
        } else {
            JSONObject c = new JSONObject();
            c.put("id", n.id);
            Chat ch = state.channels.get(n.chatId);
            if (ch != null) {
                c.put("channel", channel(ch, n.userId, false));
            }
            if (sender != null) {
                c.put("sender", user(sender));
            }
            User to = state.users.get(n.userId);
            if (to != null) {
                c.put("reciepient", user(to));
            }
            c.put("time", n.time);
            c.put("text", n.text);
            c.put("status", n.status);
            j.put("content", c);
        }
        return j;
    }

    public JSONObject companySettings() throws JSONException {
        JSONObject j = new JSONObject(state.company.settings.toString());
        j.put("company_id", state.company.id);
        j.put("client_count", state.users.size());
        return j;
    }

    public JSONObject company(long viewer) throws JSONException {
        State.Company c = state.company;
        JSONObject j = new JSONObject();
        j.put("id", c.id);
        j.put("name", c.name);
        j.put("quota", c.quotaKb);
        j.put("max_users", c.maxUsers);
        j.put("user_count", state.users.size());
        j.put("online_payment", false);
        j.put("freemium", false);
        j.put("is_member", state.users.containsKey(viewer));
        j.put("is_admin", viewer == c.managerId);
        j.put("read_only_admin", false);
        j.put("domain", c.domain);
        j.put("provider", "");
        j.put("logo", "");
        j.put("logo_url", "");
        int unread = 0;
        for (Chat ch : state.channels.values()) {
            if (ch.members.contains(viewer)) {
                unread += unread(ch, viewer);
            }
        }
        j.put("unread_messages", unread);
        User m = state.users.get(c.managerId);
        if (m != null) {
            // this object alone carries its times in ms
            JSONObject mj = new JSONObject();
            mj.put("id", m.id);
            mj.put("notifications", m.notifications ? 1 : 0);
            mj.put("language", m.language);
            mj.put("quota", c.quotaKb);
            mj.put("first_name", m.firstName);
            mj.put("last_name", m.lastName);
            mj.put("socket_id", m.socketId);
            mj.put("email", m.email);
            mj.put("image", m.image);
            mj.put("email_validated", m.emailValidated * 1000);
            mj.put("active", m.active * 1000);
            mj.put("last_login", m.lastLogin * 1000);
            j.put("manager", mj);
        }
        j.put("settings", companySettings());
        j.put("maps", "[]");
        return j;
    }

    public JSONObject group(State.Group g, long viewer) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", g.id);
        j.put("name", g.name);
        j.put("description", g.description);
        j.put("count", g.members.size());
        j.put("may_manage", viewer == state.company.managerId);
        JSONArray a = new JSONArray();
        for (long id : g.members) {
            User u = state.users.get(id);
            if (u != null) {
                a.put(user(u));
            }
        }
        j.put("members", a);
        return j;
    }

    public JSONObject device(Session s) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", s.id);
        j.put("app_name", s.appName);
        j.put("connected", state.sockets.containsValue(s) ? 1 : 0);
        j.put("device_id", s.deviceId);
        j.put("encryption", s.encrypted);
        j.put("ip_address", s.ip);
        j.put("user_id", s.userId);
        j.put("callable", s.callable);
        j.put("last_login", s.lastLogin);
        j.put("last_request", s.lastRequest);
        j.put("lease", s.lastRequest + 30L * 86400);
        j.put("socket", "");
        j.put("socket_id", state.users.get(s.userId).socketId);
        j.put("service_device_id", s.pushRevoked ? "" : s.deviceId);
        j.put("service", "socket");
        return j;
    }
}
