package de.weldetia.stashcat.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.d.m;

import java.io.File;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances and keeps its request
 * options as {@link GlideRequestOptions}.
 */
@SuppressWarnings({"unused", "checkstyle:all"})
public class GlideRequestManager extends com.bumptech.glide.l {
    public GlideRequestManager(@NonNull com.bumptech.glide.e_2 glide,
                               @NonNull com.bumptech.glide.d.h lifecycle,
                               @NonNull m requestManagerTreeNode,
                               @NonNull Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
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
    public com.bumptech.glide.k a(@Nullable File file) {
        return typedA(file);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@NonNull Class resourceClass) {
        return typedA(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k a(@Nullable String string) {
        return typedA(string);
    }

    // Every options object reaching the base class passes through here. Afterwards the stored
    // options are always GlideRequestOptions, whatever type the caller supplied.
    @Override
    protected void a(@NonNull com.bumptech.glide.g.e_2 options) {
        if (options instanceof GlideRequestOptions) {
            super.a(options);
        } else {
            // Foreign options are wrapped so they are always GlideRequestOptions.
            super.a(new GlideRequestOptions().typedA(options));
        }
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> typedA(@Nullable Drawable drawable) {
        // The cast throws ClassCastException unless super.a returns a GlideRequestBuilder.
        return (GlideRequestBuilder<Drawable>) super.a(drawable);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> typedA(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.a(file);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> typedA(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.a(string);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> typedA(@NonNull Class<ResourceType> resourceClass) {
        // Builds the subclass directly instead of casting a super result, passing this manager
        // with fields a and b.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k f() {
        return typedF();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.k g() {
        return typedG();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> typedF() {
        // Same cast rule as typedA: super.f() must return a GlideRequestBuilder.
        return (GlideRequestBuilder<Bitmap>) super.f();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> typedG() {
        return (GlideRequestBuilder<Drawable>) super.g();
    }
}
