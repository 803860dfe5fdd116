/*
 * View holder for detail rows. It looks up a logo, title, detail text, badge, icon, badge
 * container and company layout once in the constructor, so binding code can reach them through
 * getters without searching the view again.
 */
package de.weldetia.stashcat.adapters.viewholders.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.RoundedImageView;

public class DetailViewHolder extends RecyclerView.ViewHolder {
    /**
     * Das Logo für die Suchergebnisse
     */
    private RoundedImageView logo;
    /**
     * Der Titel
     */
    private TextView title;
    /**
     * Die Detail Informationen
     */
    private TextView detail;
    /**
     * Das Badge
     */
    private TextView badge;

    private ImageView icon;

    private RelativeLayout badgeContainer;

    private LinearLayout company;

    /**
     * itemView must be inflated from a layout that carries these ids.
     */
    public DetailViewHolder(View itemView) {
        super(itemView);
        // Each lookup yields null when the inflated layout lacks that id, and the matching getter
        // then returns null. A cast fails if the id belongs to a different view class.
        logo = (RoundedImageView) itemView.findViewById(R.id.logo);
        title = (TextView) itemView.findViewById(R.id.title);
        detail = (TextView) itemView.findViewById(R.id.detail);
        badge = (TextView) itemView.findViewById(R.id.tv_badge);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        badgeContainer = (RelativeLayout) itemView.findViewById(R.id.badgeContainer);
        company = (LinearLayout) itemView.findViewById(R.id.ll_company);
    }

    public TextView getBadge() {
        return badge;
    }

    public ImageView getIcon() {
        return icon;
    }
    public RelativeLayout getBadgeContainer() {
        return badgeContainer;
    }

    public LinearLayout getCompany() {
        return company;
    }

    public RoundedImageView getLogo() {
        return logo;
    }

    public TextView getTitle() {
        return title;
    }
}
