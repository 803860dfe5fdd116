/*
 * Defines ascending and descending order as ids 0 and 1, with the same id lookup and localized
 * label as SortField.
 */
package de.weldetia.stashcat.model.enums;

import android.content.Context;

import de.weldetia.stashcat.R;

import java.util.HashMap;
import java.util.Map;

public enum SortOrder {
    /**
     * A-Z
     */
    UP(0),
    /**
     * Z-A
     */
    DOWN(1);
    private static final Map<Integer, SortOrder> map = new HashMap<>();

    static {
        // The map is filled during class initialization, before findByKey can run.
        for (SortOrder pageType : SortOrder.values()) {
            map.put(pageType.getTypeId(), pageType);
        }
    }

    private int index;

    SortOrder(int value) {
        this.index = value;
    }

    /**
     * Returns null for ids outside 0 and 1, so a stored id of 2 yields null.
     */
    public static SortOrder findByKey(int key) {
        return map.get(key);
    }

    public String getText(Context context) {
        String returnText = "";
        switch (this) {
            case UP:
                returnText = context.getString(R.string.sort_up);
                break;
            case DOWN:
                returnText = context.getString(R.string.sort_down);
                break;
        }
        return returnText;
    }

    public int getTypeId() {
        return index;
    }
}
