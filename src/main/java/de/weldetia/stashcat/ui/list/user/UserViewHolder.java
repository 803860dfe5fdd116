/*
 * Holds the views of a user row for the ModelViewHolder path: bind casts the item to User and
 * passes it to bindUser, and recycle resets the selection id.
 */
package de.weldetia.stashcat.ui.list.user;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat_api.model.user.User;

public class UserViewHolder extends ModelViewHolder {
    public FrameLayout previewContainer;
    /**
     * Starts at -1L and recycle puts it back to -1L, so a reused holder doesn't keep the previous
     * row's selection.
     */
    public long selectedId = -1L;
    public ViewGroup itemLayout;
    public ImageView logo;
    public TextView title;
    public TextView detail;
    public ImageView icon;

    public UserViewHolder(View itemView) {
        super(itemView);

        itemLayout = itemView.findViewById(R.id.rl_item);
        title = itemView.findViewById(R.id.title);
        detail = itemView.findViewById(R.id.detail);
        icon = itemView.findViewById(R.id.icon);
        logo = itemView.findViewById(R.id.logo);
        previewContainer = itemView.findViewById(R.id.preview_container);
    }

    public void bindUser(User user) {
    }

    @Override
    public void bind(Object item) {
        // Any item that is not a User throws ClassCastException here.
        User user = (User)item;
        this.bindUser(user);
    }

    @Override
    public void recycle() {
        selectedId = -1L;
    }
}
