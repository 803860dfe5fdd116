/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: conversations and messages (/message), tags (/tags) and message search
 * (/search).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;
import stubserver.State.Message;

public class Messages extends Area {

    private long lastMicros;

    public Messages(State state, Views views, Push push) {
        super(state, views, push);
    }

    @Override
    public void register(Api api) {
        api.on("/message/conversations", call -> {
            boolean archived = call.flag("archive");
            List<Chat> list = new ArrayList<>();
            for (Chat c : state.conversations.values()) {
                if (c.members.contains(call.user.id) && c.archivedBy.contains(call.user.id) == archived) {
                    list.add(c);
                }
            }
            list.sort((a, b) -> Long.compare(b.lastAction, a.lastAction));
            boolean full = !call.flag("skipUserObjects");
            JSONArray conversations = new JSONArray();
            for (Chat c : page(list, call.optLong("limit", 0), call.optLong("offset", 0))) {
                conversations.put(views.conversation(c, call.user.id, full));
            }
            return new JSONObject().put("conversations", conversations);
        });
        api.on("/message/conversation", call -> {
            Chat c = checkMember(state.conversations.get(call.id("conversation_id")), call);
            return new JSONObject().put("conversation", views.conversation(c, call.user.id, true));
        });
        api.on("/message/createConversation", call -> {
            Chat c = conversation(call, ids(call.get("members")), false);
            return new JSONObject().put("conversation", views.conversation(c, call.user.id, true));
        });
        // members: [{"id":"…","key":"…"},…], each member's copy of the new content key
        api.on("/message/createEncryptedConversation", call -> {
            String members = call.get("members");
            Chat c = conversation(call, ids(members), true);
            storeKeys(c, members);
            return new JSONObject().put("conversation", views.conversation(c, call.user.id, true));
        });
        api.on("/message/changeConversationName", call -> {
            Chat c = checkMember(state.conversations.get(call.id("conversation_id")), call);
            c.name = call.get("name").trim();
            chatChanged(c, call.user.id, List.of());
            return new JSONObject().put("conversation", views.conversation(c, call.user.id, true));
        });
        api.on("/message/archiveConversation", call -> {
            Chat c = checkMember(state.conversations.get(call.id("conversation_id")), call);
            c.archivedBy.add(call.user.id);
            push.objectChange(List.of(call.user.id), call.user.id, "conversations");
            return success(true);
        });

        api.on("/message/send", this::send);
        api.on("/message/content", call -> {
            Chat c = memberChat(call);
            long since = call.optLong("timestamp", -1);
            long before = call.optLong("before_timestamp", -1);
            List<Message> list = new ArrayList<>();
            for (Message m : state.messages.values()) {
                long time = m.micros / 1000000;
                if (m.chat == c && (since < 0 || time >= since) && (before < 0 || time < before)) {
                    list.add(m);
                }
            }
            // the newest first for paging, then back to the order they were sent in
            Collections.reverse(list);
            List<Message> page = new ArrayList<>(page(list, call.optLong("limit", 100), call.optLong("offset", 0)));
            Collections.reverse(page);
            JSONArray messages = new JSONArray();
            for (Message m : page) {
                messages.put(views.message(m, call.user.id));
            }
            return new JSONObject().put("messages", messages);
        });
        api.on("/message/hash", call -> {
            String hash = call.get("hash");
            for (Message m : state.messages.values()) {
                if (m.hash.equals(hash) && m.chat.members.contains(call.user.id)) {
                    return new JSONObject().put("message", views.message(m, call.user.id));
                }
            }
            throw new Fail("not_found", "No such message");
        });
        api.on("/message/like", call -> {
            Message m = message(call);
            m.likes.add(call.user.id);
            sync(m);
            return success(true);
        });
        api.on("/message/unlike", call -> {
            Message m = message(call);
            m.likes.remove(call.user.id);
            sync(m);
            return success(true);
        });
        api.on("/tags/addToMessage", call -> {
            Message m = message(call);
            m.tags.putIfAbsent(call.id("tag_id"), State.now());
            return new JSONObject().put("message", views.message(m, call.user.id));
        });
        api.on("/tags/removeFromMessage", call -> {
            Message m = message(call);
            m.tags.remove(call.id("tag_id"));
            return new JSONObject().put("message", views.message(m, call.user.id));
        });

        // start_time and end_time in s (the app sends the newer bound as start_time); without a
        // chat id every chat of the caller is searched
        api.on("/search/messages", call -> {
            Chat only = null;
            if (call.form.containsKey("channel_id") || call.form.containsKey("conversation_id")) {
                only = memberChat(call);
            }
            long t1 = call.optLong("start_time", 0) * 1000000;
            long t2 = call.optLong("end_time", Long.MAX_VALUE / 1000000) * 1000000;
            long start = Math.min(t1, t2);
            long end = Math.max(t1, t2);
            JSONArray messages = new JSONArray();
            for (Message m : state.messages.values()) {
                if ((only == null ? m.chat.members.contains(call.user.id) : m.chat == only)
                        && m.micros >= start && m.micros <= end) {
                    messages.put(views.message(m, call.user.id));
                }
            }
            return new JSONObject().put("results", new JSONObject().put("messages", messages));
        });
    }

    /** An existing conversation of exactly these members (and kind), or a new one. */
    private Chat conversation(Call call, List<Long> memberIds, boolean encrypted) throws Exception {
        Set<Long> members = new LinkedHashSet<>();
        members.add(call.user.id);
        for (long id : memberIds) {
            if (!state.users.containsKey(id)) {
                throw new Fail("not_found", "No such user: " + id);
            }
            members.add(id);
        }
        if (members.size() < 2) {
            throw new Fail("invalid_parameter", "A conversation needs another member");
        }
        for (Chat c : state.conversations.values()) {
            if (c.members.equals(members) && c.encrypted == encrypted) {
                c.archivedBy.remove(call.user.id);
                return c;
            }
        }
        Chat c = new Chat(false);
        c.id = state.newId();
        c.encrypted = encrypted;
        c.created = State.now();
        c.lastAction = c.created;
        c.members.addAll(members);
        state.conversations.put(c.id, c);
        chatChanged(c, call.user.id, List.of());
        return c;
    }

    private JSONObject send(Call call) throws Exception {
        Chat c = memberChat(call);
        String type = call.opt("type", "");
        if (!List.of("", "text", "location", "audio", "video").contains(type)) {
            throw new Fail("invalid_parameter", "Unknown message type");
        }
        Message m = new Message();
        m.id = state.newId();
        m.chat = c;
        m.senderId = call.user.id;
        m.text = call.opt("text", "");
        m.contentType = type;
        m.encrypted = call.flag("encrypted");
        m.iv = m.encrypted ? call.opt("iv", "") : "";
        m.device = call.session.deviceId;
        m.micros = lastMicros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        if (call.form.containsKey("latitude") && call.form.containsKey("longitude")) {
            m.latitude = String.valueOf(Double.parseDouble(call.get("latitude")));
            m.longitude = String.valueOf(Double.parseDouble(call.get("longitude")));
        }
        String files = call.opt("files", "");
        for (long id : files.isEmpty() ? List.<Long>of() : ids(files)) {
            State.Item f = state.items.get(id);
            if (f == null || f.folder || !Files.maySee(state, call.user, f)) {
                throw new Fail("not_found", "No such file: " + id);
            }
            m.files.add(id);
        }
        if (m.text.isEmpty() && m.files.isEmpty() && m.latitude == null) {
            throw new Fail("empty_message", "The message is empty");
        }
        state.messages.put(m.id, m);
        c.lastAction = m.micros / 1000000;
        c.archivedBy.clear();

        // The sender's sockets get message_sync (the app clears the chat's unread count on it); every
        // other member gets notification, which carries the message (the app inserts it, counts it
        // unread and decides itself whether to notify, e.g. not for a muted chat).
        for (long member : c.members) {
            if (member == m.senderId) {
                push.toUser(member, "message_sync", views.message(m, member));
            } else {
                JSONObject n = new JSONObject();
                n.put("message", views.message(m, member));
                n.put("reciever", views.user(state.users.get(member)));
                n.put("type", c.type());
                push.toUser(member, "notification", n);
            }
        }
        return new JSONObject().put("message", views.message(m, call.user.id));
    }

    private Message message(Call call) throws Fail {
        Message m = state.messages.get(call.id("message_id"));
        if (m == null || !m.chat.members.contains(call.user.id)) {
            throw new Fail("not_found", "No such message");
        }
        return m;
    }

    /** message_sync of a changed message to the chat's members. */
    private void sync(Message m) throws Exception {
        for (long member : m.chat.members) {
            push.toUser(member, "message_sync", views.message(m, member));
        }
    }
}
