/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: the cloud storage: chunked upload (/file/upload, wire format of the client's
 * FileChunkUploadTask), files and folders (/file, /folder), quota, share links (/share) and the
 * files of a chat (/channels/files, /message/files). Downloads are served by Api (/file/download).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;
import stubserver.State.Item;
import stubserver.State.User;

public class Files extends Area {

    public Files(State state, Views views, Push push) {
        super(state, views, push);
    }

    /** Whether a user may see a file or folder: by its storage context, or as a chat attachment. */
    public static boolean maySee(State state, User user, Item item) {
        switch (item.type) {
            case "profile":
            case "company":
                return true;
            case "personal":
                if (item.ownerId == user.id) {
                    return true;
                }
                break;
            default:
                Chat c = state.chat(item.type, item.typeId);
                if (c != null && c.members.contains(user.id)) {
                    return true;
                }
        }
        for (State.Message m : state.messages.values()) {
            if (m.files.contains(item.id) && m.chat.members.contains(user.id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void register(Api api) {
        api.on("/file/upload", this::upload);
        api.on("/file/quota", call -> {
            String type = call.get("type");
            long typeId = context(call, type, call.optLong("type_id", 0));
            long total = state.company.quotaKb * 1024;
            long used = used(type, typeId);
            JSONObject q = new JSONObject();
            q.put("absolute", size(total, total));
            q.put("free", size(Math.max(0, total - used), total));
            q.put("used", size(used, total));
            return new JSONObject().put("quota", q);
        });
        api.on("/file/info", call -> new JSONObject().put("file", views.file(item(call, "file_id", false))));
        api.on("/file/rename", call -> {
            Item f = item(call, "file_id", false);
            f.name = name(call.get("name"));
            changed(f, call.user.id);
            return success(true);
        });
        api.on("/file/move", call -> {
            Item f = item(call, "file_id", false);
            f.parentId = parent(call, f.type, f.typeId);
            changed(f, call.user.id);
            return success(true);
        });
        api.on("/file/delete", call -> {
            Item f = item(call, "file_id", false);
            delete(f, call.user.id);
            return success(true);
        });

        api.on("/folder/get", call -> {
            String type = call.get("type");
            long typeId = context(call, type, call.optLong("type_id", 0));
            long folder = call.optLong("folder_id", 0);
            if (folder != 0) {
                Item f = state.items.get(folder);
                if (f == null || !f.folder || !f.type.equals(type) || f.typeId != typeId) {
                    throw new Fail("not_found", "No such folder");
                }
            }
            JSONArray folders = new JSONArray();
            JSONArray files = new JSONArray();
            for (Item i : state.items.values()) {
                if (i.parentId == folder && i.type.equals(type) && i.typeId == typeId) {
                    if (i.folder) {
                        folders.put(views.file(i));
                    } else if (!call.flag("folder_only")) {
                        files.put(views.file(i));
                    }
                }
            }
            return new JSONObject().put("content", new JSONObject().put("folder", folders).put("files", files));
        });
        api.on("/folder/create", call -> {
            String type = call.get("type");
            long typeId = context(call, type, call.optLong("type_id", 0));
            String name = name(call.get("folder_name"));
            long parent = parent(call, type, typeId);
            for (Item i : state.items.values()) {
                if (i.folder && i.parentId == parent && i.type.equals(type) && i.typeId == typeId && i.name.equals(name)) {
                    throw new Fail("folder_exists", "A folder with this name exists");
                }
            }
            Item f = new Item();
            f.id = state.newId();
            f.folder = true;
            f.name = name;
            f.type = type;
            f.typeId = typeId;
            f.parentId = parent;
            f.ownerId = call.user.id;
            f.uploaded = State.now();
            f.changed = f.uploaded;
            state.items.put(f.id, f);
            created(f, call.user.id);
            return new JSONObject().put("folder", views.file(f));
        });
        api.on("/folder/rename", call -> {
            Item f = item(call, "folder_id", true);
            f.name = name(call.get("name"));
            changed(f, call.user.id);
            return success(true);
        });
        api.on("/folder/move", call -> {
            Item f = item(call, "folder_id", true);
            long parent = parent(call, f.type, f.typeId);
            for (long p = parent; p != 0; p = state.items.get(p).parentId) {
                if (p == f.id) {
                    throw new Fail("invalid_parameter", "A folder can't move into itself");
                }
            }
            f.parentId = parent;
            changed(f, call.user.id);
            return success(true);
        });
        api.on("/folder/delete", call -> {
            Item f = item(call, "folder_id", true);
            delete(f, call.user.id);
            return success(true);
        });

        api.on("/share/create", call -> {
            Item f = shareable(call);
            if (!state.company.settings.optBoolean("share_links", true)) {
                throw new Fail("no_permission", "The company doesn't allow share links");
            }
            if (f.share == null) {
                f.share = new State.Share();
                f.share.id = state.newId();
                f.share.created = State.now();
            }
            f.share.password = call.opt("password", "");
            f.share.status = "active";
            return new JSONObject().put("share", views.share(f));
        });
        api.on("/share/get", call -> {
            Item f = shareable(call);
            return f.share == null ? new JSONObject() : new JSONObject().put("share", views.share(f));
        });
        api.on("/share/revoke", call -> shareStatus(call, "revoked"));
        api.on("/share/reactivate", call -> shareStatus(call, "active"));
        api.on("/share/delete", call -> {
            Item f = shareable(call);
            f.share = null;
            return new JSONObject().put("share", false);
        });

        api.on("/channels/files", call -> chatFiles(call, checkMember(state.channels.get(call.id("channel_id")), call)));
        api.on("/message/files", call ->
                chatFiles(call, checkMember(state.conversations.get(call.id("conversation_id")), call)));
    }

    // region upload

    /**
     * One chunk of an upload: fields type, type_id, folder, name, size (bytes), modified,
     * encrypted, chunk (0-based), chunks, upload_id and the part "file". The last chunk answers
     * {"file":{…}}, the others {"chunk":n}.
     */
    private JSONObject upload(Call call) throws Exception {
        String type = call.get("type");
        long typeId = context(call, type, call.optLong("type_id", 0));
        String uploadId = call.get("upload_id");
        long size = call.id("size");
        int chunk = (int) call.id("chunk");
        int chunks = (int) call.id("chunks");
        byte[] data = call.parts.get("file");
        if (data == null) {
            throw new Fail("missing_parameter", "No file part");
        }
        State.Upload up = state.uploads.get(uploadId);
        if (chunk == 0) {
            long free = state.company.quotaKb * 1024 - used(type, typeId);
            if (size > free) {
                JSONObject p = new JSONObject().put("quota", Math.max(0, free)).put("size", size);
                throw new Fail("quota_exceeded", "Not enough free space", p);
            }
            up = new State.Upload();
            state.uploads.put(uploadId, up);
        }
        if (up == null || chunk != up.nextChunk || chunk >= chunks) {
            throw new Fail("chunk_out_of_order", "Chunk " + chunk + " was not expected");
        }
        up.data.write(data);
        up.nextChunk++;
        if (chunk < chunks - 1) {
            return new JSONObject().put("chunk", chunk);
        }
        state.uploads.remove(uploadId);

        Item f = new Item();
        f.id = state.newId();
        f.name = name(call.get("name"));
        f.data = up.data.toByteArray();
        String mime = URLConnection.guessContentTypeFromName(f.name);
        f.mime = mime != null ? mime : "application/octet-stream";
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(f.data)) {
            md5.append(String.format("%02x", b));
        }
        f.md5 = md5.toString();
        f.encrypted = call.flag("encrypted");
        f.ownerId = call.user.id;
        f.type = type;
        f.typeId = typeId;
        f.parentId = parent(call, type, typeId, "folder");
        f.uploaded = State.now();
        f.changed = f.uploaded;
        f.modified = call.optLong("modified", 0);
        state.items.put(f.id, f);
        created(f, call.user.id);
        return new JSONObject().put("file", views.file(f));
    }

    // endregion

    // region helpers

    /** Checks that the caller may use a storage context; a personal context is always his own. */
    private long context(Call call, String type, long typeId) throws Fail {
        switch (type) {
            case "personal":
                return call.user.id;
            case "company":
                if (typeId != state.company.id) {
                    throw new Fail("not_found", "No such company");
                }
                return typeId;
            case "channel":
            case "conversation":
                return checkMember(state.chat(type, typeId), call).id;
            default:
                throw new Fail("invalid_parameter", "Unknown storage type " + type);
        }
    }

    private long parent(Call call, String type, long typeId) throws Fail {
        return parent(call, type, typeId, "parent_id");
    }

    /** A parent folder id from the form (0: the root), which must be a folder of the same context. */
    private long parent(Call call, String type, long typeId, String field) throws Fail {
        long parent = call.optLong(field, 0);
        if (parent != 0) {
            Item p = state.items.get(parent);
            if (p == null || !p.folder || !p.type.equals(type) || p.typeId != typeId) {
                throw new Fail("not_found", "No such folder");
            }
        }
        return parent;
    }

    private Item item(Call call, String field, boolean folder) throws Fail {
        Item f = state.items.get(call.id(field));
        if (f == null || f.folder != folder || f.type.equals("profile") || !maySee(state, call.user, f)) {
            throw new Fail("not_found", folder ? "No such folder" : "No such file");
        }
        return f;
    }

    /** The item of file_id or folder_id; only its owner may handle its share link. */
    private Item shareable(Call call) throws Fail {
        Item f = call.form.containsKey("folder_id") ? item(call, "folder_id", true) : item(call, "file_id", false);
        if (f.ownerId != call.user.id) {
            throw new Fail("no_permission", "Only the owner may share this");
        }
        return f;
    }

    private JSONObject shareStatus(Call call, String status) throws Exception {
        Item f = shareable(call);
        if (f.share == null) {
            throw new Fail("not_found", "Not shared");
        }
        f.share.status = status;
        return new JSONObject().put("share", views.share(f));
    }

    private static String name(String name) throws Fail {
        name = name.trim();
        if (name.isEmpty() || name.contains("/")) {
            throw new Fail("invalid_name", "Not a valid name");
        }
        return name;
    }

    private long used(String type, long typeId) {
        long used = 0;
        for (Item i : state.items.values()) {
            if (!i.folder && i.type.equals(type) && i.typeId == typeId) {
                used += i.data.length;
            }
        }
        return used;
    }

    /** {kb, percent, unit, value}; value (a double) goes out as a string. */
    private static JSONObject size(long bytes, long total) throws Exception {
        String[] units = {"kb", "mb", "gb", "tb"};
        double value = bytes / 1024.0;
        int u = 0;
        while (value >= 1024 && u < units.length - 1) {
            value /= 1024;
            u++;
        }
        JSONObject j = new JSONObject();
        j.put("kb", bytes / 1024);
        j.put("percent", total == 0 ? 0 : (int) (bytes * 100 / total));
        j.put("unit", units[u]);
        j.put("value", String.format(java.util.Locale.ROOT, "%.2f", value));
        return j;
    }

    private void delete(Item f, long by) throws Exception {
        Set<Long> to = viewers(f);
        List<Item> gone = new ArrayList<>();
        collect(f, gone);
        for (Item i : gone) {
            state.items.remove(i.id);
        }
        fileChange(f, by, to);
    }

    private void collect(Item f, List<Item> into) {
        into.add(f);
        for (Item i : new ArrayList<>(state.items.values())) {
            if (i.parentId == f.id) {
                collect(i, into);
            }
        }
    }

    private void changed(Item f, long by) throws Exception {
        f.changed = State.now();
        fileChange(f, by, viewers(f));
    }

    /** A new file or folder: its file_change says "created" (the client inserts it). */
    private void created(Item f, long by) throws Exception {
        JSONObject file = views.file(f).put("status", "created");
        push.toUsers(viewers(f), "file_change", new JSONObject().put("user_id", by).put("time", State.now()).put("file", file));
    }

    private Set<Long> viewers(Item f) {
        Set<Long> to = new LinkedHashSet<>();
        for (User u : state.users.values()) {
            if (maySee(state, u, f)) {
                to.add(u.id);
            }
        }
        return to;
    }

    /** file_change {user_id, time, file}; the file's status says what happened. */
    private void fileChange(Item f, long by, Set<Long> to) throws Exception {
        JSONObject j = new JSONObject().put("user_id", by).put("time", State.now()).put("file", views.file(f));
        push.toUsers(to, "file_change", j);
    }

    /** The files stored in a chat and those sent in its messages, the newest first. */
    private JSONObject chatFiles(Call call, Chat c) throws Exception {
        Set<Item> found = new LinkedHashSet<>();
        for (Item i : state.items.values()) {
            if (!i.folder && i.type.equals(c.type()) && i.typeId == c.id) {
                found.add(i);
            }
        }
        for (State.Message m : state.messages.values()) {
            if (m.chat == c) {
                for (long id : m.files) {
                    Item i = state.items.get(id);
                    if (i != null) {
                        found.add(i);
                    }
                }
            }
        }
        String search = call.opt("searchTerm", "").toLowerCase();
        List<Item> list = new ArrayList<>();
        for (Item i : found) {
            if (i.name.toLowerCase().contains(search)) {
                list.add(0, i);
            }
        }
        JSONArray files = new JSONArray();
        for (Item i : page(list, call.optLong("limit", 0), call.optLong("offset", 0))) {
            files.put(views.file(i));
        }
        return new JSONObject().put("files", files);
    }

    // endregion
}
