/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: a user's notifications (/notifications: channel invites and key requests) and
 * the answers to invites (/invite).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Chat;
import stubserver.State.Notice;

public class Notices extends Area {

    private final Channels channels;

    public Notices(State state, Views views, Push push, Channels channels) {
        super(state, views, push);
        this.channels = channels;
    }

    @Override
    public void register(Api api) {
        // the newest first; what is listed counts as seen from then on
        api.on("/notifications/get", call -> {
            List<Notice> list = new ArrayList<>();
            for (Notice n : state.notices.values()) {
                if (n.userId == call.user.id && (!call.flag("actionRequired") || n.status.equals("open"))) {
                    list.add(0, n);
                }
            }
            JSONArray notifications = new JSONArray();
            for (Notice n : page(list, call.optLong("limit", 0), call.optLong("offset", 0))) {
                notifications.put(views.notice(n));
                if (n.seen == 0) {
                    n.seen = State.now();
                }
            }
            return new JSONObject().put("notifications", notifications);
        });
        api.on("/notifications/delete", call -> {
            Notice n = own(call, call.id("notification_id"));
            state.notices.remove(n.id);
            return success(true);
        });
        api.on("/invite/accept", call -> {
            Notice n = invite(call);
            Chat c = state.channels.get(n.chatId);
            if (c == null) {
                throw new Fail("not_found", "The channel is gone");
            }
            n.status = "accepted";
            channels.join(c, call.user.id);
            return success(true);
        });
        api.on("/invite/decline", call -> {
            Notice n = invite(call);
            n.status = "declined";
            Chat c = state.channels.get(n.chatId);
            if (c != null) {
                c.pending.remove(call.user.id);
                c.keys.remove(call.user.id);
                chatChanged(c, call.user.id, List.of());
            }
            return success(true);
        });
    }

    private Notice own(Call call, long id) throws Fail {
        Notice n = state.notices.get(id);
        if (n == null || n.userId != call.user.id) {
            throw new Fail("not_found", "No such notification");
        }
        return n;
    }

    private Notice invite(Call call) throws Fail {
        Notice n = own(call, call.id("invite_id"));
        if (!n.type.equals("invite") || !n.status.equals("open")) {
            throw new Fail("invite_closed", "The invite was answered already");
        }
        return n;
    }
}
