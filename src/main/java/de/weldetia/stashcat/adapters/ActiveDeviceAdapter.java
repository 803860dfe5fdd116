/*
 * Shows the user's app sessions in a RecyclerView, held in a SortedList ordered by last request
 * with the greatest value first. Callers change the data through addDevice, removeDevice or
 * replaceDevices. The SortedList callback passes each change on to this adapter as item
 * notifications, so the affected rows are rebound through bindDevice. Each row sends clicks, long
 * clicks and delete taps to the DeviceActionListener with the row position and the session. The
 * delete icon is hidden for the session whose device id matches the current device.
 */
package de.weldetia.stashcat.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.password.ActiveDevicesFragment;
import de.weldetia.stashcat.utils.DateFormatter;
import de.weldetia.stashcat.utils.DeviceIcons;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.model.b.AppSession;

import java.util.List;

public class ActiveDeviceAdapter extends RecyclerView.Adapter {

    private Context context;
    private ActiveDevicesFragment.DeviceActionListener listener;
    private SortedList<AppSession> devices;

    private int stateOkColor;
    private int linkShareColor;

    public ActiveDeviceAdapter(Context context, ActiveDevicesFragment.DeviceActionListener listener) {
        this.context = context;
        this.listener = listener;

        stateOkColor = ContextCompat.getColor(context, R.color.state_ok);
        linkShareColor = ContextCompat.getColor(context, R.color.background_link_share);

        // The callback is built with this adapter, so insertions, removals and moves inside the
        // SortedList are reported straight to the RecyclerView, and no other method here calls
        // notify itself.
        devices = new SortedList<>(AppSession.class, new SortedListAdapterCallback<AppSession>(this) {
            @Override
            public int compare(AppSession device1, AppSession device2) {
            /* Sort by last active timestamp */
                if (device1.getLastRequest() != null && device2.getLastRequest() != null) {
                    // The arguments are reversed so that greater timestamps sort first: if
                    // device2's value is greater, the result is positive and device1 is placed
                    // after it. When either timestamp is null the pair counts as equal, so that
                    // session's place is not decided by recency.
                    return device2.getLastRequest().compareTo(device1.getLastRequest());
                }
                return 0;
            }

            @Override
            public boolean areContentsTheSame(AppSession oldItem, AppSession newItem) {
                // Only the app name decides whether a re-added session with the same id counts as
                // changed and gets its row redrawn; differences in other fields alone do not
                // trigger a change notification.
                return oldItem.getAppName().equals(newItem.getAppName());
            }

            @Override
            public boolean areItemsTheSame(AppSession item1, AppSession item2) {
                // Identity is the session id: when the ids match, SortedList treats the incoming
                // object as an update of the existing one rather than as a second row.
                return item1.getId() == item2.getId();
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_active_device, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((DeviceViewHolder) holder);
    }

    /**
     * Clears every listener so a recycled holder cannot report its old session. It also makes the
     * delete icon visible again, because bindDevice only ever hides it and never shows it.
     */
    public void recycleViewHolder(DeviceViewHolder holder) {
        super.onViewRecycled(holder);
        holder.contentLayout.setOnClickListener(null);
        holder.contentLayout.setOnLongClickListener(null);
        holder.deleteIcon.setOnClickListener(null);
        holder.deleteIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceViewHolder) holder, position);
    }

    public void bindDevice(DeviceViewHolder holder, int position) {

        AppSession session = devices.get(position);

        // The position is read once at bind time and captured by the listeners below, so each
        // listener reports the position the row had when it was bound.
        final int pos = holder.getAdapterPosition();


        holder.deviceTypeIcon.setImageResource(DeviceIcons.getDeviceIcon(session));

        holder.deviceName.setText(session.getAppName());

        // Active sessions tint the type icon with the state-ok color, and inactive ones with the
        // link-share background color.
        if (session.isActive()) {
            holder.deviceTypeIcon.setColorFilter(stateOkColor);
        } else {
            holder.deviceTypeIcon.setColorFilter(linkShareColor);
        }
        holder.authenticatedText.setText(DateFormatter.formatDate(context,session.getLastLogin()));
        holder.lastActiveText.setText(DateFormatter.formatDate(context,session.getLastRequest()));

        holder.contentLayout.setOnClickListener((View v) -> listener.onItemClicked(pos, session));
        holder.contentLayout.setOnLongClickListener((View v) -> {
            listener.onItemChanged(pos, session);
            return true;
        });

        // The current device's own session gets no delete action: its icon is hidden instead of
        // being wired to onDeactivateClicked.
        if (session.getDeviceId().equals(ApiSettings.getDeviceId())) {
            holder.deleteIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setOnClickListener((View v) -> listener.onDeactivateClicked(pos, session));
        }
    }


    public void addDevice(AppSession device) {
        devices.add(device);
    }

    public void removeDevice(AppSession device) {
        devices.remove(device);
    }

    public void replaceDevices(List<AppSession> newDevices) {
        // Batching groups the clear and the addAll into notifications that are sent at
        // endBatchedUpdates. The new sessions are placed by the comparator whatever their input
        // order.
        devices.beginBatchedUpdates();
        devices.clear();
        devices.addAll(newDevices);
        devices.endBatchedUpdates();
    }

    /**
     * Caches the views of one row_active_device row, so binding does not look them up again.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView deviceTypeIcon, deleteIcon;
        private TextView deviceName, authenticatedText, lastActiveText;
        private LinearLayout contentLayout;

        DeviceViewHolder(View v) {
            super(v);
            deviceTypeIcon = v.findViewById(R.id.iv_device_type);
            deleteIcon = v.findViewById(R.id.iv_delete_device);
            deviceName = v.findViewById(R.id.tv_device_name);
            authenticatedText = v.findViewById(R.id.tv_authenticated);
            lastActiveText = v.findViewById(R.id.tv_last_active);
            contentLayout = v.findViewById(R.id.ll_content);
        }
    }
}
