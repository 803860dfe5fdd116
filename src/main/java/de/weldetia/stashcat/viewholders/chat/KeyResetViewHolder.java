/*
 * Shows a key reset event as a channel event row whose click area opens a dialog with a longer
 * explanation. It reuses the inherited name and date views and replaces the parent's choice of
 * text.
 */
package de.weldetia.stashcat.viewholders.chat;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.messages.Message;

/**
 * ViewHolder für Channel KeyReset Messages
 */
public class KeyResetViewHolder extends ChannelEventViewHolder {

    public ViewGroup clickArea;

    public KeyResetViewHolder(View itemView) {
        super(itemView);
        clickArea = (ViewGroup) itemView.findViewById(R.id.clickarea);
    }

    @Override
    public void bindEvent(Message message) {
        String userName = RandomStrings.getUserName(message.getSenderId());
        nameText.setText(RandomStrings.formatString(userName, R.string.info_key_resetted, nameText.getContext()));
        dateText.setText(DateFormatter.formatRelative(dateText.getContext(), message.getSentDate()));

        // A new listener is set on every bind, replacing the one from the row's previous message,
        // so the dialog names the sender captured at this bind. The OK handler does nothing, so
        // the button only closes the dialog.
        clickArea.setOnClickListener((v) ->
                new AlertDialog.Builder(clickArea.getContext())
                        .setMessage(RandomStrings.formatString(userName, R.string.info_key_resetted_long, clickArea.getContext()))
                        .setPositiveButton(clickArea.getContext().getString(R.string.ok), (d, w) -> { })
                        .create().show()
        );
    }

    @Override
    public void bind(Object object) {
        bindEvent((Message)object);
    }
}
