/*
 * Renders a channel join or leave event as one list row. The constructor looks up the name and
 * date views once. The adapter's generic bind casts its item to a Message and passes it to
 * bindEvent, which fills both views.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.view.View;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel EventMessages
 */
public class ChannelEventViewHolder extends ModelViewHolder {

    public TextView nameText;
    public TextView dateText;

    public ChannelEventViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        dateText = (TextView) itemView.findViewById(R.id.tv_date);
    }

    public void bindEvent(Message message) {
        String userName = RandomStrings.getUserName(message.getSenderId());
        int messageResId;
        // Only JOINED picks the join text; every other message kind falls through to the leave
        // text.
        switch (message.getMessageKind()) {
            case JOINED:
                messageResId = R.string.chat_join_channel;
                break;
            default:
                messageResId = R.string.chat_left_channel;
        }

        // The sender id is first resolved to a display name, which is then merged into the chosen
        // string resource.
        this.nameText.setText(RandomStrings.formatString(userName, messageResId, nameText.getContext()));
        this.dateText.setText(DateFormatter.formatRelative(dateText.getContext(), message.getSentDate()));
    }

    @Override
    public void bind(Object object) {
        bindEvent((Message)object);
    }

    @Override
    public void recycle() {}
}
