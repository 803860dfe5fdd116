/*
 * Holds the views of a channel user message row. The constructor looks up the name, time, tag,
 * like and check icons and their layouts once, and bind casts the adapter's item to a Message for
 * bindMessage.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel UserMessages
 */
public class UserMessageViewHolder extends ModelViewHolder {

    public TextView usernameText;
    public TextView timeText;
    public ImageView tagIcon, likesIcon, checkIcon;
    public LinearLayout userLayout, timerLayout;

    /**
     * Each findViewById result is cast to its declared type, so the layout must give these ids to
     * views of matching classes.
     */
    public UserMessageViewHolder(View itemView) {
        super(itemView);
        this.usernameText = (TextView) itemView.findViewById(R.id.tvUsername);
        this.timeText = (TextView) itemView.findViewById(R.id.tvTime);

        this.tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
        this.likesIcon = (ImageView) itemView.findViewById(R.id.iv_likes);
        this.checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
        this.userLayout = (LinearLayout) itemView.findViewById(R.id.ll_user_item);
        this.timerLayout = (LinearLayout) itemView.findViewById(R.id.ll_timer_item);
    }

    public void bindMessage(Message message) {
    }



    @Override
    public void bind(Object object) {
        bindMessage((Message)object);
    }

    /**
     * No state is reset between uses of this holder.
     */
    @Override
    public void recycle() {
    }
}
