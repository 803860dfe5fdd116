/*
 * An AppCompatEditText that stores a KeyboardListener given by callers; its focus and pre-IME key
 * overrides only delegate to the superclass, so it behaves like a plain edit text.
 */
package de.weldetia.stashcat.customs;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class KeyboardEditText extends AppCompatEditText {

    /**
     * Package-private, so classes in this package can read it; null until setOnKeyboardListener is
     * called.
     */
    KeyboardListener listener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Declares no methods, so any object implementing it can be stored as the listener.
     */
    public interface KeyboardListener {
    }
}
