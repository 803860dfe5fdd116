/*
 * Adapter for users. It sorts User items with SortUtils.compareUsers according to the current
 * notification filter and sort order settings, uses one row layout for every position and keys
 * rows by user id. getItemViewType and newHolder work together: the layout id returned as the view
 * type comes back as viewType and is inflated directly.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.ui.listitems.UserViewHolder;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.enums.EntityType;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.SortUtils;
import de.weldetia.stashcat_api.model.user.User;

public class UserAdapter extends TypedAdapter<User, UserViewHolder> {

    public UserAdapter(@Nullable ItemActionListener listener) {
        super(listener, User.class);
    }

    @Override
    protected int compareItems(User o1, User o2) {
        // Settings are fetched on every comparison, so a changed filter or sort order affects
        // later comparisons without recreating the adapter.
        SettingsManager settings = App.getFileCache();
        return SortUtils.compareUsers(o1, o2, settings.getNotificationFilter(), settings.getNotificationSortOrder());
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row shares this type, and the value also serves as the layout to inflate.
        return R.layout.row_main_users;
    }

    @Override
    public long getItemId(final int position) {
        return items.get(position).getId();
    }

    @Override
    public UserViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    @Override
    public UserViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    public UserViewHolder newHolder(final ViewGroup parent, final int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), listener);
    }

    @Override
    public EntityType getType() {
        return EntityType.USER;
    }

    @Override
    public void reset() {
        cursor = 0L;
    }
}
