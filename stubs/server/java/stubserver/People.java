/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: the company (/company), its users (/users, /message/availableContacts) and
 * groups (/groups).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Group;
import stubserver.State.User;

public class People extends Area {

    public People(State state, Views views, Push push) {
        super(state, views, push);
    }

    @Override
    public void register(Api api) {
        api.on("/company/member", call ->
                new JSONObject().put("companies", new JSONArray().put(views.company(call.user.id))));
        api.on("/company/settings", call -> {
            checkCompany(call.id("company_id"));
            return new JSONObject().put("settings", views.companySettings());
        });

        api.on("/users/listing", call -> {
            checkCompany(call.id("company"));
            List<User> list = new ArrayList<>(state.users.values());
            JSONArray users = new JSONArray();
            for (User u : page(list, call.optLong("limit", 0), call.optLong("offset", 0))) {
                users.put(views.user(u));
            }
            return new JSONObject().put("users", users);
        });
        api.on("/users/info", call -> {
            User u = state.users.get(call.id("user_id"));
            if (u == null) {
                throw new Fail("not_found", "No such user");
            }
            return new JSONObject().put("user", u == call.user ? views.userInfo(u) : views.user(u));
        });
        api.on("/users/infos", call -> {
            JSONArray users = new JSONArray();
            for (long id : ids(call.get("user_ids"))) {
                User u = state.users.get(id);
                if (u != null) {
                    users.put(views.user(u));
                }
            }
            return new JSONObject().put("users", users);
        });
        api.on("/message/availableContacts", call -> {
            long company = call.optLong("company_id", 0);
            if (company > 0) {
                checkCompany(company);
            }
            JSONArray users = new JSONArray();
            for (User u : state.users.values()) {
                if (u != call.user && matches(u, call.opt("search", ""))) {
                    users.put(views.user(u));
                }
            }
            return success(users);
        });

        // "private": the groups the caller belongs to; "public" and "all": every group
        api.on("/groups/get_company_groups", call -> {
            checkCompany(call.id("company"));
            boolean own = call.opt("type", "all").equals("private");
            JSONArray groups = new JSONArray();
            for (Group g : state.groups.values()) {
                if (!own || g.members.contains(call.user.id)) {
                    groups.put(views.group(g, call.user.id));
                }
            }
            return new JSONObject().put("groups", groups);
        });
        api.on("/groups/info", call -> {
            checkCompany(call.id("company"));
            Group g = state.groups.get(call.id("group_id"));
            if (g == null) {
                throw new Fail("not_found", "No such group");
            }
            return new JSONObject().put("groups", views.group(g, call.user.id));
        });
    }

    private void checkCompany(long id) throws Fail {
        if (id != state.company.id) {
            throw new Fail("not_found", "No such company");
        }
    }
}
