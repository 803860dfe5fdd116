package de.weldetia.stashcat.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.g.d_2;
import com.bumptech.glide.m;

import java.io.File;

/**
 * Request builder whose builder methods keep returning this type and whose request options
 * are kept as {@link GlideRequestOptions}.
 *
 * @param <TranscodeType> The type of resource that will be loaded.
 */
@SuppressWarnings({"unused", "checkstyle:all"})
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.k<TranscodeType> implements Cloneable {

    // Package-private. Instances are created by GlideRequestManager.typedA(Class) in this package.
    GlideRequestBuilder(@NonNull com.bumptech.glide.e_2 glide, @NonNull com.bumptech.glide.l requestManager,
                        @NonNull Class<TranscodeType> transcodeClass,
                        @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(float thumbSizeMultiplier) {
        return typedA(thumbSizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable Drawable drawable) {
        return typedA(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable d_2 requestListener) {
        return typedA(requestListener);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@NonNull com.bumptech.glide.g.e_2 requestOptions) {
        return typedA(requestOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@NonNull m transitionOptions) {
        return typedA(transitionOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable File model) {
        return typedA(model);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable Object model) {
        return typedA(model);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable String model) {
        return typedA(model);
    }

    @Override
    @CheckResult
    public com.bumptech.glide.k b() {
        return typedB();
    }

    // Clone also routes through here. The cast throws ClassCastException unless super.b() returns
    // a GlideRequestBuilder.
    @CheckResult
    public GlideRequestBuilder<TranscodeType> typedB() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(float thumbSizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.a(thumbSizeMultiplier);
    }

    /**
     * Puts the drawable into this builder's request options, converting them to
     * {@link GlideRequestOptions} first if needed.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> updateOptions(@Nullable Drawable drawable) {
        // When the options are already GlideRequestOptions, the typed setter is used directly.
        // Otherwise the existing options are copied into a new GlideRequestOptions first and the
        // drawable is applied after them. That order keeps the drawable the last value written.
        if (a() instanceof GlideRequestOptions) {
            // The returned object is stored back into b. The setter's return value, not the old
            // reference, is what this builder keeps.
            b = ((GlideRequestOptions) a()).typedA(drawable);
        } else {
            b = new GlideRequestOptions().typedA(b).typedA(drawable);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@Nullable d_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@NonNull com.bumptech.glide.g.e_2 requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@NonNull m<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    /**
     * Puts the disk cache strategy into this builder's request options, converting them to
     * {@link GlideRequestOptions} first if needed.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> updateOptions(@NonNull com.bumptech.glide.c.b.i diskCacheStrategy) {
        // Same conversion as the drawable overload: existing options are copied first, then the
        // disk cache strategy is applied on top.
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).typedB(diskCacheStrategy);
        } else {
            b = new GlideRequestOptions().typedA(b).typedB(diskCacheStrategy);
        }
        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@Nullable File model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.a(drawable);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> typedA(@Nullable String model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    // Returning typedB() keeps the clone's runtime type as GlideRequestBuilder.
    @Override
    @CheckResult
    public Object clone() {
        return typedB();
    }
}
