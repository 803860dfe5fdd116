/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: channels (/channels): lists, info, members, create, join, leave, delete, rename,
 * password, moderators and invites.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;
import stubserver.State.User;

public class Channels extends Area {

    public Channels(State state, Views views, Push push) {
        super(state, views, push);
    }

    @Override
    public void register(Api api) {
        api.on("/channels/subscripted", call -> list(call, c -> c.members.contains(call.user.id), true));
        api.on("/channels/visible", call -> list(call, c -> c.visible || c.members.contains(call.user.id), false));
        api.on("/channels/recommendations", call ->
                list(call, c -> c.recommended && c.visible && !c.members.contains(call.user.id), false));

        api.on("/channels/info", call -> {
            Chat c = visibleChannel(call);
            return new JSONObject().put("channels", views.channel(c, call.user.id, true));
        });
        api.on("/channels/members", call -> {
            Chat c = visibleChannel(call);
            JSONArray members = new JSONArray();
            for (long id : c.members) {
                User u = state.users.get(id);
                if (u != null) {
                    members.put(views.user(u).put("manager", c.managers.contains(id)));
                }
            }
            return new JSONObject().put("members", members);
        });

        api.on("/channels/create", call -> {
            if (call.id("company") != state.company.id) {
                throw new Fail("not_found", "No such company");
            }
            String name = call.get("channel_name").trim();
            if (name.isEmpty()) {
                throw new Fail("invalid_name", "The channel needs a name");
            }
            for (Chat o : state.channels.values()) {
                if (o.name.equalsIgnoreCase(name)) {
                    throw new Fail("channel_name_taken", "A channel with this name exists");
                }
            }
            Chat c = new Chat(true);
            c.id = state.newId();
            c.name = name;
            c.companyId = state.company.id;
            c.password = call.opt("password", "");
            c.requestRequired = call.flag("request_required");
            c.created = State.now();
            c.lastAction = c.created;
            c.members.add(call.user.id);
            c.managers.add(call.user.id);
            c.joined.put(call.user.id, c.created);
            String key = call.opt("encryption_key", "");
            if (!key.isEmpty()) {
                c.encrypted = true;
                c.keys.put(call.user.id, key);
            }
            state.channels.put(c.id, c);
            chatChanged(c, call.user.id, List.of());
            return new JSONObject().put("channel", views.channel(c, call.user.id, true));
        });

        api.on("/channels/join", call -> {
            Chat c = state.channels.get(call.id("channel_id"));
            if (c == null || !c.visible && !c.pending.contains(call.user.id)) {
                throw new Fail("not_found", "No such channel");
            }
            if (!c.password.isEmpty() && !c.password.equals(call.opt("password", ""))) {
                throw new Fail("wrong_password", "The channel password is wrong");
            }
            join(c, call.user.id);
            return success(true);
        });
        api.on("/channels/leave", call -> {
            Chat c = checkMember(state.channels.get(call.id("channel_id")), call);
            remove(c, call.user.id);
            chatChanged(c, call.user.id, List.of(call.user.id));
            return success(true);
        });
        api.on("/channels/delete", call -> {
            Chat c = checkMember(state.channels.get(call.id("channel_id")), call);
            checkManager(c, call);
            Set<Long> former = new LinkedHashSet<>(c.members);
            state.channels.remove(c.id);
            state.messages.values().removeIf(m -> m.chat == c);
            state.items.values().removeIf(i -> i.type.equals("channel") && i.typeId == c.id);
            push.objectChange(former, call.user.id, "channels");
            return success(true);
        });
        api.on("/channels/rename", call -> {
            Chat c = managedChannel(call);
            String name = call.get("channel_name").trim();
            if (name.isEmpty()) {
                throw new Fail("invalid_name", "The channel needs a name");
            }
            c.name = name;
            chatChanged(c, call.user.id, List.of());
            return new JSONObject().put("channel", views.channel(c, call.user.id, true));
        });
        api.on("/channels/editPassword", call -> {
            Chat c = managedChannel(call);
            c.password = call.opt("password", "");
            chatChanged(c, call.user.id, List.of());
            return success(true);
        });
        api.on("/channels/removeUser", call -> {
            Chat c = managedChannel(call);
            long user = call.id("user_id");
            if (!c.members.contains(user)) {
                throw new Fail("not_found", "The user is not a member");
            }
            remove(c, user);
            chatChanged(c, call.user.id, List.of(user));
            return new JSONObject().put("channel", views.channel(c, call.user.id, true));
        });
        api.on("/channels/addModeratorStatus", call -> moderator(call, true));
        api.on("/channels/removeModeratorStatus", call -> moderator(call, false));

        api.on("/channels/availableInvites", call -> {
            Chat c = checkMember(state.channels.get(call.id("channel_id")), call);
            List<User> list = new java.util.ArrayList<>();
            for (User u : state.users.values()) {
                if (!c.members.contains(u.id) && matches(u, call.opt("search", ""))) {
                    list.add(u);
                }
            }
            JSONArray users = new JSONArray();
            for (User u : page(list, call.optLong("limit", 0), call.optLong("offset", 0))) {
                users.put(views.user(u));
            }
            return success(users);
        });
        // users: [id,…] or, for encrypted channels, [{"id":"…","key":"…"},…]
        api.on("/channels/createInvite", call -> {
            Chat c = checkMember(state.channels.get(call.id("channel_id")), call);
            String users = call.get("users");
            for (long id : ids(users)) {
                if (!state.users.containsKey(id) || c.members.contains(id) || !c.pending.add(id)) {
                    continue;
                }
                State.Notice n = new State.Notice();
                n.id = state.newId();
                n.userId = id;
                n.type = "invite";
                n.time = State.now();
                n.senderId = call.user.id;
                n.chatId = c.id;
                n.text = call.opt("text", "");
                state.notices.put(n.id, n);
                push.toUser(id, "new_invite", views.notice(n));
            }
            storeKeys(c, users.contains("{") ? users : "");
            chatChanged(c, call.user.id, List.of());
            return success(true);
        });
    }

    private JSONObject list(Call call, java.util.function.Predicate<Chat> which, boolean fullMembers) throws Exception {
        long company = call.optLong("company", state.company.id);
        JSONArray channels = new JSONArray();
        for (Chat c : state.channels.values()) {
            if (c.companyId == company && which.test(c)) {
                channels.put(views.channel(c, call.user.id, fullMembers));
            }
        }
        return new JSONObject().put("channels", channels);
    }

    /** A channel the caller may look at: visible ones, and those he is a member of or invited to. */
    private Chat visibleChannel(Call call) throws Fail {
        Chat c = state.channels.get(call.id("channel_id"));
        if (c == null || !c.visible && !c.members.contains(call.user.id) && !c.pending.contains(call.user.id)) {
            throw new Fail("not_found", "No such channel");
        }
        return c;
    }

    private Chat managedChannel(Call call) throws Fail {
        Chat c = checkMember(state.channels.get(call.id("channel_id")), call);
        checkManager(c, call);
        return c;
    }

    private JSONObject moderator(Call call, boolean add) throws Exception {
        Chat c = managedChannel(call);
        long user = call.id("user_id");
        if (!c.members.contains(user)) {
            throw new Fail("not_found", "The user is not a member");
        }
        if (add) {
            c.managers.add(user);
        } else {
            c.managers.remove(user);
        }
        chatChanged(c, call.user.id, List.of());
        return new JSONObject().put("channel", views.channel(c, call.user.id, true));
    }

    /** Makes a user a member (joining, or accepting an invite); an encrypted channel asks for his key. */
    void join(Chat c, long user) throws Exception {
        if (c.members.add(user)) {
            c.joined.put(user, State.now());
        }
        c.pending.remove(user);
        c.lastAction = State.now();
        chatChanged(c, user, List.of());
        requestKey(c, user);
    }

    private void remove(Chat c, long user) {
        c.members.remove(user);
        c.managers.remove(user);
        c.keys.remove(user);
        c.joined.remove(user);
        c.lastAction = State.now();
    }
}
