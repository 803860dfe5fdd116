package de.weldetia.stashcat.viewholders.chat;

import android.view.View;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel Datumstrenner
 */
public class DateViewHolder extends ModelViewHolder {

    public TextView dateText;

    public DateViewHolder(View itemView) {
        super(itemView);
        this.dateText = (TextView) itemView.findViewById(R.id.tv_date);
    }

    /**
     * Shows the message's date under the row's text, as the other info rows do.
     */
    public void bindDate(Message message) {
        this.dateText.setText(DateFormatter.formatRelative(dateText.getContext(), message.getSentDate()));
        this.dateText.setVisibility(View.VISIBLE);
    }

    /**
     * The object must be a Message; anything else throws ClassCastException.
     */
    @Override
    public void bind(Object object) {
        bindDate((Message)object);
    }

    @Override
    public void recycle() {
        // there is nothing to recycle
    }
}
