package de.weldetia.stashcat.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The integers are what findByKey maps back from, so they must stay unique and unchanged.
 */
public enum ItemCategory {
    /**
     *  In the cloud
     */
    CLOUD(0),
    /**
     *  In messages (chats or channels) send or received by user
     */
    MESSAGE(1),
    /**
     *  In shared items
     */
    SHARE(2),
    /**
     *  In chats
     */
    CHAT(3);
    private static final Map<Integer, ItemCategory> map = new HashMap<>();

    static {
        for (ItemCategory pageType : ItemCategory.values()) {
            map.put(pageType.getTypeId(), pageType);
        }
    }

    private int index;

    ItemCategory(int value) {
        this.index = value;
    }

    /**
     * Returns null for unknown keys such as -1 or 4.
     */
    public static ItemCategory findByKey(int key) {
        return map.get(key);
    }

    public int getTypeId() {
        return index;
    }
}
