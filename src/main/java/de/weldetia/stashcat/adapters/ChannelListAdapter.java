/*
 * Builds a sectioned channel list in a single ItemList that mixes Channel objects with private
 * marker items for headers, separators and empty sections. appendChannels puts a recommended block
 * at the top and setChannels appends an all block at the end, and both finish with
 * notifyDataSetChanged. getItemViewType maps each marker class to a layout id, and
 * onCreateViewHolder uses that id both to inflate the row and to pick its holder class.
 * onBindViewHolder fills only header and channel rows. Taps on a channel row reach the
 * ChannelActionListener as open, join or invite, depending on the channel's membership and request
 * flags.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.viewholders.base.DetailViewHolder;
import de.weldetia.stashcat.adapters.viewholders.base.EmptyViewHolder;
import de.weldetia.stashcat.adapters.viewholders.base.HeaderViewHolder;
import de.weldetia.stashcat.adapters.viewholders.base.LoadingViewHolder;
import de.weldetia.stashcat.adapters.viewholders.base.PlaceholderViewHolder;
import de.weldetia.stashcat.customs.ItemList;
import de.weldetia.stashcat.fragments.ChannelListFragment;
import de.weldetia.stashcat_api.model.channel.Channel;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ChannelListFragment.ChannelActionListener listener;

    private String recommendedTitle, allTitle;
    /**
     * Holds channels and marker items together; every position that is not a marker becomes a
     * detail row, which bindChannel casts to Channel.
     */
    private ItemList items;

    /**
     * The icons are created once here and reused by every row.
     */
    private Drawable hashIcon;
    private Drawable checkIcon;
    private Drawable lockIcon;
    private Drawable mailIcon;

    private int stateOkColor;
    private int linkShareColor;

    public ChannelListAdapter(Context context, ChannelListFragment.ChannelActionListener listener) {
        this.context = context;
        this.listener = listener;
        recommendedTitle = context.getString(R.string.channel_list_recommended);
        allTitle = context.getString(R.string.channel_list_all);
        items = new ItemList<>();

        checkIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_done_white_24px, null);
        lockIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_lock_white_24px, null);
        mailIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_email_white_24px, null);
        hashIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_hash_smaller, null);


        stateOkColor = ContextCompat.getColor(context, R.color.state_ok);
        linkShareColor = ContextCompat.getColor(context, R.color.background_link_share);

    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not one of the four marker classes, such as a Channel, falls through to
        // row_general.
        int type = R.layout.row_general;
        Object item = items.get(position);
        if (item instanceof HeaderItem) {
            type = R.layout.view_holder_text_header;
        } else if (item instanceof MiddleSeparatorItem) {
            type = R.layout.view_holder_separator_elevation_middle;
        } else if (item instanceof EndSeparatorItem) {
            type = R.layout.view_holder_separator_elevation_end;
        } else if (item instanceof NoResultsItem) {
            type = R.layout.view_holder_no_results;
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id, so it can be inflated directly.
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case R.layout.view_holder_text_header:
                holder = new HeaderViewHolder(view);
                break;
            case R.layout.view_holder_separator_elevation_end:
                holder = new PlaceholderViewHolder(view);
                break;
            case R.layout.view_holder_separator_elevation_middle:
                holder = new LoadingViewHolder(view);
                break;
            case R.layout.view_holder_no_results:
                holder = new EmptyViewHolder(view);
                break;

            default:
                holder = new DetailViewHolder(view);
                break;
        }


        return holder;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Separator and no-results holders need no data, so they are left exactly as inflated.
        if (holder instanceof HeaderViewHolder)
            bindHeader((HeaderViewHolder) holder, position);
        else if (holder instanceof DetailViewHolder)
            bindChannel((DetailViewHolder) holder, position);
    }

    /**
     * The header title depends only on position: position 0 gets the recommended title and any
     * other header gets the all title. This relies on appendChannels putting its header at
     * index 0.
     */
    private void bindHeader(HeaderViewHolder holder, int position) {

        switch (position) {
            case 0:
                holder.getHeader().setText(recommendedTitle);
                break;
            default:
                holder.getHeader().setText(allTitle);
                break;
        }
    }

    private void bindChannel(DetailViewHolder holder, int position) {
        Channel channel = (Channel) items.get(position);
        holder.getLogo().setImageDrawable(hashIcon);
        holder.getTitle().setText(channel.getName());

        // The status icon follows a priority order: a check mark with the state-ok tint for
        // members, then a lock for a protected channel that needs no request, then mail whenever a
        // request is required, else no icon. For example, a protected channel that requires a
        // request shows the mail icon, because the lock branch excludes it.
        if (channel.getMembership() != null && channel.getMembership().isMember()) {
            holder.getIcon().setImageDrawable(checkIcon);
            holder.getIcon().setColorFilter(stateOkColor);
        } else if (channel.isProtectedChannel() && !channel.isRequestRequired()) {
            holder.getIcon().setImageDrawable(lockIcon);
            holder.getIcon().setColorFilter(linkShareColor);
        } else if (channel.isRequestRequired()) {
            holder.getIcon().setImageDrawable(mailIcon);
            holder.getIcon().setColorFilter(linkShareColor);
        } else {
            holder.getIcon().setImageDrawable(null);
        }


        // The badge number comes from getType. A value of 3 shows the badge reading "3", while 0
        // or less hides the container.
        int newElementCount = channel.getType();

        if (newElementCount > 0) {
            String channelString = "" + newElementCount;
            holder.getBadgeContainer().setVisibility(View.VISIBLE);
            holder.getBadge().setText(channelString);
        } else {
            holder.getBadgeContainer().setVisibility(View.GONE);
        }

        // With a null listener, no click handler is set on the row.
        if (listener != null) {
            holder.getCompany().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flags are checked at click time: members open the channel, non-members
                    // join when no request is required, and otherwise the invite callback is used.
                    if (channel.getMembership() != null && channel.getMembership().isMember()) {
                        listener.onChannelOpen(channel);
                    } else if (!channel.isRequestRequired()) {
                        listener.onChannelJoin(channel);
                    } else if (channel.isRequestRequired()) {
                        listener.onChannelInvite(channel);
                    }
                }
            });
        }
    }


    public void appendChannels(List<Channel> channels) {
        // Each call inserts a new header at index 0 with the channels right after it, ahead of
        // anything already present, while the separator goes to the end of the list. For example,
        // on an empty list two channels give header, channel, channel, separator; a null or empty
        // list gives header, no-results, separator.
        if (channels != null && channels.size() > 0) {
            /* Add header and all items returned as recommended. */
            items.insert(0, new HeaderItem(recommendedTitle));
            items.insertAll(1, channels);
            items.add(new MiddleSeparatorItem());
        } else {
            /* Add header with a no-results item. */
            items.insert(0, new HeaderItem(recommendedTitle));
            items.add(new NoResultsItem());
            items.add(new MiddleSeparatorItem());
        }

        notifyDataSetChanged();
    }

    /**
     * Appends after whatever the list already holds, so calling this after appendChannels
     * keeps the recommended block first. A null or empty list still adds a header, followed by a
     * no-results row.
     */
    public void setChannels(List<Channel> channels) {
        if (channels != null && channels.size() > 0) {
            /* Add header and all items returned as all. */
            items.add(new HeaderItem(allTitle));
            items.addAll(channels);
            items.add(new EndSeparatorItem());
        } else {
            /* Add header with a no-results item. */
            items.add(new HeaderItem(allTitle));
            items.add(new NoResultsItem());
            items.add(new EndSeparatorItem());
        }

        notifyDataSetChanged();
    }

    /**
     * Marks a header row. The text shown comes from bindHeader's position check, not from this
     * title.
     */
    private class HeaderItem {

        private String title;

        HeaderItem(String title) {
            this.title = title;
        }
    }

    /**
     * Marker class with no data; getItemViewType uses only its type.
     */
    private class NoResultsItem {
    }

    private class EndSeparatorItem {
    }

    private class MiddleSeparatorItem {
    }
}
