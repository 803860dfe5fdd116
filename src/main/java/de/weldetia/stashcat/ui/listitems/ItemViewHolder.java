/*
 * Base row holder. It looks up the shared row views by id once and routes clicks to the adapter's
 * listener. It also keeps itemId, which subclasses set in bind and compare in image-load cancel
 * checks. recycle resets that id to -1, so a pending check for an old item no longer matches.
 */
package de.weldetia.stashcat.ui.listitems;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;

public abstract class ItemViewHolder<Model> extends ModelViewHolder<Model> implements View.OnClickListener, View.OnLongClickListener {
    public ImageView logo;
    public TextView title;
    public TextView detail;
    public TextView date;
    public TextView badge;
    public ImageView icon;
    public ViewGroup rowContainer;
    public View touchArea;
    public View overlay;
    public FrameLayout previewContainer;

    public ProgressBar progressBar;

    public SortedAdapter.ItemActionListener listener;

    /**
     * -1 means no item is bound.
     */
    public long itemId = -1;

    public ItemViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v);
        this.listener = listener;
        rowContainer = v.findViewById(R.id.rl_item);
        overlay = v.findViewById(R.id.overlay);

        progressBar = v.findViewById(R.id.progressBar);

        logo = v.findViewById(R.id.logo);
        title = v.findViewById(R.id.title);
        detail = v.findViewById(R.id.detail);
        badge = v.findViewById(R.id.badge);
        date = v.findViewById(R.id.date);

        touchArea = v.findViewById(R.id.touchArea);
        icon = v.findViewById(R.id.icon);
        previewContainer = v.findViewById(R.id.preview_container);

        // With a null listener no click handlers are attached, so the handlers below never see a
        // null listener.
        if (this.listener != null) {
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            if (touchArea != null) {
                touchArea.setOnClickListener(this);
            }
        }
        // The layout must provide R.id.logo. It is cleared so that a fresh holder starts without
        // an image.
        logo.setImageDrawable(null);
    }



    @Override
    public void onClick(View v) {
        // Clicks are ignored while an overlay view exists and is not GONE. A tap on touchArea is
        // reported as a long click and any other tap as a click. -1 is passed as the second
        // argument.
        if (overlay == null || overlay.getVisibility() == View.GONE) {
            if (v == touchArea) {
                listener.onItemLongClick(v, -1, getAdapterPosition());
            } else {
                listener.onItemClick(v, -1, getAdapterPosition());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (overlay == null || overlay.getVisibility() == View.GONE) {
            listener.onItemAction(view, -1, getAdapterPosition());
        }
        return true;
    }

    @Override
    public void recycle() {
        itemId = -1;
        progressBar.setVisibility(View.GONE);
    }
}
