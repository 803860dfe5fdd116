/*
 * Lists the chat badge modes, each with a fixed int id for storage, a reverse lookup from that id
 * and a localized label for display.
 */
package de.weldetia.stashcat.model.enums;

import android.content.Context;

import de.weldetia.stashcat.R;

import java.util.HashMap;
import java.util.Map;

public enum ChatBadgeMode {
    /**
     * In Sections only
     */
    SECTION(0),
    /**
     * Always
     */
    ALL(1),
    /**
     * Always, even if notification is set
     */
    ALL_WITH_NOTIFICATION(2);
    /**
     * Filled once at class initialization from values(). Ids must stay unique, or a later constant
     * replaces an earlier one in the map.
     */
    private static final Map<Integer, ChatBadgeMode> map = new HashMap<>();

    static {
        for (ChatBadgeMode pageType : ChatBadgeMode.values()) {
            map.put(pageType.getTypeId(), pageType);
        }
    }

    private int index;

    ChatBadgeMode(int value) {
        this.index = value;
    }

    /**
     * Returns null for an unknown id, e.g. findByKey(3).
     */
    public static ChatBadgeMode findByKey(int key) {
        return map.get(key);
    }

    public String getText(Context context) {
        // The empty default is returned only if a constant has no case below.
        String returnText = "";
        switch (this) {
            case SECTION:
                returnText = context.getString(R.string.chat_badge_section);
                break;
            case ALL:
                returnText = context.getString(R.string.chat_badge_all);
                break;
            case ALL_WITH_NOTIFICATION:
                returnText = context.getString(R.string.chat_badge_all_with_notification);
                break;
        }
        return returnText;
    }

    public int getTypeId() {
        return index;
    }
}
