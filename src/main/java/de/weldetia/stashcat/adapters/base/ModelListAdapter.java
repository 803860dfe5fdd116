package de.weldetia.stashcat.adapters.base;

import android.annotation.SuppressLint;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;

import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat_api.model.base.BaseEntity;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements adapter for model-based RecyclerView.
 *
 * @param <Model>      Model used as data for this adapter.
 */
@SuppressLint("UseSparseArrays")
public abstract class ModelListAdapter<Model extends BaseEntity<Model>, ViewHolder extends ModelViewHolder<Model>> extends RecyclerView.Adapter<ViewHolder> {
    public String tag = getClass().getSimpleName();
    /**
     * Item Data List used as data source for this adapter.
     */
    protected SortedList<Model> items;

    /**
     * Holds the last instance stored per id. Updates look up the old instance here because
     * SortedList finds items by comparing against the stored object, and a changed model may no
     * longer sort where the old one sits.
     */
    private Map<Long, Model> modelCache = new HashMap<>();

    /**
     * No arg constructor which sets hasStableIds to true.
     */
    public ModelListAdapter() {
        // Stable ids must be set before an observer is registered, which is why this is done in
        // the constructor.
        setHasStableIds(true);
    }

    private void insertAll(Collection<Model> newItems) {
        for (Model newItem : newItems) {
            items.add(newItem);
            cacheItem(newItem);
        }
    }

    private void upsertAll(Collection<Model> updateItems) {
        for (Model updateItem : updateItems) {
            Model oldModel = findCached(updateItem);
            if (oldModel != null) {
                // indexOf searches with the SortedList callback. INVALID_POSITION means the old
                // instance was not found, so the code falls back to remove and add.
                int foundAtIndex = items.indexOf(oldModel);
                if (foundAtIndex != SortedList.INVALID_POSITION) {
                    // found item! old item was REPLACED by updateItem
                    items.updateItemAt(foundAtIndex, updateItem);
                } else {
                    // try remove and insert!
                    items.remove(oldModel);
                    items.add(updateItem);
                }
            } else {
                // insert item
                items.add(updateItem);
            }
            // The cache always ends up pointing at the newest instance for this id.
            cacheItem(updateItem);
        }
    }

    private void removeAll(Collection<Model> removeItems) {
        for (Model removeItem : removeItems) {
            // Removes the cached instance when there is one, else the given one, and drops the
            // cache entry by id either way.
            Model oldModel = findCached(removeItem);
            items.remove(oldModel != null ? oldModel : removeItem);
            uncache(removeItem);
        }
    }

    private Model findCached(Model element) {
        return modelCache.get(getId(element));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Method should return the id of the Model, which is used to identify a model in the adapter.
     *
     * @param model Model which identifier is required
     * @return id - identifier for the model
     */
    protected long getId(Model model) {
        return model.getId();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        recycleViewHolder(holder);
    }

    /**
     * Clears a holder that leaves the screen; subclasses add their own cleanup.
     */
    public void recycleViewHolder(ViewHolder holder) {
        holder.recycle();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Binds the item at the position; subclasses with several row kinds bind them here.
     */
    public void bindHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Initializes the {@link #items} {@link SortedList} which should be done prior to usage of this adapter.
     *
     * @param type     The type of the items in the list.
     * @param callback The callback for the SortedList.
     */
    protected void initItems(Class<Model> type, SortedList.Callback<Model> callback) {
        // items stays null until this runs, and every other method uses it.
        items = new SortedList<>(type, callback);
    }

    /**
     * Replace all items in the adapter by the given Collection.
     *
     * @param collection collection of items which will replace old items
     */
    public void replaceData(Collection<Model> collection) {
        StashLog.d(tag, "updateData");
        // The clear runs outside the batch, so its removal notification is sent before the batched
        // inserts.
        items.clear();
        modelCache.clear();
        items.beginBatchedUpdates();
        try {
            insertAll(collection);
        } finally {
            items.endBatchedUpdates();
        }
    }

    /**
     * All three steps go out as one batched notification. An item that is both inserted and
     * removed ends up removed.
     */
    public void applyChanges(Collection<Model> itemsToInsert, Collection<Model> itemsToUpdate, Collection<Model> itemsToRemove) {
        items.beginBatchedUpdates();
        try {
            insertAll(itemsToInsert);
            upsertAll(itemsToUpdate);
            removeAll(itemsToRemove);
        } finally {
            items.endBatchedUpdates();
        }
    }

    /**
     * Returns the full list of Items used by this adapter.
     * The {@link SortedList} class allows all common list operations.
     *
     * @return the list with all items used by this adapter
     */
    public SortedList<Model> getItems() {
        return items;
    }

    protected void cacheItem(Model item) {
        modelCache.put(getId(item), item);
    }

    /**
     * @see #insertAll(Collection)
     */
    public void addItems(Collection<Model> elements) {
        items.beginBatchedUpdates();
        try {
            insertAll(elements);
        } finally {
            items.endBatchedUpdates();
        }
    }

    /**
     * Clears all items of this adapter and notifies the data set change.
     */
    public void clearItems() {
        items.beginBatchedUpdates();
        items.clear();
        modelCache.clear();
        items.endBatchedUpdates();
    }

    protected void uncache(Model removeItem) {
        modelCache.remove(getId(removeItem));
    }

    /**
     * @see #upsertAll(Collection)
     */
    public void updateItems(Collection<Model> elements) {
        StashLog.d(tag, "updateItems");
        items.beginBatchedUpdates();
        try {
            upsertAll(elements);
        } finally {
            items.endBatchedUpdates();
        }
    }

    /**
     * Adds item to SortedList
     */
    public void addItem(Model item) {
        items.beginBatchedUpdates();
        items.add(item);
        cacheItem(item);
        items.endBatchedUpdates();
    }

    /**
     * Updates an item
     */
    public void updateItem(Model item) {
        StashLog.d(tag, "updateItems");
        items.beginBatchedUpdates();
        try {
            Model oldModel = findCached(item);
            if (oldModel != null) {
                // try index update first
                int foundAtIndex = items.indexOf(oldModel);
                if (foundAtIndex != SortedList.INVALID_POSITION) {
                    // item was replaced by incoming item
                    items.updateItemAt(foundAtIndex, item);
                } else {
                    // try remove and insert!
                    items.remove(oldModel);
                    items.add(item);
                }
            } else {
                // insert item
                items.add(item);
            }
            cacheItem(item);
        } finally {
            items.endBatchedUpdates();
        }
    }

    public Model getItemAt(int position) {
        // Out-of-range positions return null instead of throwing.
        return items.size() > position && position >= 0 ? items.get(position) : null;
    }

    /**
     * Remove item from the sortedList
     */
    public void removeItem(Model item) {
        StashLog.d(tag, "removeItem");
        items.beginBatchedUpdates();
        try {
            // Prefers the cached instance because it matches what the SortedList actually stores.
            Model oldModel = findCached(item);
            if (oldModel != null) {
                items.remove(oldModel);
                uncache(oldModel);
            } else {
                // item isn't cached, remove it directly
                items.remove(item);
            }
        } finally {
            items.endBatchedUpdates();
        }
    }
}
