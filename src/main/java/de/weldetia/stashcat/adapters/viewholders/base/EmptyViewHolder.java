/*
 * Minimal holder that only wraps the given view, with no fields or lookups.
 */
package de.weldetia.stashcat.adapters.viewholders.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(final View itemView) {
        super(itemView);
    }
}
