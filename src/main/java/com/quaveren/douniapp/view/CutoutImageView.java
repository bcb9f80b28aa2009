/*
 * Shows a picture that can be panned and pinch-zoomed with two fingers, and forwards one-finger
 * touches to a paired DrawView in picture coordinates. The zoom and the two offsets define
 * mMatrix, from picture to screen, which updateMatrix rebuilds after every touch event. Its
 * inverse turns each touch into a picture point before downPoint, movePoint or upPoint is called.
 * setDrawView and a drawable must both be set before any touch arrives, because onTouchEvent and
 * updateMatrix use both.
 */
package com.quaveren.douniapp.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class CutoutImageView extends ImageView {
    private static final String TAG = CutoutImageView.class.getSimpleName();

    public CutoutImageView(Context context) {
        super(context);
        init();
    }

    public CutoutImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CutoutImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private DrawView mDrawView;

    // Matrix to deal with the screen coordination
    private Matrix mInverseMatrix = new Matrix(); // ScreenPoint to PicturePoint
    private Matrix mMatrix = new Matrix();        // PicturePoint to ScreenPoint

    // Parameters to do panning and zoom
    private float mZoom = 0.9f;
    /**
     * Each offset runs from -1 to 1 over the free space left by the scaled picture: -1 puts it at
     * the left or top edge, 0 centers it, and 1 puts it at the right or bottom edge.
     */
    private float mYOffset = 0.0f;
    private float mXOffset = 0.0f;

    // Point to do conversion
    private float[] imgPoint = new float[2];
    private float[] imgMoveList = new float[100];   // maximum size point(50 x,50 y)

    // Temp variable to do panning and zoom
    private boolean mPanZoomDown = false;
    private float mDistDown;
    private float mCenterDownX;
    private float mCenterDownY;
    private float mDownXOffset;
    private float mDownYOffset;
    private float mDownZoom;

    // To remove touch down event when multi-touch down
    private boolean inMultiTouch = false;

    private void init() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        imgPoint[0] = x;
        imgPoint[1] = y;

        float w = getWidth();
        float h = getHeight();
        float w1 = getDrawable().getIntrinsicWidth();
        float h1 = getDrawable().getIntrinsicHeight();

        if (event.getPointerCount() > 1) {
            inMultiTouch = true;
        }
        if (event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);

            // Start panning or pinch-zooming
            if (mPanZoomDown) {
                float cx = (x1 + x2) / 2;
                float cy = (y1 + y2) / 2;
                float dx = cx - mCenterDownX;
                float dy = cy - mCenterDownY;
                float dis = (float) Math.hypot(x1 - x2, y1 - y2);
                // Zoom changes only while the fingers are more than 300 px apart.
                if (dis > 300) // Prevent from sudden change
                    mZoom = dis * mDownZoom / mDistDown;
                float sc = mZoom * Math.min(w / w1, h / h1);
                // Scaled so that moving the center across the whole free space changes the offset
                // by 2, that is from one edge to the other. When the picture is larger than the
                // view, the free space is negative, and the picture still follows the fingers.
                mXOffset = mDownXOffset + (dx / (w - w1 * sc) * 2);
                mYOffset = mDownYOffset + (dy / (h - h1 * sc) * 2);

                // Clamps the offsets to -1..1, so the picture cannot move past the edges of the
                // free space.
                if (Math.abs(mXOffset) > 1) mXOffset = Math.signum(mXOffset);
                if (Math.abs(mYOffset) > 1) mYOffset = Math.signum(mYOffset);
            } else {
                // On the first two-finger event this calls mDrawView.undoDown, then records the
                // center, distance, offsets and zoom as the base for the later moves.
                mDrawView.undoDown();
                mPanZoomDown = true;
                mCenterDownX = (x1 + x2) / 2;
                mCenterDownY = (y1 + y2) / 2;
                mDistDown = (float) Math.hypot(x1 - x2, y1 - y2);
                mDownXOffset = mXOffset;
                mDownYOffset = mYOffset;
                mDownZoom = mZoom;
            }
        } else {
            // Going back to fewer than two fingers ends pan and zoom, and later one-finger events
            // go to drawing again.
            if (mPanZoomDown) {
                mPanZoomDown = false;
            }
        }

        if (!mPanZoomDown) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mInverseMatrix.mapPoints(imgPoint);
                    mDrawView.downPoint(imgPoint);
                    mDrawView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // The last finger lifting after a multi-touch gesture only clears the flag and
                    // sends no up point.
                    if (inMultiTouch && event.getPointerCount() == 1) {
                        inMultiTouch = false;
                        break;
                    }
                    mInverseMatrix.mapPoints(imgPoint);
                    mDrawView.upPoint(imgPoint);
                    mDrawView.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!inMultiTouch) {
                        mInverseMatrix.mapPoints(imgPoint);
                        mDrawView.movePoint(imgPoint);
                        mDrawView.invalidate();
                    }
                    break;
            }
        }

        // Runs after every event, so the image and the DrawView are redrawn with the current zoom
        // and offsets.
        updateMatrix();

        return true;
    }

    public void updateMatrix() {
        float viewW = getWidth();
        float viewH = getHeight();
        float imgW = getDrawable().getIntrinsicWidth();
        float imgH = getDrawable().getIntrinsicHeight();

        mMatrix.reset();
        // Fit-inside scale times zoom. For a 1080x1920 view and a 2000x1000 image: min(0.54, 1.92)
        // * 0.9 = 0.486, so the picture shows at 972x486, and at offset 0 the translation is (54,
        // 717).
        float scale = mZoom * Math.min(viewW / imgW, viewH / imgH);
        mMatrix.postTranslate((mXOffset + 1.f) * (viewW - imgW * scale) / 2.f, (mYOffset + 1.f) * (viewH - imgH * scale) / 2.f);
        // preScale puts the scale before the translation, so a picture point p maps to scale * p +
        // translation.
        mMatrix.preScale(scale, scale); // Scale is applied before the translation

        // Inversion fails when the scale is 0, as with a view of zero width; the failure is only
        // logged.
        if (!mMatrix.invert(mInverseMatrix)) {
            Log.e(TAG, "Fail to invert");
        }

        setImageMatrix(mMatrix);
        invalidate();
        mDrawView.invalidate();
    }

    public void setDrawView(DrawView drawView) {
        mDrawView = drawView;
        // Links both ways, so the DrawView receives this view through setImageView.
        mDrawView.setImageView(this);
    }
}
