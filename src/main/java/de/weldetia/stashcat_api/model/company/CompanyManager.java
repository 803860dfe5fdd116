/*
 * Holds a company manager's profile read from JSON; getId is its only accessor, and
 * Company.hasChanged uses it to tell managers apart.
 */
package de.weldetia.stashcat_api.model.company;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class CompanyManager implements Serializable {

    private long id;
    private int notifications;
    private int language;
    private long quota;

    private String firstName;
    private String lastName;
    private String socketId;
    private String email;
    private String image;

    private Date emailValidated;
    private Date active;
    private Date deleted;
    private Date lastLogin;

    public CompanyManager(){}

    /**
     * The source must not be null. Missing numbers become 0 and missing strings become empty. The
     * four timestamps are passed to Date unchanged, so they are taken as milliseconds, and an
     * absent key gives -1 and a null date.
     */
    public CompanyManager(JSONObject jsonObject){
        id = jsonObject.optLong("id");
        notifications = jsonObject.optInt("notifications");
        language = jsonObject.optInt("language");
        quota = jsonObject.optLong("quota");

        firstName = jsonObject.optString("first_name");
        lastName = jsonObject.optString("last_name");
        socketId = jsonObject.optString("socket_id");
        email = jsonObject.optString("email");
        image = jsonObject.optString("image");


        long temp = jsonObject.optLong("email_validated", -1);
        emailValidated = temp != -1 ? new Date(temp) : null;
        temp = jsonObject.optLong("active", -1);
        active = temp != -1 ? new Date(temp) : null;
        temp = jsonObject.optLong("deleted", -1);
        deleted = temp != -1 ? new Date(temp) : null;
        temp = jsonObject.optLong("last_login", -1);
        lastLogin = temp != -1 ? new Date(temp) : null;
    }

    public long getId() {
        return id;
    }
}
