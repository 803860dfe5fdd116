/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Base of the stand-in's endpoint areas: what they share (state, JSON views, push, checks).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;

public abstract class Area {

    protected final State state;
    protected final Views views;
    protected final Push push;

    protected Area(State state, Views views, Push push) {
        this.state = state;
        this.views = views;
        this.push = push;
    }

    public abstract void register(Api api);

    protected static JSONObject success(Object value) throws JSONException {
        return new JSONObject().put("success", value);
    }

    /** The chat named by channel_id or conversation_id; the caller must be a member. */
    protected Chat memberChat(Call call) throws Fail {
        Chat c = call.form.containsKey("channel_id")
                ? state.channels.get(call.id("channel_id"))
                : state.conversations.get(call.id("conversation_id"));
        return checkMember(c, call);
    }

    protected Chat checkMember(Chat c, Call call) throws Fail {
        if (c == null) {
            throw new Fail("not_found", "No such chat");
        }
        if (!c.members.contains(call.user.id)) {
            throw new Fail("no_permission", "Not a member of this chat");
        }
        return c;
    }

    protected static void checkManager(Chat c, Call call) throws Fail {
        if (!c.managers.contains(call.user.id)) {
            throw new Fail("no_permission", "Only moderators may do this");
        }
    }

    /** Ids from JSON text: [1,2] or [{"id":"1",…},…]. */
    protected static List<Long> ids(String jsonText) throws JSONException {
        List<Long> ids = new ArrayList<>();
        JSONArray a = new JSONArray(jsonText);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            ids.add(o != null ? Long.parseLong(o.getString("id")) : Long.parseLong(a.getString(i)));
        }
        return ids;
    }

    /** Keys from JSON text [{"id":"1","key":"…"},…] into the chat's key map (users must be members). */
    protected static void storeKeys(Chat c, String jsonText) throws JSONException {
        if (jsonText == null || jsonText.isEmpty()) {
            return;
        }
        JSONArray a = new JSONArray(jsonText);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && !o.optString("key").isEmpty()) {
                c.keys.put(Long.parseLong(o.getString("id")), o.getString("key"));
            }
        }
    }

    protected Set<Long> allUsers() {
        return new LinkedHashSet<>(state.users.keySet());
    }

    protected static boolean matches(State.User u, String search) {
        if (search == null || search.isEmpty()) {
            return true;
        }
        String s = search.toLowerCase();
        return u.fullName().toLowerCase().contains(s) || u.email.toLowerCase().contains(s);
    }

    protected static <T> List<T> page(List<T> list, long limit, long offset) {
        int from = (int) Math.min(Math.max(offset, 0), list.size());
        int to = limit > 0 ? (int) Math.min(from + limit, list.size()) : list.size();
        return list.subList(from, to);
    }

    /** object_change to a chat's members (and to others given). */
    protected void chatChanged(Chat c, long by, Collection<Long> alsoTo) {
        Set<Long> to = new LinkedHashSet<>(c.members);
        to.addAll(alsoTo);
        push.objectChange(to, by, c.channel ? "channels" : "conversations");
    }

    /**
     * A member of an encrypted chat without a key asks the members who hold one: a key_request
     * notification and push event for each of them (one open request per pair).
     */
    protected void requestKey(Chat c, long asking) throws JSONException {
        if (!c.encrypted || c.keys.containsKey(asking)) {
            return;
        }
        for (long holder : c.keys.keySet()) {
            if (holder == asking || !c.members.contains(holder)) {
                continue;
            }
            boolean open = false;
            for (State.Notice n : state.notices.values()) {
                open |= n.type.equals("key_request") && n.userId == holder && n.senderId == asking;
            }
            if (!open) {
                State.Notice n = new State.Notice();
                n.id = state.newId();
                n.userId = holder;
                n.type = "key_request";
                n.time = State.now();
                n.senderId = asking;
                n.chatId = c.id;
                state.notices.put(n.id, n);
            }
            push.toUser(holder, "key_request", new JSONObject().put("user_id", holder).put("asking_user", asking));
        }
    }
}
