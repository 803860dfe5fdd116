/*
 * Adds to the parsed User the fields a user sees only about themselves: notification and language
 * codes, e-mail, the e-mail validation time and the last login time. Both times arrive in seconds
 * and are converted to Date.
 */
package de.weldetia.stashcat_api.model.auth;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.model.user.User;

import java.util.Date;

import org.json.JSONObject;

/**
 * Modell für Daten die der Nutzer über sich selbst abfragen kann.
 */
public class UserInfo extends User {
    private int notifications;
    private int language;
    @Nullable
    private String email;
    @Nullable
    private Date emailValidatedDate;
    @Nullable
    private Date lastLoginDate;

    /**
     * Models known user info
     *
     * @param user user object
     */
    public UserInfo(JSONObject user) {
        super(user);

        notifications = user.optInt("notifications", 0);
        language = user.optInt("language", 0);
        // With null as the fallback, a missing "email" key leaves the field null rather than
        // empty.
        email = user.optString("email", null);

        long emailValidated = user.optLong("emailValidated", -1);
        // The value is in seconds and Date needs milliseconds, so 1500000000 becomes
        // 1500000000000. A missing key gives -1 and therefore null.
        emailValidatedDate = emailValidated > -1 ? new Date(emailValidated * 1000) : null;

        long lastLogin = user.optLong("last_login", -1);
        lastLoginDate = lastLogin > -1 ? new Date(lastLogin * 1000) : null;
    }

    @Nullable
    public String getEmail() {
        return email;
    }
}
