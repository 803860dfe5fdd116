/*
 * Shows a user row with the full name, the status text, and a round border over the avatar whose
 * tint reflects presence. The three tinted borders are static and are built from one drawable
 * resource by the first holder constructed. The avatar is then loaded through ImageLoader with a
 * person placeholder.
 */
package de.weldetia.stashcat.ui.listitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.user.User;

public class UserViewHolder extends ItemViewHolder<User> {

    /**
     * Each border is a separate mutate() copy of R.drawable.roundboarder, so its color filter
     * stays independent of the others and of other uses of the resource.
     */
    private static Drawable onlineBackground;
    private static Drawable offlineBackground;
    private static Drawable highlightBackground;

    public UserViewHolder(View v, SortedAdapter.ItemActionListener listener) {
        super(v, listener);
        Context c = v.getContext();

        if (offlineBackground == null) {
            int color = ContextCompat.getColor(c, R.color.font_color_offline);
            offlineBackground = ContextCompat.getDrawable(c, R.drawable.roundboarder).mutate();
            offlineBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        if (onlineBackground == null) {
            int color = ContextCompat.getColor(c, R.color.font_color_online);
            onlineBackground = ContextCompat.getDrawable(c, R.drawable.roundboarder).mutate();
            onlineBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }


        if (highlightBackground == null) {
            int color = ContextCompat.getColor(c, R.color.background_link_share);
            highlightBackground = ContextCompat.getDrawable(c, R.drawable.roundboarder).mutate();
            highlightBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void bind(User i) {
        itemId = i.getId();
        title.setText(String.format("%s %s", i.getFirstName(), i.getLastName()));
        detail.setText(i.getStatus());
        // With no lastActive the highlight border is used. Otherwise isOnline chooses between the
        // online and offline borders.
        Drawable bg = i.getLastActive() == null ? highlightBackground : i.isOnline() ? onlineBackground : offlineBackground;
        // The border is set as the container's foreground, so it is drawn over the avatar image.
        previewContainer.setForeground(bg);
        Context context = logo.getContext();


        // The cancel check compares itemId with this user's id, so a load can detect that the row
        // was rebound to another user.
        ImageRequest request = new ImageRequest.ImageRequestBuilder(logo, context)
                .placeholder(R.drawable.ic_person_48dp)
                .cancelCheck(() -> itemId == i.getId())
                .build();
        ImageLoader.loadUserImage(request, i, false);
    }

}
