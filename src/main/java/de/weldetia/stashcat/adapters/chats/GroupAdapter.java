/*
 * Adapter for user groups. It sorts Group items by Group.compareWith, reports the GROUP entity
 * type and inflates a UserGroupViewHolder for each row, using the view type as a layout id. reset
 * returns the inherited cursor to zero.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.weldetia.stashcat.ui.listitems.UserGroupViewHolder;
import de.weldetia.stashcat.model.enums.EntityType;
import de.weldetia.stashcat_api.model.user.Group;

public class GroupAdapter extends TypedAdapter<Group, UserGroupViewHolder> {

    public GroupAdapter(@Nullable ItemActionListener listener) {
        super(listener, Group.class);
    }

    @Override
    protected int compareItems(Group o1, Group o2) {
        // Ascending order as Group.compareWith defines it, not reversed like the chat adapters.
        return o1.compareWith(o2);
    }

    @Override
    public UserGroupViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    @Override
    public UserGroupViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newHolder(parent, viewType);
    }

    public UserGroupViewHolder newHolder(final ViewGroup parent, final int viewType) {
        return new UserGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), listener);
    }

    @Override
    public EntityType getType() {
        return EntityType.GROUP;
    }

    @Override
    public void reset() {
        // Has the same effect as TypedAdapter.reset: the cursor goes back to zero.
        cursor = 0L;
    }
}
