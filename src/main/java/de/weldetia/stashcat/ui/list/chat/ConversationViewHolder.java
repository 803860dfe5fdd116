/*
 * Binds a conversation row: after the shared chat binding, it picks a logo from the member list
 * and passes an image request to ImageLoader. With one member, that user's image loads over the
 * chat placeholder. With more members, a forum placeholder is used and no user is passed. An empty
 * list keeps the chat placeholder with no user.
 */
package de.weldetia.stashcat.ui.list.chat;

import android.content.Context;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;

public class ConversationViewHolder extends ChatViewHolder {
    public ConversationViewHolder(View v, SortedAdapter.ItemActionListener l) {
        super(v, l);
    }

    @Override
    public void bindChat(BaseChat bc) {
        super.bindChat(bc);
        // Every chat bound here must be a Conversation; anything else throws ClassCastException.
        final Conversation conv = (Conversation)bc;
        Context context = logo.getContext();

        ArrayList<Long> users = conv.getUserIds();
        User userToShow = null;
        ImageRequest.ImageRequestBuilder requestBuilder =
                new ImageRequest.ImageRequestBuilder(logo, context)
                        .placeholder(R.drawable.ic_chat_small)
                        .cancelCheck(new ImageLoader.CancelCheck() {
                @Override
                public boolean isCancelled() {
                    // Reads itemId when the loader calls the check, so it sees the id of whatever
                    // chat this holder was last bound to.
                    return itemId == conv.getId();
                }
            });
        if (users.size() == 1) {
            userToShow = UserManager.INSTANCE.getUser(users.get(0));
        } else if (users.size() > 1) {
            requestBuilder.placeholder(R.drawable.ic_forum_small);
        }
        ImageLoader.loadUserImage(requestBuilder.build(), userToShow, false);
    }
}
