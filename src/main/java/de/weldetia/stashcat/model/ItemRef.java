/*
 * Immutable holder pairing a name and a numeric id with a RecipientType; the constructor sets each
 * field once without validation, and only getters follow.
 */
package de.weldetia.stashcat.model;

import de.weldetia.stashcat_api.model.f.RecipientType;

public class ItemRef {

    private final long id;
    private final String name;
    private final RecipientType type;

    public ItemRef(String name, long id, RecipientType type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public RecipientType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
