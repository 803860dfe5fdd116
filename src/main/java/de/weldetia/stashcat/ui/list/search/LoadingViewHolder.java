/*
 * Holds a row view and its loading text view, found once here so the adapter can set the message
 * without repeated lookups.
 */
package de.weldetia.stashcat.ui.list.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public TextView loadingText;

    public LoadingViewHolder(View v) {
        super(v);
        loadingText = v.findViewById(R.id.tv_loading_text);
    }
}
