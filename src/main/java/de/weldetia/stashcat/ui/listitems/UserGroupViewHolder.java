/*
 * Shows a user group row with a localized name, a plural member count and a group placeholder
 * logo, and clears the date and badge.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.user.Group;

public class UserGroupViewHolder extends ItemViewHolder<Group> {

    public UserGroupViewHolder(View v, SortedAdapter.ItemActionListener l) {
        super(v, l);
    }



    public void bind(Group i) {
        itemId = i.getId();
        Context context = title.getContext();
        // A group named "all", in any letter case, is shown under the localized R.string.all text.
        String name = i.getName().equalsIgnoreCase("all") ? context.getString(R.string.all) : i.getName();
        title.setText(name);
        String memberCount = context.getResources().getQuantityString(R.plurals.count_members, i.getCount(), i.getCount());

        // A count of -1 leaves the detail empty, though the plural string is built either way.
        detail.setText(i.getCount() == -1 ? "" : memberCount);
        // The cancel check ties the load to this group's id through itemId.
        ImageRequest request = new ImageRequest.ImageRequestBuilder(logo, context)
                .placeholder(R.drawable.ic_group_48dp)
                .cancelCheck(() -> itemId == i.getId())
                .build();
        ImageLoader.loadUrl("", request);
        date.setText("");
        badge.setVisibility(View.GONE);
    }

}
