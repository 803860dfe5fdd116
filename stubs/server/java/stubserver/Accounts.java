/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Endpoint area: log-in and sessions (/auth), the own account (/account), validation mails
 * (/register), push settings (/push) and billing (/payments).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.Api.Call;
import stubserver.Api.Fail;
import stubserver.State.Session;
import stubserver.State.User;

public class Accounts extends Area {

    public Accounts(State state, Views views, Push push) {
        super(state, views, push);
    }

    @Override
    public void register(Api api) {
        api.open("/auth/login", call -> {
            User u = state.userByEmail(call.get("email"));
            if (u == null || !u.password.equals(call.get("password"))) {
                throw new Fail("login_failed", "E-mail address or password is wrong");
            }
            return login(u, call);
        });
        api.open("/auth/thirdparty", call -> {
            User u = state.userByLoginKey(call.get("auth"));
            if (u == null) {
                throw new Fail("login_failed", "The login key is not valid");
            }
            return login(u, call);
        });
        // a check, so an unknown session answers success=false rather than app_auth_not_ok
        api.open("/auth/check", call -> {
            Session s = state.session(call.form.get("client_key"), call.form.get("device_id"));
            if (s != null) {
                s.lastRequest = State.now();
                s.encrypted = call.flag("encrypted");
            }
            return success(s != null);
        });
        api.on("/auth/logout", call -> {
            state.sessions.remove(call.session.clientKey);
            state.sockets.values().removeIf(s -> s == call.session);
            return success(true);
        });
        api.open("/register/resend_validation_email", call -> {
            User u = state.userByEmail(call.get("email"));
            return success(u != null && u.emailValidated == 0);
        });

        api.on("/account/settings", call -> {
            User u = call.user;
            JSONObject s = new JSONObject();
            s.put("email", u.email);
            s.put("newsletter", u.newsletter);
            s.put("notifications", u.notifications);
            s.put("read_status", u.readStatus);
            s.put("online_status", u.onlineStatus);
            return new JSONObject().put("settings", s);
        });
        api.on("/account/change_email", call -> {
            String email = call.get("email").trim();
            if (!state.company.settings.optBoolean("may_change_email", true)) {
                throw new Fail("no_permission", "The company doesn't allow changing the e-mail address");
            }
            if (!email.contains("@")) {
                throw new Fail("email_invalid", "Not an e-mail address");
            }
            User other = state.userByEmail(email);
            if (other != null && other != call.user) {
                throw new Fail("email_taken", "The e-mail address is in use");
            }
            call.user.email = email;
            call.user.emailValidated = 0;
            userChanged(call.user);
            return success(email);
        });
        api.on("/account/change_password", call -> {
            if (!call.user.password.equals(call.get("old_password"))) {
                throw new Fail("old_password_incorrect", "The old password is wrong");
            }
            if (!state.company.settings.optBoolean("may_change_password", true)) {
                throw new Fail("no_permission", "The company doesn't allow changing the password");
            }
            String pw = call.get("new_password");
            if (pw.isEmpty()) {
                throw new Fail("invalid_password", "The new password is empty");
            }
            call.user.password = pw;
            return success(true);
        });
        api.on("/account/toggle_notifications", call -> {
            call.user.notifications = call.flag("status");
            return success(true);
        });
        api.on("/account/toggle_online_status", call -> {
            call.user.onlineStatus = call.flag("status");
            userChanged(call.user);
            return success(true);
        });
        api.on("/account/toggle_read_status", call -> {
            call.user.readStatus = call.flag("status");
            return success(true);
        });
        api.on("/account/change_status", call -> {
            call.user.status = call.get("status");
            userChanged(call.user);
            return success(true);
        });
        api.on("/account/reset_profile_image", call -> {
            call.user.image = "";
            userChanged(call.user);
            return success(true);
        });
        api.on("/account/store_profile_image_from_mobile", call -> {
            byte[] image = call.parts.get("profile_image");
            if (image == null || image.length == 0) {
                throw new Fail("missing_parameter", "No image");
            }
            State.Item f = new State.Item();
            f.id = state.newId();
            f.name = "ProfileImage.jpg";
            f.mime = "image/jpeg";
            f.type = "profile";
            f.typeId = call.user.id;
            f.ownerId = call.user.id;
            f.data = image;
            f.uploaded = State.now();
            f.changed = f.uploaded;
            state.items.put(f.id, f);
            // profile images are public: the URL needs no session; it ends in a name of this file's own (the app's cache is named after it)
            call.user.image = "https://" + call.host + "/file/download/profile-" + f.id + ".jpg?id=" + f.id;
            userChanged(call.user);
            return success(true);
        });
        api.on("/account/list_active_devices", call -> {
            JSONArray devices = new JSONArray();
            for (Session s : state.sessions.values()) {
                if (s.userId == call.user.id) {
                    devices.put(views.device(s));
                }
            }
            return new JSONObject().put("devices", devices);
        });
        api.on("/account/deactivate_device", call -> {
            String device = call.get("device_to_remove");
            List<Session> gone = new ArrayList<>();
            for (Session s : state.sessions.values()) {
                if (s.userId == call.user.id && (s.deviceId.equals(device) || String.valueOf(s.id).equals(device))) {
                    gone.add(s);
                }
            }
            for (Session s : gone) {
                state.sessions.remove(s.clientKey);
                state.sockets.values().removeIf(o -> o == s);
            }
            return success(!gone.isEmpty());
        });

        // billing (PaymentApi, host ApiSettings.getBillingHost()): the user's paid transactions
        api.on("/payments/transactions/listing", call -> new JSONObject().put("transactions", call.user.transactions));

        // the answer is the mute time left in ms (0: not muted)
        api.on("/push/disable_notifications", call -> {
            State.Chat c = checkMember(state.chat(call.get("type"), call.id("content_id")), call);
            long duration = call.optLong("duration", 0);
            // without a duration: muted for good (ten years)
            long seconds = duration > 0 ? duration : 10L * 365 * 86400;
            c.muted.put(call.user.id, State.now() + seconds);
            chatChanged(c, call.user.id, List.of());
            return success(Math.min(seconds * 1000, Integer.MAX_VALUE));
        });
        api.on("/push/enable_notifications", call -> {
            State.Chat c = checkMember(state.chat(call.get("type"), call.id("content_id")), call);
            c.muted.remove(call.user.id);
            chatChanged(c, call.user.id, List.of());
            return success(0);
        });
        api.on("/push/revoke", call -> {
            if (call.get("push_id").isEmpty()) {
                throw new Fail("missing_parameter", "No push id");
            }
            call.session.pushRevoked = true;
            return success(true);
        });
    }

    private JSONObject login(User u, Call call) throws Exception {
        if (u.emailValidated == 0) {
            throw new Fail("email_not_validated", "The e-mail address is not validated yet");
        }
        String device = call.get("device_id");
        if (device.isEmpty()) {
            throw new Fail("missing_parameter", "No device id");
        }
        Session s = state.newSession(u, device, call.opt("app_name", ""), call.flag("encrypted"), call.flag("callable"));
        JSONObject p = new JSONObject();
        p.put("userinfo", views.userInfo(u));
        p.put("client_key", s.clientKey);
        return p;
    }

    private void userChanged(User u) {
        push.objectChange(allUsers(), u.id, "userinfo");
    }
}
