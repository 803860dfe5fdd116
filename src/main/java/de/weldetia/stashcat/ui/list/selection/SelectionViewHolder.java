/*
 * Looks up a selection row's checked icon, notification icon, title and container once, when the
 * holder is created, so an adapter can set them directly on each bind.
 */
package de.weldetia.stashcat.ui.list.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class SelectionViewHolder extends RecyclerView.ViewHolder {
    public ImageView checkedIcon;
    public ImageView notificationIcon;
    public TextView title;
    public LinearLayout container;

    public SelectionViewHolder(View v) {
        super(v);
        checkedIcon = v.findViewById(R.id.iv_checked);
        notificationIcon = v.findViewById(R.id.iv_notification);
        title = v.findViewById(R.id.tv_title);
        container = v.findViewById(R.id.ll_item);
    }
}
