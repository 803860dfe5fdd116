/*
 * Holds the views of a user message row with a preview image. The constructor resolves each child
 * view by id once, and bind casts the adapter's item to a Message before passing it to
 * bindMessage.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel UserMessages mit Vorschaubild
 */
public class MediaMessageViewHolder extends ModelViewHolder {

    public TextView timeText;
    public TextView usernameText;
    public TextView messageText;

    public ImageView tagIcon, previewImage;
    public ViewGroup userLayout, messageLayout, timerLayout;


    /**
     * Each lookup is cast to the widget type the code expects, so the inflated layout must use
     * these ids with matching view types, or construction fails with a ClassCastException.
     */
    public MediaMessageViewHolder(View itemView) {
        super(itemView);
        this.userLayout = (ViewGroup) itemView.findViewById(R.id.ll_user_item);
        this.usernameText = (TextView) itemView.findViewById(R.id.tvUsername);

        this.messageLayout = (ViewGroup) itemView.findViewById(R.id.ll_message_item);
        this.timerLayout = (ViewGroup) itemView.findViewById(R.id.ll_timer_item);
        this.tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
        this.timeText = (TextView) itemView.findViewById(R.id.tvTime);

        this.messageText = (TextView) itemView.findViewById(R.id.tv_message_text);
        this.previewImage = (ImageView) itemView.findViewById(R.id.preview);
    }

    public void bindMessage(Message message) {
    }

    @Override
    public void bind(Object object) {
        // Any item that is not a Message throws a ClassCastException here.
        bindMessage((Message)object);
    }

    @Override
    public void recycle() {
        // there is nothing to recycle
    }
}
