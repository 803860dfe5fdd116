/*
 * Lists conversation chats in the share screen's second tab and shares the pending file to the one
 * the user picks. Data comes from ChatManager through loadItems. Search matches the members' first
 * or last names rather than the chat name, and UserManager resolves the user ids. A tap reaches
 * onShareClick, which asks for confirmation before handing the file to shareFile.
 */
package de.weldetia.stashcat.sharing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.channels.ConversationAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.ui.list.chat.ChatViewHolder;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;

public class ConversationListFragment extends ItemListFragment<BaseChat, ChatViewHolder, ConversationAdapter> {


    @Override
    ArrayList<BaseChat> filterItems(ArrayList<BaseChat> items, String s) {
        // A conversation is kept as soon as any member's first or last name contains the query,
        // ignoring case. For example, "AB" matches a member whose last name contains "ab".
        String query = s.toLowerCase();
        ArrayList<BaseChat> newItems = new ArrayList<>();

        UserManager user = UserManager.INSTANCE;
        for (BaseChat c : items) {
            // The break after a match means a chat is added at most once, however many members
            // match. An empty query is contained in every name, so it keeps each conversation that
            // has at least one resolved member and drops the rest.
            for (User u : user.getUsersFromArray(c.getUserIds())) {
                String firstName = u.getFirstName().toLowerCase();
                String lastName = u.getLastName().toLowerCase();
                if (firstName.contains(query) || lastName.contains(query)) {
                    newItems.add(c);
                    break;
                }
            }
        }

        return newItems;
    }

    @Override
    protected void onItemClick(View view, int position) {

    }

    @Override
    protected void onShareClick(View view, int position, File file) {
        // position refers to the adapter's current, possibly filtered, list, and the cast requires
        // that list to hold only Conversation objects.
        Conversation c = (Conversation) getAdapter().getItems().get(position);
        // When the file is null, no dialog is shown and the tap has no effect.
        if (file != null){
            showShareConfirmation(file.getName(), c.getName(), RecipientType.Conversation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareFile(c.getId(), RecipientType.Conversation, file);
                }
            });
        }

    }

    @Override
    protected void onItemLongClick(View view, int position) {

    }

    @Override
    protected void initRecyclerView() {
        super.initRecyclerView();
        // The adapter receives ItemListFragment's shared listener, so its taps come back here
        // through onShareClick.
        ConversationAdapter adapter = new ConversationAdapter(adapterListener);
        recyclerView.setAdapter(adapter);

    }

    @Override
    ArrayList<BaseChat> loadItems() {
        return ChatManager.INSTANCE.getChatsArray(RecipientType.Conversation);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
