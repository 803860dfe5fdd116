package de.weldetia.stashcat.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.TransitionOptions;

import java.io.File;

/**
 * Request builder whose builder methods keep returning this type and whose request options
 * are kept as {@link GlideRequestOptions}.
 *
 * @param <TranscodeType> The type of resource that will be loaded.
 */
@SuppressWarnings({"unused", "checkstyle:all"})
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    // Package-private. Instances are created by GlideRequestManager.as(Class) in this package.
    GlideRequestBuilder(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass,
                        @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    // The cast throws ClassCastException unless super.clone() returns a GlideRequestBuilder.
    @Override
    @CheckResult
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> thumbnail(float thumbSizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumbSizeMultiplier);
    }

    /**
     * Puts the drawable into this builder's request options, converting them to
     * {@link GlideRequestOptions} first if needed.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // When the options are already GlideRequestOptions, the typed setter is used directly.
        // Otherwise the existing options are copied into a new GlideRequestOptions first and the
        // drawable is applied after them. That order keeps the drawable the last value written.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            // The returned object is stored back into requestOptions. The setter's return value,
            // not the old reference, is what this builder keeps.
            requestOptions = ((GlideRequestOptions) getMutableOptions()).placeholder(drawable);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).placeholder(drawable);
        }
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * Puts the disk cache strategy into this builder's request options, converting them to
     * {@link GlideRequestOptions} first if needed.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        // Same conversion as the drawable overload: existing options are copied first, then the
        // disk cache strategy is applied on top.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).diskCacheStrategy(diskCacheStrategy);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).diskCacheStrategy(diskCacheStrategy);
        }
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable File model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

}
