package de.weldetia.stashcat.viewholders.channel;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.viewholders.ModelViewHolder;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.company.Company;

/**
 * ViewHolder für Firmen
 */
public class ChannelViewHolder extends ModelViewHolder<Company> implements View.OnClickListener {

    /**
     * These are shared by all instances and loaded from the first holder's context. A resolved
     * color of 0 counts as "not loaded", so it would be looked up again on every construction.
     */
    private static int okColor = 0;
    private static Drawable doneIcon = null;
    /**
     * This is the id of the last bound company. It is -1 when unbound or after recycle.
     */
    private long channelId = -1;
    public SortedAdapter.ItemActionListener listener;
    private TextView titleText, detailText, badgeCountText;
    private RoundedImageView logo;
    private ImageView icon;
    private RelativeLayout badgeContainer;


    public ChannelViewHolder(View itemView, SortedAdapter.ItemActionListener listener) {
        super(itemView);
        Context context = itemView.getContext();
        if (okColor == 0) okColor = ContextCompat.getColor(context, R.color.state_ok);
        if (doneIcon == null) doneIcon = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24px);
        this.listener = listener;
        this.badgeContainer = (RelativeLayout) itemView.findViewById(R.id.badgeContainer);
        this.logo = (RoundedImageView) itemView.findViewById(R.id.logo);
        this.titleText = (TextView) itemView.findViewById(R.id.title);
        this.detailText = (TextView) itemView.findViewById(R.id.detail);
        this.badgeCountText = (TextView) itemView.findViewById(R.id.tv_badge);
        this.icon = (ImageView) itemView.findViewById(R.id.icon);
        // The whole row is clickable. onClick forwards to the listener only when one was given.
        itemView.setOnClickListener(this);
    }
    /**
     * Bindet eine Firma an ihre View
     * @param company die Firma
     */
    public void bindChannel(Company company) {
        this.channelId = company.getId();
        this.titleText.setText(company.getName());
        // The count is cast to int only to pick the plural form. The uncast value is what gets
        // formatted into the text.
        this.detailText.setText(itemView.getContext().getResources().getQuantityString(R.plurals.users, (int) company.getUserCount(), company.getUserCount()));
        // The check icon marks the selected company. INVISIBLE keeps its space, so the text does
        // not shift between rows.
        if (company.getId() == App.getFileCache().getSelectedCompanyId()) {
            icon.setVisibility(View.VISIBLE);
            icon.setColorFilter(okColor, PorterDuff.Mode.SRC_IN);
            icon.setImageDrawable(doneIcon);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        int count = company.getUnreadMessages();
        // A zero or negative unread count hides the badge entirely with GONE. A count of 5 shows
        // "5".
        if (count > 0) {
            String countText = count + "";
            this.badgeContainer.setVisibility(View.VISIBLE);
            this.badgeCountText.setText(countText);
        } else {
            this.badgeContainer.setVisibility(View.GONE);
        }


        Context context = logo.getContext();
        // channelId is assigned at the top of this method, before the cancel check below can read
        // it.
        ImageLoader.loadAttachment(new ImageRequest.ImageRequestBuilder(this.logo, context)
                .placeholder(R.drawable.ic_company_48dp)
                .cancelCheck(new ImageLoader.CancelCheck() {
                    @Override
                    public boolean isCancelled() {
                        return ChannelViewHolder.this.channelId == company.getId();
                    }
                })
                .build(), company, false);
    }

    @Override
    public void bind(Company object) {
        bindChannel(object);
    }

    @Override
    public void onClick(View view) {
        // The position is always passed as -1.
        if (listener != null) listener.onItemClick(view, -1, getAdapterPosition());
    }

    @Override
    public void recycle() {
        // Resets the id so a recycled row no longer matches the company it last showed.
        channelId = -1;
    }
}
