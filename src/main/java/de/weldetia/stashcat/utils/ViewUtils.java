/*
 * Collects UI helpers for keyboards, layout transitions, fades, slides, bitmap scaling and screen
 * size. runSafely is the shared way to put work on the main thread: it uses runOnUiThread on the
 * given or current activity and falls back to a main-looper Handler when there is no live
 * activity. expandLayout and collapseLayout run through it and animate height changes with a
 * ChangeBounds transition. fadeIn and fadeOut pair up through the GONE and VISIBLE states they
 * check.
 */
package de.weldetia.stashcat.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.transition.ChangeBounds;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;

public class ViewUtils
{
    private static String TAG = ViewUtils.class.getSimpleName();

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus, a new
     * View stands in so no null view is dereferenced.
     */
    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            view = new View(activity);
        }
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
        {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    /**
     * Measures the group at its parent's exact width with unbounded height and sets that as the
     * layout height, which ChangeBounds animates from the current bounds. The parent must already
     * be laid out, since its width feeds the measure spec.
     */
    public static void expandLayout(Activity activity, final ViewGroup v)
    {
        ViewUtils.runSafely(activity, () -> {

                    TransitionSet set = new TransitionSet().addTransition(new ChangeBounds());
                    // beginDelayedTransition must run before the visibility and layout changes so
                    // it captures the starting bounds.
                    TransitionManager.beginDelayedTransition(v, set);
                    v.setVisibility(View.VISIBLE);

                    final ViewGroup.LayoutParams lp = v.getLayoutParams();

                    final int parentWidth = ((View) v.getParent()).getWidth();
                    v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    lp.height = v.getMeasuredHeight();
                    v.setLayoutParams(lp);
                });
    }

    /**
     * Hides the keyboard using the given field's window token.
     */
    public static void hideKeyboardFor(@NonNull Activity activity, EditText et)
    {
        InputMethodManager imm;
        // Hide the Keyboard
        if ((imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)) != null)
        {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * Uses the current activity when none is given. A missing or finishing activity makes it post
     * to the main looper instead; runOnUiThread runs at once when already on the UI thread, while
     * the Handler path always defers.
     */
    public static void runSafely(Activity activity, Runnable r)
    {
        if (activity == null)
        {
            activity = App.getCurrentActivity();
        }
        if (activity == null || activity.isFinishing())
        {
            new Handler(Looper.getMainLooper()).post(r);
        } else
        {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Starts the slide-up animation and makes the view visible at once, so it animates into view.
     */
    public static void slideUp(Context ctx, View view)
    {
        Animation animate = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Scales on a new background thread by the larger of the two ratios, so the result covers at
     * least width by height: 400x200 to 100x100 gives factor 0.5 and a 200x100 bitmap. The
     * callback runs on the main thread; a null source returns without calling it.
     */
    public static void scaleBitmapAsync(final Bitmap source, final int width, final int height, final BitmapCallback callback)
    {
        if(source == null)
            return;

        new Thread()
        {
            @Override
            public void run()
            {
                int inWidth = source.getWidth();
                int inHeight = source.getHeight();
                float scaleWidth = ((float) width) / inWidth;
                float scaleHeight = ((float) height) / inHeight;
                float scale_factor = Math.max(scaleWidth, scaleHeight);
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BIT MAP
                matrix.postScale(scale_factor,
                        scale_factor);
                // "RECREATE" THE NEW BITMAP
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        source, 0, 0,
                        inWidth,
                        inHeight, matrix, false);

                new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(resizedBitmap));
            }
        }.start();
    }

    /**
     * Fades only a visible view to alpha 0 over 300 ms and sets it GONE at the end; the view is
     * disabled at once so it takes no input while fading.
     */
    public static void fadeOut(final View view)
    {
        if (view == null || view.getVisibility() != View.VISIBLE)
        {
            return;
        }

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA,  1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
        fadeOut.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                view.setVisibility(View.GONE);
            }
        });
        view.setEnabled(false);
    }

    public interface BitmapCallback
    {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * A null context is inactive. A non-null context is active unless it is an activity that is
     * finishing or, from API 17, destroyed; isDestroyed exists only from JELLY_BEAN_MR1, hence the
     * version check.
     */
    public static boolean isActive(Context context)
    {
        boolean active = false;
        if(context != null)
        {
            active = true;
            if(context instanceof Activity)
            {
                active = !((Activity) context).isFinishing();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    active &= !((Activity) context).isDestroyed();
                }
            }
        }
        return active;
    }

    /**
     * Returns the diagonal of the screen in inches.
     */
    public static double getScreenDiagonal(Activity activity)
    {
        // Divides each pixel count by the physical DPI of its axis, then applies Pythagoras:
        // 1080x1920 at 440 dpi gives about 2.45 by 4.36 inches, a diagonal near 5.0.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float dpiX = displayMetrics.xdpi;
        float dpiY = displayMetrics.ydpi;
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float xInches = width / dpiX;
        float yInches = height / dpiY;
        return Math.sqrt((xInches * xInches) + (yInches * yInches));
    }

    public static void collapseLayout(Activity activity, ViewGroup v)
    {
        // Height goes to 1 px, not 0. Visibility changes only when the transition ends.
        ViewUtils.runSafely(activity, () -> {

                    // Only onTransitionEnd acts; the other listener methods do nothing.
                    TransitionSet set = new TransitionSet().addTransition(new ChangeBounds()).addListener(new Transition.TransitionListener()
                    {
                        @Override
                        public void onTransitionEnd(@NonNull Transition transition)
                        {
                            v.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onTransitionStart(@NonNull Transition transition)
                        {

                        }

                        @Override
                        public void onTransitionCancel(@NonNull Transition transition)
                        {

                        }

                        @Override
                        public void onTransitionPause(@NonNull Transition transition)
                        {

                        }

                        @Override
                        public void onTransitionResume(@NonNull Transition transition)
                        {

                        }
                    });
                    // Started before the layout change so that the current height is captured as
                    // the start value.
                    TransitionManager.beginDelayedTransition(v, set);


                    final ViewGroup.LayoutParams lp = v.getLayoutParams();

                    lp.height = 1;
                    v.setLayoutParams(lp);
                });
    }

    /**
     * Posts the show request 100 ms later on the decor view's handler; SHOW_FORCED keeps the
     * keyboard shown until it is hidden explicitly.
     */
    public static void showKeyboardFor(@NonNull Activity activity, EditText et)
    {
        InputMethodManager imm;
        // Show the keyboard
        if ((imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)) != null)
        {
            final Window window = activity.getWindow();
            window.getDecorView().getHandler()
                .postDelayed(() -> imm.showSoftInput(et, InputMethodManager.SHOW_FORCED), 100);
        }
    }

    /**
     * The view is set GONE at once while the slide-down animation plays on it.
     */
    public static void slideDown(Context ctx, View view)
    {
        Animation animate = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Acts only on a GONE view. Alpha is set to 0 before the view becomes visible, so it does not
     * flash at full opacity; it then animates to 1 over 300 ms and is enabled at once.
     */
    public static void fadeIn(final View view)
    {
        if (view == null || view.getVisibility() != View.GONE)
        {
            return;
        }

        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA,  0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
        fadeIn.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {

            }
        });

        view.setEnabled(true);
    }
}
