/*
 * Base for adapters that report an entity type and carry a public cursor value, which reset sets
 * back to zero. The package-private constructor limits subclasses to this package.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;

import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.ui.listitems.ItemViewHolder;
import de.weldetia.stashcat.model.enums.EntityType;
import de.weldetia.stashcat_api.model.base.BaseEntity;

public abstract class TypedAdapter<Model extends BaseEntity<Model>, ViewHolder extends ItemViewHolder<Model>> extends SortedAdapter<Model, ViewHolder> {

    public long cursor = 0;

    TypedAdapter(@Nullable ItemActionListener listener, final Class<Model> clazz) {
        super(listener, clazz);
    }

    public abstract EntityType getType();

    public void reset() {
        cursor = 0L;
    }
}
