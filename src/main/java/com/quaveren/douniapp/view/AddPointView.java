/*
 * Draws control points of type FIXED, ELASTIC or SUPERELASTIC over a picture and lets the user
 * drag them with one finger. Positions are kept in picture coordinates. mMatrix maps them to view
 * coordinates for drawing, and mInverseMatrix maps touches back. setSize gives the picture size
 * that onMeasure uses to fit the view and build a uniform scale; updateMatrix can instead install
 * a matrix from outside. A drag reports onUpdateStart, then onUpdatePoint for each move, then
 * onUpdateEnd.
 */
package com.quaveren.douniapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class AddPointView extends View {
    private static final String TAG = "AddPointView";

    public enum DNPointType {
        FIXED, ELASTIC, SUPERELASTIC
    }

    public static class DNPoint {
        public PointF position;
        public DNPointType type;

        public DNPoint(PointF pt, DNPointType t) {
            position = pt;
            type = t;
        }

        /**
         * Copies the coordinates into a new PointF, so moving the copy leaves the original in
         * place.
         */
        public DNPoint(DNPoint that) {
            this.position = new PointF(that.position.x, that.position.y);
            this.type = that.type;
        }
    }

    /**
     * Marks that no point is being dragged.
     */
    private final int INVALID_INDEX = -1;

    private float mBitmapSize;
    private float mStrokeWidth;
    private float mPointRadius;
    private float mFixedPointCenterRadius;

    // Matrix from point coordinates to view coordinates
    private Matrix mMatrix;
    private Matrix mInverseMatrix;

    private int mMaxPointCount = 10;

    private ArrayList<DNPoint> mPoints = new ArrayList<DNPoint>();

    /**
     * Index of the point being dragged, or INVALID_INDEX after a gesture ends; its initial value
     * is 0.
     */
    private int mCurrentPointIndex;

    private int mFixedPointColor = Color.parseColor("#F27D51");
    private Paint mFixedPointPaint;
    private Paint mFixedPointCenterPaint;
    private int mElasticPointColor = Color.parseColor("#FDC765");
    private Paint mElasticPointPaint;
    private int mSuperelasticPointColor = Color.parseColor("#5EC9DB");
    private Paint mSuperelasticPointPaint;

    private UpdatePointListener mUpdatePointListener;

    public interface UpdatePointListener {
        void onUpdateStart();
        void onUpdatePoint(int i);
        void onUpdateEnd();
    }

    public AddPointView(Context context) {
        super(context);

        init();
    }

    public AddPointView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AddPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mMatrix = new Matrix();
        mInverseMatrix = new Matrix();

        mBitmapSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // With a 24dp size and a 4dp stroke the radius is 12 - 2 = 10dp, so the outer edge of the
        // stroke reaches 12dp, half the size.
        mPointRadius = mBitmapSize / 2.f - mStrokeWidth / 2.f;
        mFixedPointCenterRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        mFixedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFixedPointPaint.setColor(mFixedPointColor);
        mFixedPointPaint.setStyle(Paint.Style.STROKE);
        mFixedPointPaint.setStrokeWidth(mStrokeWidth);

        // Copies the anti-alias flag, color and stroke width; each derived paint then changes only
        // its style or color.
        mFixedPointCenterPaint = new Paint(mFixedPointPaint);
        mFixedPointCenterPaint.setStyle(Paint.Style.FILL);

        mElasticPointPaint = new Paint(mFixedPointPaint);
        mElasticPointPaint.setColor(mElasticPointColor);

        mSuperelasticPointPaint = new Paint(mFixedPointPaint);
        mSuperelasticPointPaint.setColor(mSuperelasticPointColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int swidth = MeasureSpec.getSize(widthMeasureSpec);
        int sheight = MeasureSpec.getSize(heightMeasureSpec);
        // Until setSize has given a positive size, the view measures by the default rules and the
        // matrix is left as it is.
        if (mWidth <= 0 || mHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float scale = 1.f;
        int owidth = 0;
        int oheight = 0;
        // Compares the aspect ratios by cross-multiplying instead of dividing. For a 1000x500
        // picture in 1080x1920: 1000*1920 is not less than 1080*500, so the width fits, scale is
        // 1.08 and the height is 500*1080/1000 = 540.
        if (mWidth * sheight < swidth * mHeight) {
            scale = (float) sheight / mHeight;
            // Integer division truncates, so the measured size can be up to one pixel short of the
            // exact scaled size.
            owidth = mWidth * sheight / mHeight;
            oheight = sheight;
        } else {
            scale = (float) swidth / mWidth;
            owidth = swidth;
            oheight = mHeight * swidth / mWidth;
        }
        setMeasuredDimension(owidth, oheight);
        // Resets the current matrix object in place; if updateMatrix installed an outside Matrix,
        // that object is the one changed.
        mMatrix.reset();
        mMatrix.preScale(scale, scale);
        mMatrix.invert(mInverseMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (DNPoint pt : mPoints) {
            // Uses a fresh array because mapPoints maps in place, which keeps the stored positions
            // in picture coordinates.
            float[] cpt = new float[]{pt.position.x, pt.position.y};
            mMatrix.mapPoints(cpt);
            switch (pt.type) {
                case FIXED:
                    canvas.drawCircle(cpt[0], cpt[1], mPointRadius, mFixedPointPaint);
                    canvas.drawCircle(cpt[0], cpt[1], mFixedPointCenterRadius, mFixedPointCenterPaint);
                    break;
                case ELASTIC:
                    canvas.drawCircle(cpt[0], cpt[1], mPointRadius, mElasticPointPaint);
                    break;
                case SUPERELASTIC:
                    canvas.drawCircle(cpt[0], cpt[1], mPointRadius, mSuperelasticPointPaint);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until setSize has given a width.
        if (mWidth == 0) {
            return false;
        }

        int action = event.getAction();
        // Only the first pointer is used.
        float[] pts = new float[]{event.getX(0), event.getY(0)};
        // Clamps the touch to the view bounds before mapping, so a dragged point stays on the
        // picture; x = -30 becomes 0.
        pts[0] = Math.max(Math.min(pts[0], getWidth()), 0);
        pts[1] = Math.max(Math.min(pts[1], getHeight()), 0);
        mInverseMatrix.mapPoints(pts);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                for (int i = 0; i < mPoints.size(); i++) {
                    PointF pt = mPoints.get(i).position;
                    float dx = pts[0] - pt.x;
                    float dy = pts[1] - pt.y;
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    // The 25 is measured in picture units, because pts is already mapped, so at
                    // scale 2 it spans 50 view pixels. The first point in list order within range
                    // is taken.
                    if (dist < 25) {
                        mCurrentPointIndex = i;
                        if (mUpdatePointListener != null)
                            mUpdatePointListener.onUpdateStart();
                        return true;
                    }
                }
                // On a miss the method returns false, so the view does not receive the rest of
                // that gesture.
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPointIndex == INVALID_INDEX) {
                    return false;
                }
                PointF pt = mPoints.get(mCurrentPointIndex).position;
                // Changes the PointF inside the list, so a list obtained from getPoints sees the
                // move at once.
                pt.set(pts[0], pts[1]);

                if (mUpdatePointListener != null && mCurrentPointIndex != INVALID_INDEX)
                    mUpdatePointListener.onUpdatePoint(mCurrentPointIndex);

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mUpdatePointListener != null && mCurrentPointIndex != INVALID_INDEX) {
                    mUpdatePointListener.onUpdateEnd();
                }
                // Cleared so that moves in a later gesture are ignored until a new ACTION_DOWN
                // hits a point.
                mCurrentPointIndex = INVALID_INDEX;
                break;
        }

        return true;
    }

    /**
     * Lowering the limit below the current count removes no points; it only blocks further adds.
     */
    public void setMaxPointCount(int newCount) {
        mMaxPointCount = newCount;
    }

    public boolean addPoint(DNPoint pt) {
        // When the list is full, the point is rejected, false is returned and the list is
        // unchanged.
        if (mPoints.size() < mMaxPointCount) {
            mPoints.add(pt);
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    public int getPointCount() {
        return mPoints.size();
    }

    public int undo() {
        // On an empty list nothing is removed and 0 is returned; otherwise the last added point is
        // removed and the remaining count is returned.
        if (mPoints.size() > 0) {
            mPoints.remove(mPoints.size() - 1);
            invalidate();
        }

        return mPoints.size();
    }

    // Use an externally computed matrix
    public void updateMatrix(Matrix matrix) {
        // Keeps the caller's Matrix by reference, so later changes made by the caller or by
        // onMeasure affect the same object.
        mMatrix = matrix;
        mMatrix.invert(mInverseMatrix);

        invalidate();
    }

    public ArrayList<DNPoint> getPoints() {
        // Returns the live list, not a copy, so changes to it show at the next draw.
        return mPoints;
    }

    public void setPoints(ArrayList<DNPoint> pt) {
        // Stores the given list itself, so later addPoint, undo and drags change the caller's
        // list.
        mPoints = pt;
        invalidate();
    }

    // Store width and height of corresponding drawview
    private int mWidth;
    private int mHeight;

    /**
     * Only stores the size. It takes effect at the next onMeasure, since no new layout is
     * requested here.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setUpdatePointListener(UpdatePointListener l) {
        mUpdatePointListener = l;
    }
}
