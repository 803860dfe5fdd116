/*
 * Base for adapters whose items are kept in a SortedList, ordered by the subclass's compareItems.
 * The SortedListAdapterCallback turns list changes into item notifications on this adapter.
 * BatchedCallback merges consecutive notifications while a batch is open. Items are the same
 * entity when equals holds and unchanged when hasChanged is false; an unchanged item sends no
 * change notification. Subclasses supply the ordering and the view holders.
 */
package de.weldetia.stashcat.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.base.ModelListAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.model.f.MessageType;

@SuppressLint("UseSparseArrays")
public abstract class SortedAdapter<Model extends BaseEntity<Model>, ViewHolder extends ModelViewHolder<Model>>
        extends ModelListAdapter<Model, ViewHolder> {
    public String tag = getClass().getSimpleName();
    protected ItemActionListener listener;
    private boolean selectable = false;

    public SortedAdapter(@Nullable ItemActionListener listener, Class<Model> modelClass) {
        super();
        initItems(modelClass, new SortedList.BatchedCallback(new SortedListAdapterCallback<Model>(
                this) {
            @Override
            public int compare(Model o1, Model o2) {
                return SortedAdapter.this.compareItems(o1, o2);
            }
            // contents are the same while the item reports no change
            @Override
            public boolean areContentsTheSame(Model oldItem, Model newItem) {
                return !oldItem.hasChanged(newItem);
            }
            // same item if both are equal
            @Override
            public boolean areItemsTheSame(Model item1, Model item2) {
                return item1.equals(item2);
            }
        }));
        this.listener = listener;
    }

    /**
     * SortedList finds an item's position with this ordering and then uses areItemsTheSame among
     * the items that compare equal to it.
     */
    protected abstract int compareItems(Model a, Model b);

    /**
     * The entity id serves as the item's stable id.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public abstract ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public void recycleViewHolder(ViewHolder holder) {
        super.recycleViewHolder(holder);
        Context context = holder.itemView.getContext();
        // GlideHelper.with is called only when ViewUtils.isActive reports the context as active,
        // because Glide rejects requests tied to a destroyed activity.
        if (ViewUtils.isActive(context)) {
            GlideHelper.with(context).clear(holder.itemView);
        }
    }

    public void setSelectable(boolean selectable) {this.selectable = selectable;}

    @Override
    public int getItemViewType(int position) {
        // MARKER_CLEAR notifications use row_clear; every other item, including items that are not
        // notifications, uses row_new.
        Object object = items.get(position);
        if (object instanceof Notification && ((Notification) object)
                .getType() == MessageType.MARKER_CLEAR) {
            return R.layout.row_clear;
        } else {
            return R.layout.row_new;
        }
    }

    /**
     * Interface used in case you need to trigger callbacks on item click.
     */
    public interface ItemActionListener {
        void onItemClick(View view, int position, int id);

        void onItemLongClick(View view, int position, int id);

        void onItemAction(View view, int position, int id);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
