package de.weldetia.stashcat.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and keeps its request
 * options as {@link GlideRequestOptions}.
 */
@SuppressWarnings({"unused", "checkstyle:all"})
public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    public GlideRequestManager(@NonNull com.bumptech.glide.Glide glide,
                               @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
                               @NonNull RequestManagerTreeNode requestManagerTreeNode,
                               @NonNull Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Builds the subclass directly instead of casting a super result, passing this manager
        // with the fields glide and context.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        // The cast holds because as() always builds a GlideRequestBuilder.
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    // Every options object reaching the base class passes through here. Afterwards the stored
    // options are always GlideRequestOptions, whatever type the caller supplied.
    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // Foreign options are wrapped so they are always GlideRequestOptions.
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }
}
