/*
 * Extends the chat row with a conversation avatar. After the shared chat binding it builds an
 * image request for the logo and picks the user and the placeholder from the member count.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.model.ChatListItem;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;

public class ConversationViewHolder extends ChatViewHolder {

    public ConversationViewHolder(View v, SortedAdapter.ItemActionListener l) {
        super(v, l);
    }

    @Override
    public void bind(ChatListItem i) {
        super.bind(i);
        // The cast requires the item's chat to be a Conversation.
        Conversation conversation = (Conversation) i.getChat();
        Context context = logo.getContext();
        ArrayList<Long> userIds = conversation.getUserIds();

        // The cancel check compares the holder's current itemId with this conversation's id, so a
        // load can tell whether the row has since been rebound.
        ImageRequest.ImageRequestBuilder requestBuilder = new ImageRequest.ImageRequestBuilder(logo, context)
                .placeholder(R.drawable.ic_chat_small)
                .cancelCheck(() -> itemId == conversation.getId());
        // With one member, that user's image is loaded. With more than one, the forum placeholder
        // is used instead. With none, the chat placeholder stays. In both of the last two cases
        // the user is null.
        User user = null;
        if (userIds.size() == 1) {
            user = UserManager.INSTANCE.getUser(userIds.get(0));
        } else if (userIds.size() > 1) {
            requestBuilder.placeholder(R.drawable.ic_forum_small);
        }
        ImageLoader.loadUserImage(requestBuilder.build(), user, false);
    }

}
