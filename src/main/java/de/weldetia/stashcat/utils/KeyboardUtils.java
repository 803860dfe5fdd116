package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells whether the soft keyboard covers the activity's window.
 */
public class KeyboardUtils {

    public interface KeyboardListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * The keyboard counts as shown when it covers more than 15 % of the window height. The listener
     * hears each change once, starting with the first layout.
     */
    public static void setKeyboardListener(Activity activity, KeyboardListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean lastVisible = null;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                boolean visible = screenHeight - r.bottom > screenHeight * 0.15;
                if (lastVisible == null || lastVisible != visible) {
                    lastVisible = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }
}
