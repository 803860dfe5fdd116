/*
 * Generic view holder contract: subclasses fill their view from a model item in bind and supply a
 * recycle step.
 */
package de.weldetia.stashcat.adapters.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ModelViewHolder<Model> extends RecyclerView.ViewHolder {

    public ModelViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(Model item);

    public abstract void recycle();
}
