/*
 * Feeds a chat's messages into a RecyclerView from a SortedList ordered by Message.compareByTime,
 * so added or replaced messages land in time order. getItemViewType classifies each message,
 * sometimes rewriting its kind to a location or deleted variant, and returns a layout resource
 * that createHolder inflates and maps to a holder class; bindHolder then dispatches to the
 * matching bind method. Whether a row shows sender name, time and status depends on its
 * neighbours, which is why the insert and remove callbacks also refresh adjacent rows.
 * getItemViewType writes the isOwnMessage field that the bind methods read, and rows with files
 * get their own FileAdapter, stored by position for later selection changes.
 */
package de.weldetia.stashcat.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.base.ModelListAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.chat.MessageDataManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.RandomStrings;
import de.weldetia.stashcat.viewholders.chat.ChannelEventViewHolder;
import de.weldetia.stashcat.viewholders.chat.DateViewHolder;
import de.weldetia.stashcat.viewholders.chat.KeyResetViewHolder;
import de.weldetia.stashcat.viewholders.chat.MediaMessageViewHolder;
import de.weldetia.stashcat.viewholders.chat.TextMessageViewHolder;
import de.weldetia.stashcat.viewholders.chat.UserMessageViewHolder;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.DeliveryStatus;
import de.weldetia.stashcat_api.model.f.SystemMessageKind;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.user.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends ModelListAdapter<Message, ModelViewHolder<Message>> {
    /**
     * Log tag taken from the runtime class name.
     */
    private String tag4 = this.getClass().getSimpleName();

    private OnMessageActionListener listener;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, FileAdapter> innerAdapters = new HashMap<>();
    /**
     * When true, bindMessage, bindLocation and bindDeletedFile hide the username on every row,
     * whoever sent it.
     */
    private boolean groupMessages;
    private Context context;
    /**
     * Written by getItemViewType and read by bindLocation and bindMessage to choose outgoing or
     * incoming colours and bubbles; it holds the value for whichever message was classified last.
     */
    private boolean isOwnMessage = false;

    /**
     * Same id as getItemId, derived by timestampOf.
     */
    @Override
    protected long getId(Message entity) {
        return timestampOf(entity);
    }

    public interface OnMessageActionListener {
        void onMessageClicked(View view, int position, Message message);

        void onMessageLongClicked(View view, int position, Message message);

        void onFileClicked(int filePosition, int clickedPosition, File
                clickedItem, ImageView imageView, LinearLayout progressBar);

        void onLocationClicked(Message message);
    }

    public MessageAdapter(Context context, List<Message> items, boolean groupMessages) {
        this.context = context;

        // The BatchedCallback collects sorted-list changes and passes them on merged to the
        // callback below, which turns them into RecyclerView notifications.
        initItems(Message.class, new SortedList.BatchedCallback(new SortedListAdapterCallback<Message>(this) {

            @Override
            public int compare(Message lhs, Message rhs) {
                return lhs.compareByTime(rhs);
            }

            @Override
            public boolean areItemsTheSame(Message item1, Message item2) {
                return item1.equals(item2);
            }

            @Override
            public boolean areContentsTheSame(Message item1, Message item2) {
                return !item1.differsFrom(item2);
            }

            // Besides the inserted range, the row right after it is refreshed, because its time
            // and status visibility depend on the message before it. Example: inserting at 3 into
            // a list that now holds 6 items also redraws row 4; an insert at the end has no
            // following row.
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
                // neues element vor das letzte element -> alte zeit entfernen
                if (position < MessageAdapter.this.items.size() - 1) {
                    notifyItemChanged(position + 1);
                }
            }

            // Both sides of the gap are refreshed: the row before it and the row that moved into
            // the removed slot, if any, since both now compare sender ids with different
            // neighbours.
            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
                if (position > 0) {
                    // letztes element entfernt -> zeit am neuen letzten element anzeigen
                    notifyItemChanged(position - 1);
                }
                if (position < MessageAdapter.this.items.size()) {
                    notifyItemChanged(position);
                }
            }
        }));
        replaceData(items);
        this.groupMessages = groupMessages;
        StashLog.d(tag4, "Adapter neu initialisiert");
    }


    /**
     * Maps a delivery state to a tinted copy of a vector icon; mutate() keeps the tint from
     * spreading to other users of the same drawable. READED reuses the double-check icon of
     * DELIEVERED in blue. A null status, or one without a case, yields null, and bindMessage then
     * hides the icon.
     */
    private Drawable getStatusIcon(DeliveryStatus status) {
        Drawable statusDrawable = null;
        if (status != null) {
            switch (status) {
                case SENDING:
                    statusDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_alarm_white_24px, null);
                    if (statusDrawable != null) {
                        statusDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.background_link_share), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case TRANSMITTED:
                    statusDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_done_white_24px, null);
                    if (statusDrawable != null) {
                        statusDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.background_link_share), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case DELIEVERED:
                    statusDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_done_all_white_24px, null);
                    if (statusDrawable != null) {
                        statusDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.background_link_share), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case READED:
                    statusDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_done_all_white_24px, null);
                    if (statusDrawable != null) {
                        statusDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.output_blue), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case FAILED:
                    statusDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_clear_white_24px, null);
                    if (statusDrawable != null) {
                        statusDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.MULTIPLY);
                    }
                    break;
            }
        }
        return statusDrawable;
    }

    @SuppressWarnings("deprecation")
    private void bindDeletedFile(final UserMessageViewHolder holder, final int position) {
        final Message item = items.get(position);
        boolean hideUserName = false;
        long count = items.size();
        if (groupMessages || (count > 1 && position > 0 && item.getSenderId() == items.get(position - 1).getSenderId())) {
            hideUserName = true;
        }

        final boolean hideTime = count > position + 1 && item.getSenderId() == items.get(position + 1).getSenderId();
        final Context context = holder.timeText.getContext();
        holder.usernameText.setVisibility(hideUserName ? View.GONE : View.VISIBLE);
        holder.timerLayout.setVisibility(hideTime ? View.GONE : View.VISIBLE);
        holder.usernameText.setText(RandomStrings.getUserName(item.getSenderId()));
        holder.timeText.setText(DateFormatter.formatRelative(context, item.getSentDate()));

    }

    @SuppressWarnings("deprecation")
    private void bindLocation(final MediaMessageViewHolder holder, final int position) {
        final Message item = items.get(position);
        boolean hideUserName = false;
        long count = items.size();
        if (groupMessages || (count > 1 && position > 0 && item.getSenderId() == items.get(position - 1).getSenderId())) {
            hideUserName = true;
        }

        final boolean hideTime = count > position + 1 && item.getSenderId() == items.get(position + 1).getSenderId();

        final Context context = holder.previewImage.getContext();

        holder.usernameText.setVisibility(hideUserName ? View.GONE : View.VISIBLE);
        holder.timerLayout.setVisibility(hideTime ? View.GONE : View.VISIBLE);

        holder.usernameText.setText(RandomStrings.getUserName(item.getSenderId()));
        holder.timeText.setText(DateFormatter.formatRelative(context, item.getSentDate()));
        holder.messageLayout.setSelected(item.isFlagged());

        // The caption view is only made visible here for non-empty text; this method never hides
        // it.
        if (!item.getText().isEmpty()) {
            holder.messageText.setText(item.getText());
            holder.messageText.setVisibility(View.VISIBLE);
        }

        // Any exception while building the URL or starting the load, such as a null location, is
        // logged and the row gets no map image; the click handler below is attached either way.
        try {
            String mapboxApiKey = context.getString(R.string.mapbox_api_key);

            Location location = item.getLocation();
            // The coordinates fill the template twice, longitude before latitude, once for the pin
            // and once for the map centre; the access key comes from string resources.
            String imageUrlTemplate = "https://api.mapbox.com/v4/mapbox.outdoors/pin-l-o+FF0000(%s,%s)/%s,%s,20/300x300.png?access_token=" + mapboxApiKey;
            String imageUrl = String.format(imageUrlTemplate,
                    location.getLongitude(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getLatitude());

            // The placeholder tint is white on outgoing bubbles and the toolbar colour on incoming
            // ones; the same drawable serves while loading and on error.
            int fallbackColorId = isOwnMessage ? R.color.white : R.color.toolbar_background;

            Drawable placeholder = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_map_white_24px, null);
            if (placeholder != null) {
                placeholder.mutate().setColorFilter(ContextCompat.getColor(context, fallbackColorId), PorterDuff.Mode.SRC_IN);
            }

            // RESOURCE keeps the decoded image in the disk cache, so binding the same location
            // again can reuse it instead of fetching it.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(placeholder)
                    .error(placeholder);
            GlideHelper.with(context).load(imageUrl).apply(options).into(holder.previewImage);

        } catch (Exception e) {
            StashLog.e(tag4, Log.getStackTraceString(e));
        }

        holder.previewImage.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocationClicked(item);
            }
        });

    }

    @SuppressWarnings("deprecation")
    private void bindMessage(final TextMessageViewHolder holder, final int position) {
        final Context context = holder.messageText.getContext();
        final Message item = items.get(position);
        SettingsManager settingsManager = App.getFileCache();

        long count = items.size();

        Message previousItem = null;
        if (position > 0) {
            previousItem = items.get(position - 1);
        }

        Message nextItem = null;
        if (count > position + 1) {
            nextItem = items.get(position + 1);
        }

        long senderId = item.getSenderId();

        // Called on every bind of the row, not only the first.
        MessageDataManager.INSTANCE.doMarkMessageRead(item);

        boolean hideUserName = false;
        // A sender id of -1 never matches, so such rows keep their name unless groupMessages is
        // set; the name also stays when the previous row is a join, leave or key-reset event.
        // Example: rows 4 and 5 from user 7 with a join event at row 3: row 4 still shows its name
        // because isSystemMessageAt(4) looks at row 3.
        if (groupMessages || (count > 1 && nextItem != null && senderId != -1 && nextItem.getSenderId() != -1 && senderId == nextItem.getSenderId() && !isSystemMessageAt(position))) {
            hideUserName = true;
        }

        // Time and status show only on the first row of a run from one sender, since every later
        // row matches the row before it.
        boolean hideTime = previousItem != null && senderId != -1 && previousItem.getSenderId() != -1 && senderId == previousItem.getSenderId();

        holder.usernameText.setVisibility(hideUserName ? View.GONE : View.VISIBLE);
        holder.timerLayout.setVisibility(hideTime ? View.GONE : View.VISIBLE);

        holder.usernameText.setText(RandomStrings.getUserName(item.getSenderId()));

        holder.messageText.setVisibility(item.getText().isEmpty() ? View.GONE : View.VISIBLE);

        int highlightbackground = isOwnMessage ? R.drawable.selector_message_output_highlighted : R.drawable.selector_message_input_highlighted;
        int messageBackground = isOwnMessage ? R.drawable.selector_message_output : R.drawable.selector_message_input;
        // Hidden messages get the highlighted bubble only while isNotificationMuted is true; the
        // text highlighting below uses the same condition.
        holder.messageText.setBackground(ContextCompat.getDrawable(context, item.isHidden() && settingsManager.isNotificationMuted() ? highlightbackground : messageBackground));
        holder.messageText.setSelected(item.isFlagged());

        String messageStringEncrypted;
        // Encrypted messages show a fixed placeholder string instead of their text.
        if (item.isEncrypted()) {
            messageStringEncrypted = context.getString(R.string.encrypted_content);
        } else {
            messageStringEncrypted = item.getText();
        }

        CharSequence displayedText = messageStringEncrypted;
        // Under the same condition, the search query kept in the message's key is highlighted in
        // the text. For encrypted messages that input is the placeholder string, not the message
        // text.
        if (item.isHidden() && settingsManager.isNotificationMuted()) {
            displayedText = RandomStrings.highlight(messageStringEncrypted, item.getDecryptionKey());
        }

        holder.messageText.setText(displayedText);

        holder.timeText.setText(DateFormatter.formatRelative(context, item.getSentDate()));

        // A new FileAdapter is made on every bind; change animations are off on the file list, so
        // selection updates redraw the row without a crossfade.
        if ((item.getFiles() != null) && (item.getFiles().size() > 0)) {
            holder.filesList.setVisibility(View.VISIBLE);
            SimpleItemAnimator anim = (SimpleItemAnimator) holder.filesList.getItemAnimator();
            anim.setSupportsChangeAnimations(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setReverseLayout(true);
            holder.filesList.setLayoutManager(layoutManager);

            FileAdapter fileAdapter = new FileAdapter(context, item.getFiles(), isOwnMessage, item.isFlagged());

            // Reports the outer position captured at bind time; a long press on a file is passed
            // on as a long press on the whole message.
            fileAdapter.setListener(new FileAdapter.ItemListener() {
                @Override
                public void onItemClick(int innerPosition, File fileItem, ImageView imageView, LinearLayout progressBar) {
                    if (listener != null)
                        listener.onFileClicked(position, innerPosition, fileItem, imageView, progressBar);
                }

                @Override
                public void onItemLongClick(int innerPosition, View view, File fileItem) {
                    if (listener != null)
                        listener.onMessageLongClicked(view, position, item);
                }
            });
            // Stored under the bind position so setInnerSelected can reach this adapter later.
            innerAdapters.put(position, fileAdapter);
            holder.filesList.setAdapter(fileAdapter);
        } else {
            holder.filesList.setVisibility(View.GONE);
        }

        // The status icon is only updated on rows that show the time, and holders without a
        // checkIcon skip it.
        if (!hideTime) {
            if (holder.checkIcon != null) {
                DeliveryStatus deliveryStatus = item.getReadState();
                Drawable statusDrawable = getStatusIcon(deliveryStatus);
                if (statusDrawable != null) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.checkIcon.setImageDrawable(statusDrawable);
                } else {
                    holder.checkIcon.setVisibility(View.GONE);
                }
            }
        }

        // Tag and like indicators follow the same rule: they appear only on rows that show the
        // time and only when there are tags or likes.
        if (holder.tagIcon != null) {
            if (!hideTime && item.getTags().size() > 0) {
                holder.tagIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tagIcon.setVisibility(View.GONE);
            }
        }

        if (holder.likesIcon != null && holder.likesCountText != null) {
            if (!hideTime && item.getLikes() > 0) {
                holder.likesIcon.setVisibility(View.VISIBLE);
                holder.likesCountText.setVisibility(View.VISIBLE);
                String likesCountString = item.getLikes() + "";
                holder.likesCountText.setText(likesCountString);
            } else {
                holder.likesIcon.setVisibility(View.GONE);
                holder.likesCountText.setVisibility(View.GONE);
            }
        }

        holder.messageText.setOnClickListener(view -> {
            if (listener != null) {
                listener.onMessageClicked(view, position, item);
            }
        });

        View.OnLongClickListener longListener = view -> {
            if (listener != null) {
                listener.onMessageLongClicked(holder.messageText, position, item);
                return true;
            }
            return false;
        };

        holder.messageText.setOnLongClickListener(longListener);
    }

    /**
     * A positive server id is used as it is; otherwise the negated send time, or the negated
     * current time if there is none. Example: a message with id 0 sent at 1700 ms gets -1700,
     * which cannot equal any positive server id.
     */
    private long timestampOf(Message item) {
        if (item.getId() > 0) return item.getId();
        Date date = item.getSentDate();
        if (date != null) {
            return -date.getTime();
        }
        return -new Date().getTime();
    }

    /**
     * Looks at the message before pos, not at pos; row 0 has no predecessor and yields false.
     */
    private boolean isSystemMessageAt(int pos) {
        if (pos > 0) {
            Message msg = items.get(pos - 1);
            return msg.getKind().equals("joined") || msg.getKind().equals("left") || msg.getKind().equals("key_resetted");
        }
        return false;
    }

    @Override
    public long getItemId(int position) {

        return timestampOf(items.get(position));
    }

    /**
     * The view type is a layout resource id, so it is inflated directly; the switch only picks the
     * holder class, and any layout not listed, including the ordinary chat layouts, gets a
     * TextMessageViewHolder.
     */
    public ModelViewHolder<Message> createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.viewitem_deleted_file_output:
            case R.layout.viewitem_deleted_file_input:
                return new UserMessageViewHolder(view);
            case R.layout.viewitem_chat_key_resetted:
                return new KeyResetViewHolder(view);
            case R.layout.viewitem_chat_join:
            case R.layout.viewitem_chat_left:
                return new ChannelEventViewHolder(view);
            case R.layout.view_item_location_output_new:
            case R.layout.viewitem_location_input_new:
                return new MediaMessageViewHolder(view);
            case R.layout.viewitem_chat_info_encrypted:
            case R.layout.viewitem_chat_info_new_secret_generated:
                return new DateViewHolder(view);
            default:
                return new TextMessageViewHolder(view);
        }
    }

    @Override
    public ModelViewHolder<Message> onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * messageNumber must be a position where bindMessage stored a FileAdapter; a position bound
     * without files has no entry in the map.
     */
    public void setInnerSelected(int messageNumber, int fileNumber, boolean selected) {
        FileAdapter adapter = innerAdapters.get(messageNumber);
        adapter.selectItem(fileNumber, selected);
    }

    @Override
    public void recycleViewHolder(ModelViewHolder<Message> holder) {
        super.recycleViewHolder(holder);
        holder.recycle();
    }

    @Override
    public void bindHolder(ModelViewHolder<Message> holder, int position) {
        if (holder instanceof TextMessageViewHolder) {
            bindMessage((TextMessageViewHolder) holder, position);
        } else if (holder instanceof KeyResetViewHolder) {
            holder.bind(items.get(position));
        } else if (holder instanceof ChannelEventViewHolder) {
            holder.bind(items.get(position));
        } else if (holder instanceof DateViewHolder) {
            holder.bind(items.get(position));
        } else if (holder instanceof MediaMessageViewHolder) {
            bindLocation((MediaMessageViewHolder) holder, position);
        } else if (holder instanceof UserMessageViewHolder) {
            bindDeletedFile((UserMessageViewHolder) holder, position);
        }
    }

    public void setOnMessageActionListener(OnMessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the row at the position, e.g. after its message was selected.
     */
    public void highlightItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Finds the first message with the same read time, then removes it and adds the new one inside
     * one batch. The sorted list places the replacement by its own time, and the view gets merged
     * notifications. If no read time matches, nothing is added.
     */
    public void replaceMessage(Message message) {

        for (int i = 0; i < items.size(); i++) {
            Message actItem = items.get(i);
            if (actItem.getReadTime() == message.getReadTime()) {
                // gleicher zeitstempel, lokale message ersetzen
                items.beginBatchedUpdates();
                items.remove(actItem);
                uncache(actItem);
                items.add(message);
                cacheItem(message);
                items.endBatchedUpdates();
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Message selectedMessage = items.get(position);

        SystemMessageKind kind = selectedMessage.getMessageKind();

        isOwnMessage = (selectedMessage.getSenderId() == -1) ? true : (App.getFileCache().getUserId() == selectedMessage.getSenderId());

        // Example: kind MESSAGE with empty text, a location and no files becomes LOCATION_CUSTOM;
        // if that location then fails isValid, the next check turns it into DELETED.
        if (kind == SystemMessageKind.MESSAGE &&
                (selectedMessage.getText().isEmpty() || selectedMessage.getMessageType() == ContentType.LOCATION) &&
                selectedMessage.getLocation() != null &&
                selectedMessage.getFiles().size() == 0) {
            kind = SystemMessageKind.LOCATION_CUSTOM;
            selectedMessage.setKind(kind.getKindString());
        }

        if (kind == SystemMessageKind.LOCATION_CUSTOM &&
                selectedMessage.getText().isEmpty() &&
                !selectedMessage.getLocation().isValid() &&
                selectedMessage.getFiles().size() == 0) {
            kind = SystemMessageKind.DELETED;
            selectedMessage.setKind(kind.getKindString());
        }

        // Location, deleted and ordinary messages pick an outgoing or incoming layout; system
        // events use one layout whoever sent them.
        switch (kind) {
            case LOCATION_CUSTOM: {
                return isOwnMessage ? R.layout.view_item_location_output_new : R.layout.viewitem_location_input_new;
            }
            case DELETED: {
                return isOwnMessage ? R.layout.viewitem_deleted_file_output : R.layout.viewitem_deleted_file_input;
            }
            case JOINED:
                return R.layout.viewitem_chat_join;

            case LEFT:
                return R.layout.viewitem_chat_left;

            case KEY_RESETTED:
                return R.layout.viewitem_chat_key_resetted;

            case ENCRYPTED:
                return R.layout.viewitem_chat_info_encrypted;

            case NEW_SECRET_GENERATED:
                return R.layout.viewitem_chat_info_new_secret_generated;

            default:
                return isOwnMessage ? R.layout.view_item_chat_output_newer : R.layout.viewitem_chat_input_new;
        }
    }
}
