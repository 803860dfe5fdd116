/*
 * Shows a selectable list of Company entries in status rows and marks the one that matches the
 * cached current company with a check icon. The adapter copies the incoming list, selectActive
 * finds the match by name and stores its id, and a row click sends that row's name to the
 * StatusClickListener.
 */
package de.weldetia.stashcat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.ui.list.selection.SelectionViewHolder;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat_api.model.b.Company;

import java.util.ArrayList;

public class StatusAdapter extends RecyclerView.Adapter {

    /**
     * -1 means no row is checked.
     */
    private long selectedId = -1L;
    private final StatusClickListener listener;
    private ArrayList<Company> statuses;

    public StatusAdapter(ArrayList<Company> statuses, StatusClickListener listener) {
        // The entries are copied into a new list, so later changes to the caller's list are not
        // seen.
        this.statuses = new ArrayList<>(statuses);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    public SelectionViewHolder createHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_row, parent, false);

        return new SelectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SelectionViewHolder) holder, position);
    }

    public void bindHolder(SelectionViewHolder holder, int position) {
        final Company status = statuses.get(position);
        holder.title.setText(status.getName());
        holder.checkedIcon.setVisibility(selectedId == status.getId() ? View.VISIBLE : View.INVISIBLE);
        // The notification icon shows when notifications are off for that entry. When they are on
        // it is hidden but keeps its space.
        holder.notificationIcon.setVisibility(status.isNotifications() ? View.INVISIBLE : View.VISIBLE);
        if (listener != null)
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStatusClick(v, status.getName());
                }
            });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Matching is by name, ignoring case, but the stored selection is the id of the matching list
     * entry. With no cached company or no match, nothing is checked.
     */
    public void selectActive() {
        selectedId = -1;
        Company current = App.getFileCache().getCompany();
        if (current != null) {
            for (Company group : statuses) {
                if (group.getName().equalsIgnoreCase(current.getName())) {
                    selectedId = group.getId();
                    notifyDataSetChanged();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public interface StatusClickListener {
        void onStatusClick(View v, String newStatus);
    }

}
