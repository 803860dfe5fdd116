/*
 * Binds an inbox Notification row in one of two forms. It shows a key-reset notice when the type
 * is KEY_REQUEST, and otherwise a channel invitation with the sender, a bolded channel name and a
 * status badge. Both paths set the title, detail, logo and badge, and bind then adds a relative
 * date. The icons and the online color are static: the first holder built loads them and the rest
 * share them.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.inbox.InboxMessage;
import de.weldetia.stashcat_api.model.inbox.Notification;
import de.weldetia.stashcat_api.model.f.InviteStatus;
import de.weldetia.stashcat_api.model.f.MessageType;
import de.weldetia.stashcat_api.model.user.User;

public class NotificationViewHolder extends ItemViewHolder<Notification> {

    /**
     * 0 marks the color as not yet resolved.
     */
    private static int onlineColor = 0;
    private static Drawable invitationIcon;
    private static Drawable removeIcon;

    public NotificationViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v, listener);
        Context c = v.getContext();

        if (invitationIcon == null) {
            invitationIcon = VectorDrawableCompat.create(c.getResources(), R.drawable.ic_invitation_48dp_smaller, null);
        }

        if (removeIcon == null) {
            removeIcon = VectorDrawableCompat.create(c.getResources(), R.drawable.ic_vpn_key_48dp_smaller, null);
        }

        if (onlineColor == 0) {
            onlineColor = ContextCompat.getColor(c, R.color.font_color_online);
        }
    }

    private void bindInvitation(Notification i) {
        Context context = title.getContext();

        // Each lookup here tolerates a null notification or null content, which then ends in empty
        // strings.
        InboxMessage message = i != null ? i.getContent() : null;
        User user = message != null ? message.getSender() : null;
        Channel channel = message != null ? message.getChannel() : null;

        boolean accepted = message != null && message.getStatus() == InviteStatus.ACCEPTED;

        boolean open = message != null && message.getStatus() == InviteStatus.OPEN;

        String userString = message != null && user != null ? String.format("%s %s", user.getFirstName(), user.getLastName()) : "";
        String channelString = channel != null ? channel.getName() : "";
        String inviteString = message != null ? context.getString(R.string.invite_text, channelString) : "";

        // Unless both a sender name and a channel name are present, the title falls back to a
        // generic string resource.
        title.setText((userString.isEmpty() || channelString == null || channelString.isEmpty()) ? context.getString(R.string.message_remove_invited_channel) : userString);

        SpannableString invitationMessage = new SpannableString("");
        if (message != null && channelString != null && channelString.length() > 0) {
            invitationMessage = new SpannableString(inviteString);
            // The bold span starts one character before the first occurrence of the channel name
            // in the invite text and ends after the name's last character.
            invitationMessage.setSpan(new StyleSpan(Typeface.BOLD), inviteString.indexOf(channelString) - 1, inviteString.indexOf(channelString) + channelString.length(),0);
        }

        detail.setText(invitationMessage);
        logo.setImageDrawable(invitationIcon);

        // A fresh drawable is fetched for each bind, and the mutate below keeps the online-color
        // tint off other badges that use this resource.
        Drawable background = ContextCompat.getDrawable(context, R.drawable.badge_background);

        // Open invites show "?". Accepted ones show a check mark on the online-colored background.
        // Any other status shows a cross on the plain background.
        if (!open) {
            badge.setText(accepted ? "\u2713" : "\u2718");
            if (accepted) {
                background = background.mutate();
                background.setColorFilter(onlineColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            badge.setText("?");
        }
        badge.setBackground(background);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * The key-reset form uses a fixed title. Its detail names the user with the first
     * name.length() characters in bold, or is empty when the notification has no user. The badge
     * is hidden.
     */
    private void bindKeyReset(Notification i) {
        Context context = detail.getContext();

        User user = i.getUser();
        String title = context.getString(R.string.notification_title_key_resetted);
        if (user != null) {
            String name = RandomStrings.formatName(user);
            String text = context.getString(R.string.notification_key_resetted, name);
            SpannableString message = new SpannableString(text);
            message.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),0);
            detail.setText(message);
        } else {
            detail.setText("");
        }
        badge.setVisibility(View.GONE);
        this.title.setText(title);

        logo.setImageDrawable(removeIcon);
    }

    public void bind(Notification i) {
        itemId = i.getId();
        // Only KEY_REQUEST takes the key-reset form; every other type is bound as an invitation.
        if (i.getType() == MessageType.KEY_REQUEST) {
            bindKeyReset(i);

        } else {
            bindInvitation(i);
        }
        date.setText(DateFormatter.formatRelativeDate(title.getContext(), i.getTime()));
    }

}
