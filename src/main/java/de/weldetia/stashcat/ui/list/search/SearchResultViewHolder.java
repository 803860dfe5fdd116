/*
 * Caches the views of a search result row and turns clicks into listener calls that carry the
 * adapter position. Clicks and long clicks pass through only while the overlay view is GONE. A
 * click on the touch area calls onItemClick, while a click elsewhere on the row calls
 * onItemClickWithParams with the search parameters given at construction.
 */
package de.weldetia.stashcat.ui.list.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SearchResultsAdapter;
import de.weldetia.stashcat.model.SearchParameters;

public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public FrameLayout previewContainer;
    public ViewGroup itemLayout;
    public View overlay;
    public ProgressBar progressBar;
    public ImageView logo;
    public TextView title;
    public TextView detail;
    public TextView badge;
    public TextView date;
    public View touchArea;
    public ImageView icon;

    public SearchResultsAdapter.ResultActionListener listener;
    public SearchParameters searchParameters;

    public SearchResultViewHolder(View itemView, SearchResultsAdapter.ResultActionListener listener, SearchParameters searchParameters) {
        super(itemView);
        this.listener = listener;
        this.searchParameters = searchParameters;

        itemLayout = itemView.findViewById(R.id.rl_item);
        overlay = itemView.findViewById(R.id.overlay);
        progressBar = itemView.findViewById(R.id.progressBar);
        logo = itemView.findViewById(R.id.logo);
        title = itemView.findViewById(R.id.title);
        detail = itemView.findViewById(R.id.detail);
        badge = itemView.findViewById(R.id.badge);
        date = itemView.findViewById(R.id.date);
        touchArea = itemView.findViewById(R.id.touchArea);
        icon = itemView.findViewById(R.id.icon);
        previewContainer = itemView.findViewById(R.id.preview_container);

        // Click handlers are attached only when a listener exists, which is why onClick and
        // onLongClick can call it without a null check. The touch area gets no long-click handler.
        if (this.listener != null) {
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            touchArea.setOnClickListener(this);
        }

        // Clears any image that the inflated layout set, so no stale logo shows before the row is
        // bound.
        logo.setImageDrawable(null);
    }

    @Override
    public void onClick(View v) {
        if (overlay.getVisibility() == View.GONE) {
            if (v == touchArea) {
                listener.onItemClick(v, -1, getAdapterPosition());
            } else {
                listener.onItemClickWithParams(v, -1, getAdapterPosition(), searchParameters);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (overlay.getVisibility() == View.GONE) {
            listener.onItemLongClick(v, -1, getAdapterPosition());
        }
        // Returns true even while the overlay is showing, so the long press is consumed either
        // way.
        return true;
    }
}
