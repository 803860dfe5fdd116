/*
 * Keeps the list sorting, the chat badge source and the search-highlight and hide-muted flags in
 * the "settings_ui" store. Enum choices are stored as their integer type ids and turned back into
 * enums with findByKey, and AppDefaults supplies the ids when nothing is stored. Each setter
 * commits before updating its field, and reset applies the defaults through those same setters, so
 * storage and fields stay in step. SettingsManager forwards most of these values to its callers.
 */
package de.weldetia.stashcat.settings2;

import android.content.Context;

import de.weldetia.stashcat.model.enums.AppDefaults;
import de.weldetia.stashcat.model.enums.ChatBadgeMode;
import de.weldetia.stashcat.model.enums.SortField;
import de.weldetia.stashcat.model.enums.SortOrder;

/**
 * Hold settings related to the user interface
 */
public class UiSettings extends SettingsStore {

    /**
     * These initial values match the defaults used in the constructor and in reset: highlighting
     * on, both hide-muted flags off.
     */
    private boolean highlightFound = true;
    private boolean hideMutedChat = false;
    private boolean hideMutedOverview = false;
    private SortField sortNameType;
    private SortOrder sortNameOrder;
    private ChatBadgeMode badgeChatSource;

    UiSettings(Context context) {
        super(context, "settings_ui");
        // The same AppDefaults ids are used here and in reset, so a fresh install and a reset end
        // with the same sorting and badge choices.
        sortNameType = SortField.findByKey(preferences.getInt("setting_ui_sort_name_type", AppDefaults.UI_SORT_NAME_TYPE));
        sortNameOrder = SortOrder.findByKey(preferences.getInt("setting_ui_sort_name_order", AppDefaults.UI_SORT_NAME_ORDER));
        badgeChatSource = ChatBadgeMode.findByKey(preferences.getInt("setting_ui_badge_chat_source", AppDefaults.UI_BADGE_CHAT_SOURCE));
        highlightFound = preferences.getBoolean("setting_ui_search_highlight_found_message", true);
        hideMutedChat = preferences.getBoolean("setting_ui_badge_chat_hide_muted", false);
        hideMutedOverview = preferences.getBoolean("setting_ui_badge_overview_hide_muted", false);
    }

    public SortField getSortNameType() {
        return sortNameType;
    }

    public void setBadgeChatSource(ChatBadgeMode source) {
        // source must not be null, since its type id is read before anything is stored;
        // setSortNameType and setSortNameOrder have the same requirement.
        editor.putInt("setting_ui_badge_chat_source", source.getTypeId());
        editor.commit();
        badgeChatSource = source;
    }

    public void setSortNameType(SortField type) {
        editor.putInt("setting_ui_sort_name_type", type.getTypeId());
        editor.commit();
        sortNameType = type;
    }

    public void setSortNameOrder(SortOrder order) {
        editor.putInt("setting_ui_sort_name_order", order.getTypeId());
        editor.commit();
        sortNameOrder = order;
    }

    @Override
    public void reset(boolean fullReset) {
        setSortNameType(SortField.findByKey(AppDefaults.UI_SORT_NAME_TYPE));
        setSortNameOrder(SortOrder.findByKey(AppDefaults.UI_SORT_NAME_ORDER));
        setBadgeChatSource(ChatBadgeMode.findByKey(AppDefaults.UI_BADGE_CHAT_SOURCE));
        setHighlightFound(true);
        setHideMutedChats(false);
        setHideMutedOverview(false);
    }

    public SortOrder getSortNameOrder() {
        return sortNameOrder;
    }

    public void setHighlightFound(boolean enabled) {
        editor.putBoolean("setting_ui_search_highlight_found_message", enabled);
        editor.commit();
        highlightFound = enabled;
    }

    public boolean isHighlightFound() {
        return highlightFound;
    }

    public void setHideMutedChats(boolean enabled) {
        editor.putBoolean("setting_ui_badge_chat_hide_muted", enabled);
        editor.commit();
        hideMutedChat = enabled;
    }

    public boolean isHideMutedChats() {
        return hideMutedChat;
    }

    public void setHideMutedOverview(boolean enabled) {
        editor.putBoolean("setting_ui_badge_overview_hide_muted", enabled);
        editor.commit();
        hideMutedOverview = enabled;
    }

    public ChatBadgeMode getBadgeChatSource() {
        return badgeChatSource;
    }
}
