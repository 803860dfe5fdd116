/*
 * Base for models that carry an id (-1 until set) and a creation date. Each subclass defines
 * hasChanged to compare itself with another instance of its own type.
 */
package de.weldetia.stashcat_api.model.base;

import java.util.Date;

import org.json.JSONObject;

public abstract class BaseEntity<Model extends BaseEntity> {

    protected long id = -1;
    protected Date createdDate;

    public BaseEntity() {

    }

    public BaseEntity(JSONObject object) {
        if (object != null) {
            // The creation date is the local time of parsing, not a value read from the JSON.
            createdDate = new Date();
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public abstract boolean hasChanged(Model model);

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public long getId() {
        return id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
