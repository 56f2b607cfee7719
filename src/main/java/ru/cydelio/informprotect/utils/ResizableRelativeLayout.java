/*
 * RelativeLayout whose height can be set at runtime in density-independent pixels, converted to
 * pixels for the current display and written into its existing layout params.
 */
package ru.cydelio.informprotect.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ResizableRelativeLayout extends RelativeLayout {

    public ResizableRelativeLayout(Context context) {
        super(context);
    }

    public ResizableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * At density 2.0, 100 dp gives 200 px, and the cast truncates fractions. Layout params must
     * already be set on this view.
     */
    public void setHeight(int heightInDP)
    {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                heightInDP, getResources().getDisplayMetrics());

        getLayoutParams().height = height;
        requestLayout();
    }
}
