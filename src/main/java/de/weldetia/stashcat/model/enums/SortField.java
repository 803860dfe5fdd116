/*
 * Names the two name sort fields, each with a stored int id, a reverse lookup from that id and a
 * localized label.
 */
package de.weldetia.stashcat.model.enums;

import android.content.Context;

import de.weldetia.stashcat.R;

import java.util.HashMap;
import java.util.Map;

public enum SortField {
    /**
     * Sort by First Names
     */
    FIRST_NAME(0),
    /**
     * Sort by Last Names
     */
    LAST_NAME(1);
    private static final Map<Integer, SortField> map = new HashMap<>();

    static {
        for (SortField pageType : SortField.values()) {
            map.put(pageType.getTypeId(), pageType);
        }
    }

    private int index;

    SortField(int value) {
        this.index = value;
    }

    /**
     * Looks up the map built at class initialization from values(); any id other than 0 or 1
     * returns null.
     */
    public static SortField findByKey(int key) {
        return map.get(key);
    }

    public String getText(Context context) {
        // Each constant has a case, so the empty string is not returned for either one.
        String returnText = "";
        switch (this) {
            case FIRST_NAME:
                returnText = context.getString(R.string.sort_firstname);
                break;
            case LAST_NAME:
                returnText = context.getString(R.string.sort_lastname);
                break;
        }
        return returnText;
    }

    public int getTypeId() {
        return index;
    }
}
