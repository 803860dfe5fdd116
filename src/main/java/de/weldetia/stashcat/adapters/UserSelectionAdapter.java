/*
 * Shows users as selectable rows in a RecyclerView and tracks which user ids have been checked.
 * The constructor and setUsers remove the own account and ids of zero or below from the list they
 * receive, and that list object is the caller's own. updateUsers brings the current list in line
 * with a new one through separate remove, insert and move notifications. Binding a row fills in
 * the name, the status text, an optional status ring and the check icon. Clicks on the row or the
 * icon go to toggleSelection, which updates selectedIds, redraws the icon and reports the ids to
 * the SelectionListener.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.ui.list.user.UserViewHolder;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.List;

public class UserSelectionAdapter extends RecyclerView.Adapter<UserViewHolder> {


    private Context context;
    private List<User> users;
    /**
     * Ids in the order they were selected; toggleSelection checks contains before adding, so an id
     * appears at most once.
     */
    private List<Long> selectedIds;
    /**
     * Must be set through setSelectionListener before any row is clicked, because toggleSelection
     * calls it without a null check.
     */
    private SelectionListener selectionListener;

    private boolean showCheckboxes;
    private boolean showStatus;

    /**
     * Built once per adapter and shared as the foreground of every row.
     */
    private Drawable offlineBackground;
    private Drawable onlineBackground;
    private Drawable linkBackground;

    private Drawable checkedIcon;
    private Drawable uncheckedIcon;

    public UserSelectionAdapter(Context context, List<User> users, boolean showCheckboxes, boolean showStatus) {
        this.context = context;
        this.users = users;
        selectedIds = new ArrayList<>();
        this.showCheckboxes = showCheckboxes;
        this.showStatus = showStatus;

        // Each ring is a mutated copy of the same round border drawable, so its tint does not
        // spread to the other rings or to other drawables loaded from that resource.
        if (offlineBackground == null) {
            int statusColor = ContextCompat.getColor(context, R.color.font_color_offline);
            offlineBackground = ContextCompat.getDrawable(context, R.drawable.roundboarder).mutate();
            offlineBackground.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        if (onlineBackground == null) {
            int statusColor = ContextCompat.getColor(context, R.color.font_color_online);
            onlineBackground = ContextCompat.getDrawable(context, R.drawable.roundboarder).mutate();
            onlineBackground.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        if (linkBackground == null) {
            int statusColor = ContextCompat.getColor(context, R.color.background_link_share);
            linkBackground = ContextCompat.getDrawable(context, R.drawable.roundboarder).mutate();
            linkBackground.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }

        checkedIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_check_circle_white_24px, null);
        uncheckedIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_radio_button_unchecked_white_24px, null);

        // The checked icon gets the primary color and the unchecked icon gets the link-share
        // background color.
        int colorAccent = ContextCompat.getColor(context, R.color.colorPrimary);
        int colorSelect = ContextCompat.getColor(context, R.color.background_link_share);

        checkedIcon.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        uncheckedIcon.setColorFilter(colorSelect, PorterDuff.Mode.SRC_IN);

        // No notify call is needed here, because the adapter has not been handed to a RecyclerView
        // yet.
        removeOwnEntries();

    }

    private void insertUser(int index, User user) {
        users.add(index, user);
        notifyItemInserted(index);
    }

    private void updateCheckIcon(UserViewHolder holder, long userId) {
        if (selectedIds.contains(userId)) {
            holder.icon.setImageDrawable(checkedIcon);
        } else {
            holder.icon.setImageDrawable(uncheckedIcon);
        }
    }

    private void toggleSelection(User user, UserViewHolder holder) {
        if (!selectedIds.contains(user.getId())) {
            selectedIds.add(users.get(holder.getAdapterPosition()).getId());
        } else {
            // Long.valueOf makes this call List.remove(Object); a plain long would call
            // remove(int) and treat the id as an index.
            selectedIds.remove(Long.valueOf(users.get(holder.getAdapterPosition()).getId()));
        }
        updateCheckIcon(holder, user.getId());
        // The listener receives the adapter's own selectedIds list, not a copy, so any change it
        // makes alters the selection.
        selectionListener.onSelectionChanged(selectedIds);
        logSelection();
    }

    // drops the own user and users without an id
    private void removeOwnEntries() {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<User> toRemove = new ArrayList<>();

        for (User user : users) {
            if (user.getId() == App.getFileCache().getUserId() || user.getId() <= 0) {
                toRemove.add(user);
            }
        }
        users.removeAll(toRemove);
    }

    private void removeMissingUsers(List<User> newUsers) {
        // The loop walks backwards, so removing index i does not shift the indices that are still
        // to be visited.
        for (int i = users.size() - 1; i >= 0; i--) {
            User oldUser = users.get(i);

            // Membership depends on User.equals, not on the id.
            if (!newUsers.contains(oldUser)) {
                removeUserAt(i);
            }
        }
    }

    private void insertNewUsers(List<User> newUsers) {
        // New users are placed at their index in newUsers; reorderUsers then fixes the positions
        // of the others.
        for (int i = 0, len = newUsers.size(); i < len; i++) {
            User newUser = newUsers.get(i);
            if (!users.contains(newUser)) {
                insertUser(i, newUser);
            }
        }
    }

    private void moveUser(int from, int to) {
        // The target index applies to the list after the removal, which matches what
        // notifyItemMoved expects.
        users.add(to, users.remove(from));
        notifyItemMoved(from, to);
    }


    private void reorderUsers(List<User> newUsers) {
        // Walking from the end puts the tail in place first. Example: [A,D,C] with target [C,D,A]:
        // at i=2, A moves from 0 to 2 giving [D,C,A]; at i=1, D moves from 0 to 1 giving [C,D,A];
        // at i=0, C is already in place.
        for (int i = newUsers.size() - 1; i >= 0; i--) {
            User newUser = newUsers.get(i);
            int fromPosition = users.indexOf(newUser);

            if (fromPosition >= 0 && fromPosition != i) {
                moveUser(fromPosition, i);
            }
        }
    }

    private void logSelection() {
        StringBuilder sb = new StringBuilder();
        sb.append("--- Selected users: ---\n");
        for (Long id : selectedIds) {
            sb.append(id).append("\n");
        }
        StashLog.d("SelectedUsers", sb.toString());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public UserViewHolder createHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot stays false because the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_selection, parent, false);
        return new UserViewHolder(view);
    }

    public void recycleViewHolder(UserViewHolder holder) {
        super.onViewRecycled(holder);

        holder.recycle();

        // Clears any pending Glide load on the row, so a late image cannot appear in a reused
        // view.
        GlideHelper.with(context).clear(holder.itemView);
    }

    public void bindUser(UserViewHolder holder, final int position) {
        final User user = users.get(position);

        // Marks which user the holder now shows; the cancel check below compares against it.
        holder.selectedId = user.getId();

        // Set name
        holder.title.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));

        // Set status
        holder.detail.setText(user.getStatus());

        //Show if user is online/offline
        if (showStatus) {
            Drawable status;
            // A user with no last-active time gets the link ring; otherwise isOnline picks the
            // online or offline ring.
            if (user.getLastActive() == null) {
                status = linkBackground;
            } else if (user.isOnline())
                status = onlineBackground;

            else {
                status = offlineBackground;
            }
            holder.previewContainer.setForeground(status);
        }

        // Show checkboxes
        holder.icon.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
        // The icon state is set even when the icon is hidden, and row clicks still toggle the
        // selection in that case.
        updateCheckIcon(holder, user.getId());

        ImageRequest request = new ImageRequest.ImageRequestBuilder(holder.logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .cancelCheck(() -> holder.selectedId == user.getId())
                .build();
        ImageLoader.loadUserImage(request, user, false);

        // Both listeners are set again on every bind, so they always refer to the user currently
        // shown in this holder.
        holder.itemLayout.setOnClickListener(v -> toggleSelection(user, holder));
        holder.icon.setOnClickListener(v -> toggleSelection(user, holder));
    }

    @Override
    public void onViewRecycled(UserViewHolder holder) {
        recycleViewHolder(holder);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        bindUser(holder, position);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setUsers(List<User> newUsers) {
        // The adapter keeps the given list object, filters it in place, and then redraws
        // everything.
        this.users = newUsers;
        removeOwnEntries();
        notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface SelectionListener {
        void onSelectionChanged(List<Long> selectedUserIds);
    }

    /**
     * Example: users [A,B,C], newUsers [C,D,A]. B is removed, giving [A,C]; D is inserted at 1,
     * giving [A,D,C]; reordering then gives [C,D,A].
     */
    public void updateUsers(List<User> newUsers) {
        removeMissingUsers(newUsers);
        insertNewUsers(newUsers);
        reorderUsers(newUsers);
    }

    public long[] getSelectedIds() {
        // Copies the ids into a primitive array in selection order; it is empty when nothing is
        // selected.
        long[] selected = new long[selectedIds.size()];

        int i = 0;
        for (Long id : selectedIds) {
            selected[i] = id;
            i++;
        }
        return selected;
    }

    /**
     * Removes the row and notifies the RecyclerView; removeMissingUsers uses this for each user
     * that is gone.
     */
    public User removeUserAt(int position) {
        User removedUser = users.remove(position);
        notifyItemRemoved(position);
        return removedUser;
    }

}
