package de.weldetia.stashcat.model.apps;

import org.json.JSONObject;

/**
 * One account another installed app offers for signing in (from its remote login service):
 * the id handed to the login, and the names shown in the chooser.
 */
public class SignInApp {

    private final String id;
    private final String displayName;
    private final String school;
    private final String username;

    public SignInApp(JSONObject json) {
        id = json.optString("id", "");
        displayName = json.optString("display_name", "");
        school = json.optString("school", "");
        username = json.optString("username", "");
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSchool() {
        return school;
    }

    public String getUsername() {
        return username;
    }
}
