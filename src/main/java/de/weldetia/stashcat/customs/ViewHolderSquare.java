/*
 * A LinearLayout that passes its width measure spec as both width and height, so its children are
 * measured in a square whose side follows the available width. The square_size attribute is read
 * into squareSize with a default of Integer.MAX_VALUE; it is 0 when the view is built from code.
 */
package de.weldetia.stashcat.customs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.weldetia.stashcat.R;

public class ViewHolderSquare extends LinearLayout {

    private final int squareSize;

    public ViewHolderSquare(Context context) {
        super(context);
        squareSize = 0;
    }

    public ViewHolderSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewHolderSquare);

        squareSize = a.getDimensionPixelSize(
                R.styleable.ViewHolderSquare_square_size,
                Integer.MAX_VALUE);

        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // the width spec is used for both dimensions to keep the layout square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
