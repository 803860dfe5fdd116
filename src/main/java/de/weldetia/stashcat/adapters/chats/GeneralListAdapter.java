/*
 * Shows Company entries in a sorted list using the row_general layout, with each row built as a
 * ChannelViewHolder that receives the item action listener. Items are ordered alphabetically by
 * name with case ignored, and getItemViewType returns the layout id that onCreateViewHolder
 * inflates.
 */
package de.weldetia.stashcat.adapters.chats;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.viewholders.channel.ChannelViewHolder;
import de.weldetia.stashcat_api.model.company.Company;

public class GeneralListAdapter extends SortedAdapter<Company, ChannelViewHolder> {

    public GeneralListAdapter(@Nullable ItemActionListener listener) {
        super(listener, Company.class);
    }

    @Override
    public ChannelViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createGeneralHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.row_general;
    }

    @Override
    protected int compareItems(Company a, Company b) {
        return compareByName(a, b);
    }

    protected int compareByName(Company a, Company b) {
        // Both names are lower-cased with the default locale before comparing; for example "Alpha"
        // sorts before "beta" because "alpha" is less than "beta". A null name throws.
        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGeneralHolder(parent, viewType);
    }

    /**
     * viewType is the row_general layout id from getItemViewType and is inflated directly.
     */
    public ChannelViewHolder createGeneralHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ChannelViewHolder(view, listener);
    }

}
