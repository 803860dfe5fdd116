/*
 * Holds the views of a channel text message row, including a nested list for files and a new
 * message marker. Bind casts the adapter's item to a Message for bindMessage, and recycle clears
 * text before the holder is reused.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel TextNachrichten
 */
public class TextMessageViewHolder extends ModelViewHolder {

    public TextView messageText, usernameText, timeText, likesCountText;
    /**
     * Unlike the other views, this one is private, so only this holder's own methods touch it;
     * recycle relies on that to reset it.
     */
    private TextView newMessageText;
    public LinearLayout userLayout, timerLayout;
    public ImageView tagIcon, checkIcon, likesIcon;
    public RecyclerView filesList;


    public TextMessageViewHolder(View itemView) {
        super(itemView);
        this.messageText = (TextView) itemView.findViewById(R.id.tvMessage);
        this.userLayout = (LinearLayout) itemView.findViewById(R.id.ll_user_item);
        this.usernameText = (TextView) itemView.findViewById(R.id.tvUsername);

        this.timerLayout = (LinearLayout) itemView.findViewById(R.id.ll_timer_item);
        this.timeText = (TextView) itemView.findViewById(R.id.tvTime);
        this.tagIcon = (ImageView) itemView.findViewById(R.id.iv_tag);
        this.checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
        this.likesIcon = (ImageView) itemView.findViewById(R.id.iv_likes);
        this.likesCountText = (TextView) itemView.findViewById(R.id.tv_likes);

        this.filesList = (RecyclerView) itemView.findViewById(R.id.rv_files);
        this.newMessageText = (TextView) itemView.findViewById(R.id.tv_new_message);
    }

    public void bindMessage(Message message) {
    }


    @Override
    public void bind(Object object) {
        bindMessage((Message)object);
    }

    @Override
    public void recycle() {
        // Clearing both texts keeps a reused holder from showing the marker or sender name left
        // over from the row it displayed before.
        this.newMessageText.setText(null);
        this.usernameText.setText(null);
    }
}
