/*
 * Lists auto-lock time options as rows, with a check mark on the selected option. Tapping any
 * other row stores that option's value in the file cache and moves the check mark.
 * selectedPosition is shared by bindItem, which records it whenever a selected option is bound,
 * and by the click listener, which reads it to find the row it must clear.
 */
package de.weldetia.stashcat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.viewholders.timer.TimerViewHolder;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.LabeledOption;

import java.util.List;

public class AutoLockTimerAdapter extends RecyclerView.Adapter {

    /**
     * Starts at 0 and is set only when a selected option is bound, so it relies on one option in
     * the list being flagged as selected.
     */
    private int selectedPosition;
    private List<LabeledOption> options;

    public AutoLockTimerAdapter(List<LabeledOption> options) {
        this.options = options;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTimerViewHolder(parent, viewType);
    }

    public TimerViewHolder createTimerViewHolder(ViewGroup parent, int viewType) {
        return new TimerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_auto_lock_timer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TimerViewHolder) holder, position);
    }

    public void bindItem(TimerViewHolder holder, int position) {
        LabeledOption item = options.get(position);
        holder.getTitle().setText(item.getLabel());
        if (item.isSelected()) {
            holder.getCheckMark().setVisibility(View.VISIBLE);
            selectedPosition = holder.getAdapterPosition();
        } else {
            holder.getCheckMark().setVisibility(View.INVISIBLE);
        }
        holder.getContainer().setOnClickListener(createClickListener(position));
    }

    private View.OnClickListener createClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the row already selected does nothing. Otherwise the new value is
                // saved, the old and new options swap their selected flag, and both rows are
                // passed to notifyItemChanged.
                if (position != selectedPosition) {
                    // The stored value is the option's own getPosition, not the row index used to
                    // look it up.
                    App.getFileCache().setAutoLockTime(options.get(position).getPosition());
                    options.get(position).setSelected(true);
                    options.get(selectedPosition).setSelected(false);
                    // selectedPosition is not updated here. It is refreshed when this notification
                    // rebinds the newly selected row, so the next line still refers to the old
                    // row.
                    notifyItemChanged(position);
                    notifyItemChanged(selectedPosition);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

}
