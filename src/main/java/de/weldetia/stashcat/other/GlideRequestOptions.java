package de.weldetia.stashcat.other;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.c.n;
import com.bumptech.glide.i_2;

/**
 * Request options whose builder methods keep returning this type. Each typedX method
 * forwards to the super method X and casts the result.
 */
public final class GlideRequestOptions extends com.bumptech.glide.g.e_2 implements Cloneable {

    /**
     * Each typed method calls the super method, never the override below, so the pair cannot
     * recurse. The cast throws ClassCastException if the super method returns anything other than
     * a GlideRequestOptions.
     */
    @CheckResult
    public final GlideRequestOptions typedA() {
        return (GlideRequestOptions) super.a();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedD() {
        return (GlideRequestOptions) super.d();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedE() {
        return (GlideRequestOptions) super.e();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedF() {
        return (GlideRequestOptions) super.f();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedG() {
        return (GlideRequestOptions) super.g();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedH() {
        return (GlideRequestOptions) super.h();
    }

    @NonNull
    public final GlideRequestOptions typedI() {
        return (GlideRequestOptions) super.i();
    }

    @NonNull
    public final GlideRequestOptions typedJ() {
        return (GlideRequestOptions) super.j();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@FloatRange float sizeMultiplier) {
        return (GlideRequestOptions) super.a(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.a(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.a(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.b(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.b(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedC(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.c(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedC(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.c(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(boolean flag) {
        return (GlideRequestOptions) super.b(flag);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(@NonNull com.bumptech.glide.c.h key) {
        return (GlideRequestOptions) super.b(key);
    }

    /**
     * The type parameter ties the value to the option's type. The raw override further down drops
     * that compile-time check.
     */
    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions typedA(@NonNull com.bumptech.glide.c.j<T> option, @NonNull T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@NonNull n<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedB(@NonNull com.bumptech.glide.c.b.i diskCacheStrategy) {
        return (GlideRequestOptions) super.b(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@NonNull com.bumptech.glide.c.d.a.j downsampleStrategy) {
        return (GlideRequestOptions) super.a(downsampleStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(boolean flag) {
        return (GlideRequestOptions) super.a(flag);
    }

    /**
     * Takes any e_2, not just GlideRequestOptions. GlideRequestBuilder.updateOptions and
     * GlideRequestManager call it on a fresh instance to turn foreign options into this type.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@NonNull com.bumptech.glide.g.e_2 other) {
        return (GlideRequestOptions) super.a(other);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions typedA(@NonNull i_2 priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    /**
     * Each override keeps the base return type and delegates to its typed twin. Calls made through
     * an e_2 reference therefore still go through the typed path and its cast.
     */
    @Override
    @CheckResult
    public com.bumptech.glide.g.e_2 a() {
        return typedA();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@FloatRange float sizeMultiplier) {
        return typedA(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@DrawableRes int resourceId) {
        return typedA(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@Nullable Drawable drawable) {
        return typedA(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(@DrawableRes int resourceId) {
        return typedB(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(@Nullable Drawable drawable) {
        return typedB(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 c(@DrawableRes int resourceId) {
        return typedC(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 c(@Nullable Drawable drawable) {
        return typedC(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(boolean flag) {
        return typedA(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(boolean flag) {
        return typedB(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(int width, int height) {
        return typedA(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(@NonNull com.bumptech.glide.c.h key) {
        return typedB(key);
    }

    /**
     * Raw types are needed to match the base signature. The call into the generic typedA is
     * unchecked, so a value of the wrong type is not caught here.
     */
    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@NonNull com.bumptech.glide.c.j option, @NonNull Object value) {
        return typedA(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@NonNull n transformation) {
        return typedA(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(@NonNull Class resourceClass) {
        return typedB(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 b(@NonNull com.bumptech.glide.c.b.i strategy) {
        return typedB(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@NonNull com.bumptech.glide.c.d.a.j strategy) {
        return typedA(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@NonNull com.bumptech.glide.g.e_2 options) {
        return typedA(options);
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 a(@NonNull i_2 priority) {
        return typedA(priority);
    }

    /**
     * Clone shares the same path as a(). The declared type is Object to satisfy Cloneable, but the
     * runtime type is GlideRequestOptions.
     */
    @Override
    @CheckResult
    public Object clone() {
        return typedA();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 d() {
        return typedD();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 e() {
        return typedE();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 f() {
        return typedF();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 g() {
        return typedG();
    }

    @Override
    @CheckResult
    @NonNull
    public com.bumptech.glide.g.e_2 h() {
        return typedH();
    }

    @Override
    @NonNull
    public com.bumptech.glide.g.e_2 i() {
        return typedI();
    }

    @Override
    @NonNull
    public com.bumptech.glide.g.e_2 j() {
        return typedJ();
    }
}
