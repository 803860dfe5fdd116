/*
 * Holds a timer row's time text, check icon and container for a RecyclerView. It keeps no model
 * and binds nothing itself, so the adapter fills the views through the three getters.
 */
package de.weldetia.stashcat.viewholders.timer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class TimerViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout timerLayout;
    private TextView timeText;
    private ImageView checkedIcon;

    public TimerViewHolder(View itemView) {
        super(itemView);
        // These ids differ from the chat holders' timer view ids, so this holder needs its own
        // layout.
        timeText = (TextView) itemView.findViewById(R.id.tv_time);
        checkedIcon = (ImageView) itemView.findViewById(R.id.iv_checked);
        timerLayout = (LinearLayout) itemView.findViewById(R.id.ll_timer);
    }

    public LinearLayout getContainer() {
        return timerLayout;
    }

    public TextView getTitle() {
        return timeText;
    }

    public ImageView getCheckMark() {
        return checkedIcon;
    }
}
