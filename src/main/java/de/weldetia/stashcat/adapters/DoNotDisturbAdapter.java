/*
 * Shows do-not-disturb periods in a RecyclerView, one row per entry with an on/off switch, start
 * and end times and the days it applies to. The adapter keeps the caller's list and changes it in
 * place in setActive and removeItem, then notifies the view. Clicks, long clicks and switch
 * toggles go to an optional listener, which gets the entry's index in the list at the moment of
 * the event. One selected row, tracked by position, is drawn with a fixed highlight colour.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.model.DoNotDisturb;
import de.weldetia.stashcat.utils.DateFormatter;

import java.util.ArrayList;

public class DoNotDisturbAdapter extends RecyclerView.Adapter {

    /**
     * Backing list as passed in by the caller, stored without a copy; setActive and removeItem
     * change it directly.
     */
    private ArrayList<DoNotDisturb> items;
    private Context context;
    /**
     * May be null; every handler checks it, and the long-click handler then returns false so the
     * event is not consumed.
     */
    @Nullable
    private OnDoNotDisturbActionListener listener;

    /**
     * Positions passed to these callbacks come from indexOf on the list when the event fires, so
     * they are -1 if the entry is no longer in the list.
     */
    public interface OnDoNotDisturbActionListener {
        void onItemClicked(int position, DoNotDisturb doNotDisturb);

        void onItemChecked(int position, boolean active);

        void onItemLongClicked(int position, DoNotDisturb doNotDisturb);
    }

    public DoNotDisturbAdapter(Context context, ArrayList<DoNotDisturb> items, @Nullable OnDoNotDisturbActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DoNotDisturbViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dnd, parent, false);
        return new DoNotDisturbViewHolder(view);
    }

    /**
     * Writes the new state into the model and rebinds the row; the rebind sets the switch without
     * calling onItemChecked because bindHolder detaches the switch listener before setChecked.
     */
    public void setActive(int position, boolean active) {
        DoNotDisturb item = items.get(position);
        item.setEnabled(active);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DoNotDisturbViewHolder) holder, position);
    }

    /**
     * Adapter position of the highlighted row; the initial -1 matches no row, so nothing is
     * highlighted.
     */
    private int selectedPosition = -1;

    public void bindHolder(DoNotDisturbViewHolder holder, int position) {
        final DoNotDisturb doNotDisturbModel = items.get(position);
        holder.activeSwitch.setOnCheckedChangeListener(null); // the entry bound before must not hear this row's state
        holder.activeSwitch.setChecked(doNotDisturbModel.isEnabled());

        holder.fromDateView.setText(DateFormatter.formatTime(context, doNotDisturbModel.getStartTime().getTime()));
        holder.toDateView.setText(DateFormatter.formatTime(context, doNotDisturbModel.getEndTime().getTime()));
        holder.applyDaysView.setText(doNotDisturbModel.getDaysText(context));

        // Rows that are not selected get the theme's selectableItemBackground on every bind, so a
        // recycled view that was highlighted before loses the highlight colour.
        if (selectedPosition == position) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.selectable_background));
            holder.itemLayout.setSelected(true);
        } else {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            holder.itemLayout.setBackgroundResource(outValue.resourceId);
            holder.itemLayout.setSelected(false);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Looks the model up again instead of using the bound position, which no
                    // longer fits once removeItem has shifted later rows.
                    int pos = items.indexOf(doNotDisturbModel);
                    listener.onItemClicked(pos, doNotDisturbModel);
                }
            }
        });


        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    int pos = items.indexOf(doNotDisturbModel);
                    listener.onItemLongClicked(pos, doNotDisturbModel);
                    return true;
                }
                return false;
            }
        });

        // Attached only after setChecked above, so state set during binding never reaches the
        // listener; only user toggles do.
        holder.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    int pos = items.indexOf(doNotDisturbModel);
                    listener.onItemChecked(pos, isChecked);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class DoNotDisturbViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout itemLayout;
        TextView applyDaysView, toDateView, fromDateView;
        SwitchCompat activeSwitch;

        public DoNotDisturbViewHolder(View view) {
            super(view);

            itemLayout = view.findViewById(R.id.ll_item);
            applyDaysView = view.findViewById(R.id.tv_apply_days);
            toDateView = view.findViewById(R.id.tv_to_date);
            fromDateView = view.findViewById(R.id.tv_from_date);
            activeSwitch = view.findViewById(R.id.switch_active);
        }
    }


    /**
     * After the removal, the range change makes rows from this position onward rebind, so their
     * views are redrawn with their new positions.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Rebinds both the old and the new selected row so the old highlight is cleared and the new
     * one drawn; moving from 2 to 5 redraws rows 2 and 5.
     */
    public void setSelectedPosition(int selectedPosition) {
        int lastPosition = this.selectedPosition;
        this.selectedPosition = selectedPosition;

        notifyItemChanged(lastPosition);
        notifyItemChanged(selectedPosition);
    }
}
