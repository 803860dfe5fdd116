/*
 * Lists channels in the share screen's first tab and shares the pending file to a channel the user
 * taps. ItemListFragment loads the data through loadItems, which asks ChatManager for channel
 * chats, and calls filterItems whenever the search text changes. A tap reaches onShareClick with
 * the file from ShareFileFragment, and the file is sent only after the confirmation dialog is
 * accepted.
 */
package de.weldetia.stashcat.sharing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.adapters.channels.ChannelAdapter;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.ui.list.chat.ChatViewHolder;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.RecipientType;

import java.util.ArrayList;

public class ChannelListFragment extends ItemListFragment<BaseChat, ChatViewHolder, ChannelAdapter> {


    /**
     * Case-insensitive substring match on the channel name that keeps list order. For example,
     * "DEV" keeps a channel named "dev-team", and an empty query keeps every channel.
     */
    @Override
    ArrayList<BaseChat> filterItems(ArrayList<BaseChat> items, String s) {
        String query = s.toLowerCase();
        ArrayList<BaseChat> newItems = new ArrayList<>();
        for (BaseChat c : items){
            if (c.getName().toLowerCase().contains(query)){
                newItems.add(c);
            }
        }
        return newItems;
    }

    @Override
    protected void onItemClick(View view, int position) {

    }

    @Override
    protected void onShareClick(View view, int position, File file) {
        // position indexes the adapter's current, possibly filtered, items rather than the full
        // list. The cast holds as long as loadItems supplies only channel chats.
        Channel c = (Channel) getAdapter().getItems().get(position);

        // shareFile runs only from the dialog's positive button; declining or dismissing does
        // nothing.
        showShareConfirmation(file.getName(), c.getName(), RecipientType.Channel, (dialog, which) -> {
            shareFile(c.getId(), RecipientType.Channel, file);
        });
    }

    @Override
    protected void onItemLongClick(View view, int position) {

    }

    @Override
    protected void initRecyclerView() {
        super.initRecyclerView();
        // The adapter receives ItemListFragment's shared listener, so its taps come back here
        // through onShareClick.
        ChannelAdapter adapter = new ChannelAdapter(adapterListener);
        recyclerView.setAdapter(adapter);

    }

    @Override
    ArrayList<BaseChat> loadItems() {
        return ChatManager.INSTANCE.getChatsArray(RecipientType.Channel);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
