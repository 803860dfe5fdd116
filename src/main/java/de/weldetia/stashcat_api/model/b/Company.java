/*
 * Serializable company record that is filled either from a JSON object or through its setters, and
 * turned back into a JSON string by toJson. On the wire, notifications are the integer 0 or 1. The
 * creation date is seconds since the epoch, with -1 meaning no date in both directions.
 */
package de.weldetia.stashcat_api.model.b;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Company implements Serializable {

    private long id = 0;
    private String name = "";
    private long companyId = 0;

    private Date created = null;
    private boolean notifications = false;

    public Company() {
    }

    public Company(@NonNull JSONObject jsonObject) {
        id = jsonObject.optLong("id", 0);
        name = jsonObject.optString("name", "");
        companyId = jsonObject.optLong("company_id", 0);
        notifications = jsonObject.optBoolean("notifications");

        long tmp = jsonObject.optLong("created", -1);
        created = tmp != -1 ? new Date(tmp * 1000) : null;
        // This line decides the notifications field, overwriting the boolean read above: only the
        // integer 1 counts as enabled.
        notifications = jsonObject.optInt("notifications", 0) == 1;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("company_id", companyId);
            jsonObject.put("notifications", notifications ? 1 : 0);

            long date = -1;

            if (created != null) {
                // Date holds milliseconds, and integer division drops the sub-second part, so
                // 1500000000999 ms becomes 1500000000.
                date = created.getTime() / 1000;
            }

            // A null created date is written as -1, the same marker the JSON constructor maps back
            // to null.
            jsonObject.put("created", date);

        } catch (JSONException ignored) {

        }
        // A JSONException while filling is swallowed, so the returned string may lack every key
        // from the failing put onward.
        return jsonObject.toString();
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    /**
     * Liefert den Namen der Firma
     *
     * @return Name der Firma
     */
    public String getName() {
        return name;
    }

    /**
     * Liefert die Id der Firma
     *
     * @return Id der Firma
     */
    public long getCompanyId() {
        return companyId;
    }

    /**
     * Liefert das Datum an dem der Account dieser Firma erstellt wurde
     *
     * @return Erstelldatum der Firma
     */
    public Date getCreated() {
        return created;
    }

    public boolean isNotifications() {
        return notifications;
    }

}
