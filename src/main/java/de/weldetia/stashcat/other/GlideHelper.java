package de.weldetia.stashcat.other;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Entry point of the app's Glide API: hands out {@link GlideRequestManager}s bound to the
 * lifecycle of the given activity, or of the application for other contexts.
 */
public final class GlideHelper {

    private static final RequestManagerRetriever retriever = new RequestManagerRetriever(GlideRequestManager::new);

    private GlideHelper() {
    }

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        return (GlideRequestManager) retriever.get(context);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull Activity activity) {
        return (GlideRequestManager) retriever.get(activity);
    }
}
