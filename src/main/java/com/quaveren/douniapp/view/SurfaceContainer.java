/*
 * A FrameLayout that, once given a content size through setSize, measures with a height raised to
 * the content's height scaled to the offered width whenever the offered height is smaller than
 * that.
 */
package com.quaveren.douniapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SurfaceContainer extends FrameLayout {

    private int mWidth;
    private int mHeight;


    public SurfaceContainer(Context context) {
        this(context, null);
    }

    public SurfaceContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Until a non-zero content size is set, it measures like a plain FrameLayout.
        if (mWidth == 0 || mHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Example: content 1000x500 in 600x200 gives 200000 < 300000, so the height spec
            // becomes 600*500/1000 = 300 with the original mode; offered 600x800 passes unchanged.
            if (height * mWidth >= width * mHeight) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        width * mHeight / mWidth, MeasureSpec.getMode(heightMeasureSpec)));
            }
        }
    }

    /**
     * Requests layout only when the size actually changes.
     */
    public void setSize(int width, int height) {
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            requestLayout();
        }
    }
}
