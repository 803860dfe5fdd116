/*
 * Holds Glide request settings such as scaling, placeholder, error and fallback images, cache use,
 * target size and priority, in a subtype whose chained calls stay typed as this class.
 * GlideRequestBuilder and GlideRequestManager keep their options in this type and turn any other
 * RequestOptions into it by calling apply on a new instance. The class and every method are final,
 * so no further subclass can change what the casts rely on.
 */
package de.weldetia.stashcat.other;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Priority;

/**
 * Request options whose builder methods keep returning this type. Each method forwards to the
 * super method of the same name and casts the result.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    /**
     * Each method calls the super method, so it cannot recurse. The cast throws
     * ClassCastException if the super method returns anything other than a GlideRequestOptions.
     * The clone's runtime type is GlideRequestOptions.
     */
    @Override
    @CheckResult
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        // The returned object may differ from the receiver, so callers must keep the return value,
        // as GlideRequestBuilder.placeholder does by storing it back; the same holds for every
        // chained method here.
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        // Turns off the transition animation for requests that use these options.
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    @NonNull
    public final GlideRequestOptions lock() {
        // After Glide's lock, mutating calls on this object are rejected unless autoClone() has
        // been called on it.
        return (GlideRequestOptions) super.lock();
    }

    @Override
    @NonNull
    public final GlideRequestOptions autoClone() {
        // A locked instance then hands out a modified copy instead of rejecting the change, which
        // is another reason callers must keep the returned object.
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@DrawableRes int resourceId) {
        // The int overload takes an Android drawable resource id, checked only by the lint
        // annotation; the Drawable overload takes a ready object and may be null.
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions fallback(@DrawableRes int resourceId) {
        // Shown when the model passed to load is null, as opposed to error, which covers a load
        // that fails.
        return (GlideRequestOptions) super.fallback(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions fallback(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.fallback(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions error(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions error(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.error(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, a request completes only from cached data and does not fetch from the source.
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions override(int width, int height) {
        // Fixes the decoded size in pixels, width then height, instead of taking the size of the
        // target view.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions signature(@NonNull com.bumptech.glide.load.Key key) {
        // The key becomes part of the cache key, so changing it makes Glide load the same model
        // again rather than reuse the cached result.
        return (GlideRequestOptions) super.signature(key);
    }

    /**
     * The type parameter ties the value to the option's type.
     */
    @Override
    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions set(@NonNull com.bumptech.glide.load.Option<T> option, @NonNull T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions skipMemoryCache(boolean flag) {
        // With true, the in-memory cache is neither read nor filled for this request; disk caching
        // still follows diskCacheStrategy.
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    /**
     * Takes any RequestOptions, not just GlideRequestOptions. GlideRequestBuilder and
     * GlideRequestManager call it on a fresh instance to turn foreign options into this type.
     */
    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions apply(@NonNull com.bumptech.glide.request.RequestOptions other) {
        return (GlideRequestOptions) super.apply(other);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions priority(@NonNull Priority priority) {
        // Orders this request relative to others that are waiting at the same time.
        return (GlideRequestOptions) super.priority(priority);
    }
}
