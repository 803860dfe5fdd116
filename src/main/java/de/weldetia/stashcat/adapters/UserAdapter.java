/*
 * Lists users as rows showing their name, a manager label and an avatar, framed by a border whose
 * color shows their status. The constructor prepares three tinted copies of the roundboarder
 * drawable. bindUser picks one copy per user: the share color for other users without a
 * last-active time, the offline color for other users who are offline, and the online color
 * otherwise. The user list and manager ids are held by reference and replaced through setUsers and
 * setManagerIds. Clicks go to the UserActionListener.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest.ImageRequestBuilder;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;

/**
 * Die {@code UserAdapter}-Klasse hält alle User, die dargestellt werden.
 */
public class UserAdapter extends RecyclerView.Adapter {
    private Context context;
    private String tag = getClass().getSimpleName();
    private Drawable offlineBackground;
    private Drawable onlineBackground;
    private Drawable shareBackground;
    private UserActionListener listener;
    private ArrayList<User> users;
    /**
     * Checked with contains on every bind; setManagerIds does not notify, so labels change only
     * when rows are rebound.
     */
    private ArrayList<Long> managerIds;
    /**
     * Id of the current user, who always gets the online border, whatever the last-active time or
     * online flag.
     */
    private long currentUserId = 0;

    public UserAdapter(Context context, ArrayList<User> users, long currentUserId, ArrayList<Long>
            managerids) {
        this.users = users;
        this.context = context;
        this.currentUserId = currentUserId;
        this.managerIds = managerids;

        // All three fields are null at the start of a new instance, so each of the three blocks
        // runs. mutate() gives each copy its own color filter, so the three borders do not share
        // one tint.
        if (offlineBackground == null) {
            int color = ContextCompat.getColor(context, R.color.font_color_offline);

            Drawable background = ContextCompat.getDrawable(context, R.drawable.roundboarder);
            if (background != null) {
                // If the drawable cannot be loaded, the field stays null and rows given that
                // status get no foreground border.
                offlineBackground = background.mutate();
                offlineBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        if (onlineBackground == null) {
            int color = ContextCompat.getColor(context, R.color.font_color_online);

            Drawable background = ContextCompat.getDrawable(context, R.drawable.roundboarder);
            if (background != null) {
                onlineBackground = background.mutate();
                onlineBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        if (shareBackground == null) {
            int color = ContextCompat.getColor(context, R.color.background_link_share);

            Drawable background = ContextCompat.getDrawable(context, R.drawable.roundboarder);
            if (background != null) {
                shareBackground = background.mutate();
                shareBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_main_users, parent, false);

        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
    }

    /**
     * Setzt Listener der auf Interaktionen reagiert
     *
     * @param listener {@link UserActionListener}
     */
    public void setListener(UserActionListener listener) {
        this.listener = listener;
    }

    public void bindUser(UserViewHolder holder, final int position) {
        final User user = users.get(position);
        // Example: first name "Jane" and last name "Doe" give "Jane Doe"; string concatenation
        // prints a null part as "null".
        String name = user.getFirstName() + " " + user.getLastName();
        holder.title.setText(name);
        // Non-managers get an empty detail text, which also clears a manager label left over from
        // a recycled row.
        if (managerIds.contains(user.getId())) {
            holder.detail.setText(context.getResources().getString(R.string.manager));
        } else {
            holder.detail.setText("");
        }
        Drawable background;
        // Checks run in order. Another user without a last-active time gets the share border even
        // when online, because this check comes before the online check.
        if (user.getLastActive() == null && user.getId() != currentUserId) {
            background = shareBackground;
        } else if (!user.isOnline() && user.getId() != currentUserId) {
            background = offlineBackground;
        } else {
            background = onlineBackground;
        }

        // Set on every bind, so a recycled row never keeps the border of its previous user.
        holder.previewContainer.setForeground(background);

        // Loads the user's avatar into the logo, built with the context rather than a shared
        // request manager, and shows a person icon until it is ready.
        ImageLoader.loadUserImage(new ImageRequestBuilder(holder.logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .cancelCheck(new ImageLoader.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return true;
                    }
                })
                .build(), user, false);


        // listener is called without a null check, so setListener must be called before any row
        // can be clicked or long-clicked.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onUserLongClick(user, view);

                // Returning false leaves the long click unhandled, so onUserClick also fires when
                // the finger lifts.
                return false;
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserClick(user, view);
            }
        });

    }

    public void setManagerIds(ArrayList<Long> managerids) {
        this.managerIds = managerids;
    }

    public interface UserActionListener {
        void onUserLongClick(User user, View view);

        void onUserClick(User user, View view);
    }

    /**
     * Keeps the given list by reference and rebinds every row.
     */
    public void setUsers(ArrayList<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView title;
        public ConstraintLayout itemLayout;
        public TextView detail;
        public FrameLayout previewContainer;

        public UserViewHolder(View view) {
            super(view);

            itemLayout = (ConstraintLayout) view.findViewById(R.id.rl_item);
            logo = (ImageView) view.findViewById(R.id.logo);
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
            previewContainer = (FrameLayout) view.findViewById(R.id.preview_container);
        }
    }
}
