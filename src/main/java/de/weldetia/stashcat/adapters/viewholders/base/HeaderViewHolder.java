/*
 * Holder for a header row that finds its tvHeader text view once and exposes it, so callers set
 * the header text through getHeader.
 */
package de.weldetia.stashcat.adapters.viewholders.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView header;

    public HeaderViewHolder(final View itemView) {
        super(itemView);
        header = (TextView) itemView.findViewById(R.id.tvHeader);
    }

    public TextView getHeader() {
        return header;
    }
}
