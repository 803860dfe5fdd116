/*
 * Wraps the supplied row view with no fields or lookups, so all content comes from its layout.
 */
package de.weldetia.stashcat.adapters.viewholders.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

    public PlaceholderViewHolder(final View itemView) {
        super(itemView);
    }
}
