/*
 * Lists search results for users, channels and messages in one row layout, plus a trailing loading
 * row while more pages can come. Callers push a new result list through setData, which reconciles
 * the current items in place by removing, inserting and moving entries, so the RecyclerView gets
 * per-item change events. Binding the last row while hasMore is set asks the ResultActionListener
 * for the next page and sets loadingMore until setData, setLoading or setMoreDataAvailable(false)
 * changes it. The SearchParameters from the latest setData go to newly created result holders and
 * to each load-more request.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.ui.list.search.LoadingViewHolder;
import de.weldetia.stashcat.ui.list.search.SearchResultViewHolder;
import de.weldetia.stashcat.customs.BaseRecyclerAdapter;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.model.SearchParameters;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;
import java.util.Locale;

public class SearchResultsAdapter<Model> extends BaseRecyclerAdapter {

    /**
     * Both border drawables are static and shared by every instance; each constructor call
     * rebuilds them from its own context.
     */
    private static Drawable onlineBorder;
    private static Drawable offlineBorder;
    protected final Context context;
    protected final ResultActionListener listener;
    protected ArrayList<Model> items = new ArrayList<>();
    private boolean compact = false;
    /**
     * loadingMore is true while a page request is pending; hasMore says whether more results may
     * still be delivered and starts out true.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private SearchParameters searchParameters;
    private Drawable checkIcon;
    private Drawable lockIcon;
    private Drawable mailIcon;
    private Drawable hashIcon;

    public SearchResultsAdapter(@NonNull Context context, @Nullable ResultActionListener listener, boolean compact) {
        this.listener = listener;
        this.context = context;
        this.compact = compact;
        // Rows have no stable ids.
        setHasStableIds(false);
        checkIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_done_white_24px, null);
        lockIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_lock_outline_white_24px, null);
        mailIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_email_white_24px, null);
        hashIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_hash_smaller, null);

        int offlineColor = ContextCompat.getColor(context, R.color.font_color_offline);
        // Each border is a mutate()d copy of the same round border drawable, so tinting one with
        // SRC_IN does not recolor the other or other users of that resource.
        offlineBorder = ContextCompat.getDrawable(context, R.drawable.roundboarder).mutate();
        offlineBorder.setColorFilter(offlineColor, PorterDuff.Mode.SRC_IN);

        int onlineColor = ContextCompat.getColor(context, R.color.font_color_online);
        onlineBorder = ContextCompat.getDrawable(context, R.drawable.roundboarder).mutate();
        onlineBorder.setColorFilter(onlineColor, PorterDuff.Mode.SRC_IN);
    }

    private void insertItem(int index, Model item) {
        items.add(index, item);
        notifyItemInsertedOnUiThread(index);
    }

    /**
     * Picks the binder by the item's runtime type. A position past the end, such as the loading
     * row, or an item of another type leaves the holder as it was.
     */
    private void bindItem(SearchResultViewHolder holder, int position) {
        if (items.size() > position) {
            Model model = items.get(position);
            if (model instanceof User) {
                bindUser((User) model, holder);
            } else if (model instanceof Channel) {
                bindChannel((Channel) model, holder);
            } else if (model instanceof Message) {
                bindMessage((Message) model, holder);
            }
        }
    }

    private void bindChannel(Channel model, SearchResultViewHolder holder) {

        holder.title.setText(model.getName());
        // Channel types below 100 show as their number, so 7 becomes "7", while 100 and above show
        // "~". The badge is hidden in compact mode or when the type is 0 or less.
        holder.badge.setText(model.getType() < 100 ? "" + String.format(Locale.getDefault(), "%d", model.getType()) : "~");
        holder.badge.setVisibility(compact ? View.GONE : model.getType() > 0 ? View.VISIBLE : View.GONE);
        holder.date.setText(compact ? null : DateFormatter.formatRelativeDate(context, model.getLastAction()));
        holder.logo.setImageDrawable(hashIcon);
        // Only one icon is shown, checked in this order: membership gets a check in the online
        // color, a protected channel that needs no request gets a lock, a channel that needs a
        // request gets a mail icon, and anything else shows none.
        if (model.getMembership() != null && model.getMembership().isMember()) {
            holder.icon.setImageDrawable(checkIcon);
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.font_color_online));
        } else if (model.isProtectedChannel() && !model.isRequestRequired()) {
            holder.icon.setImageDrawable(lockIcon);
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.background_link_share));
        } else if (model.isRequestRequired()) {
            holder.icon.setImageDrawable(mailIcon);
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.background_link_share));
        } else {
            holder.icon.setImageDrawable(null);
        }
    }

    private void bindMessage(Message model, SearchResultViewHolder holder) {

        // Message rows grow to fit their full text, so the height is set to wrap content and the
        // detail line allows unlimited lines.
        ViewGroup.LayoutParams lp = holder.itemLayout.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.itemLayout.setLayoutParams(lp);
        holder.title.setText(RandomStrings.getUserName(model.getSenderId()));
        // searchParameters is set by setData, the only path that adds items, so it is present
        // when a message binds.
        holder.detail.setText(RandomStrings.highlight(model.getText(), searchParameters.getQuery()));
        holder.detail.setSingleLine(false);
        holder.detail.setMaxLines(Integer.MAX_VALUE);
        holder.date.setText(DateFormatter.formatDateTime(context, model.getSentDate()));

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.detail.getLayoutParams();
        // The 8 dp bottom margin is converted with the screen density; at density 2.0 it becomes
        // 16 pixels, and the int cast drops fractions.
        float d = context.getResources().getDisplayMetrics().density;
        int margin = (int) (8 * d); // margin in pixels
        marginLayoutParams.bottomMargin = margin;

        // The sender is looked up by id so the avatar can load, with the person icon as
        // placeholder.
        final User senderUser = UserManager.INSTANCE.getUser(model.getSenderId());
        final ImageRequest request = new ImageRequest.ImageRequestBuilder(holder.logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .build();
        ImageLoader.loadUserImage(request, senderUser, false);
    }

    private void bindUser(User model, SearchResultViewHolder holder) {
        holder.title.setText(String.format("%s %s", model.getFirstName(), model.getLastName()));
        // A status that is the literal text "null", in any letter case, is shown as empty.
        holder.detail.setText(model.getStatus().equalsIgnoreCase("null") ? "" : model.getStatus());
        Drawable border = model.isOnline() ? onlineBorder : offlineBorder;
        holder.previewContainer.setForeground(border);

        final ImageRequest request = new ImageRequest.ImageRequestBuilder(holder.logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .build();
        ImageLoader.loadUserImage(request, model, false);
    }

    /**
     * Walks backwards so that removing index i does not shift entries still to be checked;
     * membership is decided by equals().
     */
    private void removeMissing(ArrayList<Model> newModels) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Model m = items.get(i);
            if (!newModels.contains(m)) {
                removeAt(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in newModels. With items [A, C] and newModels [C, A,
     * D], D is inserted at 2, giving [A, C, D].
     */
    private void addNew(ArrayList<Model> newModels) {
        int max = newModels.size();
        for (int i = 0; i < max; i++) {
            Model m = newModels.get(i);
            if (!items.contains(m)) {
                insertItem(i, m);
            }
        }
    }

    /**
     * Moves existing items to their target index, working from the end. Continuing the example,
     * i=2 finds D already at 2, and i=1 finds A at 0 and moves it to 1, giving [C, A, D].
     */
    private void moveChanged(ArrayList<Model> newModels) {
        for (int i = newModels.size() - 1; i >= 0; i--) {
            Model m = newModels.get(i);
            int oldIndex = items.indexOf(m);
            if (oldIndex >= 0 && oldIndex != i) {
                moveItem(oldIndex, i);
            }
        }
    }

    private void moveItem(int oldIndex, int suggestedNewIndex) {
        Model item = items.remove(oldIndex);
        items.add(suggestedNewIndex, item);
        notifyItemMovedOnUiThread(oldIndex, suggestedNewIndex);
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the loading footer when there are items and more can come,
        // or while a load is running. With 5 items and hasMore this gives 6, so index 5 is the
        // footer.
        return items.size() > 0 && hasMore || loadingMore ? items.size() + 1 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // loadingMore is set before the callback so rebinding the last row doesn't request the
        // same page twice. setData or setMoreDataAvailable(false) clears it.
        if (position >= getItemCount() - 1 && hasMore && !loadingMore && listener != null) {
            loadingMore = true;
            listener.onLoadMore(searchParameters);
        } else if (holder instanceof SearchResultViewHolder && position >= 0) {
            // A LoadingViewHolder fails the instanceof check, so the footer never receives item
            // data.
            bindItem((SearchResultViewHolder) holder, position);
        }
    }

    /**
     * The three passes must run in this order: removal leaves only items also in newModels,
     * insertion adds the missing ones, and moving fixes the order. The final full data-set change
     * then makes every visible row rebind.
     */
    public void setData(ArrayList<Model> newModels, SearchParameters searchParameters) {
        loadingMore = false;
        this.searchParameters = searchParameters;

        // alte Ergebnisse entfernen
        removeMissing(newModels);

        // neue Ergebisse hinzufügen
        addNew(newModels);

        // verschobene Ergebnisse an den richtigen Index bringen
        moveChanged(newModels);

        notifyDataSetChangedOnUiThread();
    }

    /**
     * Passing true only stores the flag. Passing false also ends any pending load and refreshes,
     * so the footer row goes away.
     */
    public void setMoreDataAvailable(boolean hasMore) {
        this.hasMore = hasMore;
        if (!hasMore) {
            loadingMore = false;
            notifyDataSetChangedOnUiThread();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Layout resource ids double as view types, and onCreateViewHolder inflates the type it
        // receives, so the last position becomes the loading row only while hasMore is set.
        if (position >= getItemCount() - 1 && hasMore)
            return R.layout.custom_loading_list_item;

        return R.layout.row_new;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == R.layout.row_new
                ? new SearchResultViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false), listener, searchParameters)
                : new LoadingViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    /**
     * Sets the pending-load flag directly and refreshes all rows; while it is set, getItemCount
     * adds the footer even when the list is empty.
     */
    public void setLoading(boolean loadingMore) {
        this.loadingMore = loadingMore;
        notifyDataSetChangedOnUiThread();
    }

    /**
     * Get the item at the given index in this adapter
     *
     * @param index the position of the item to return
     * @return the item at the given index
     */
    public Model getItem(int index) {
        return items.get(index);
    }

    /**
     * Removes and returns the item and sends the matching removal notification, which
     * removeMissing relies on.
     */
    public Model removeAt(int position) {
        Model m = items.remove(position);
        notifyItemRemovedOnUiThread(position);
        return m;
    }

    /**
     * Callbacks to the screen hosting the list. onLoadMore receives the parameters of the latest
     * setData, so the next page can be requested for the same search.
     */
    public interface ResultActionListener {
        void onItemClick(View view, int action, int position);

        void onItemClickWithParams(View view, int action, int position, SearchParameters searchParameters);

        void onLoadMore(SearchParameters searchParameters);

        void onItemLongClick(View view, int action, int position);
    }


}
