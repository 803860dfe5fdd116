/*
 * Minimal holder that just wraps the row view passed in and keeps no fields of its own.
 */
package de.weldetia.stashcat.adapters.viewholders.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public LoadingViewHolder(final View itemView) {
        super(itemView);
    }
}
