/*
 * Draws control points over content of size mWidth x mHeight and lets several fingers move them
 * while dragging or posing mode is on. Positions are kept in content coordinates: onMeasure fits
 * the view to the content's aspect ratio and makes mMatrix a uniform scale, onDraw maps points
 * forward through it, and getRealPos maps touches back through its inverse. A touch down grabs a
 * point and records it in mPointerMap, moves update mPointsCopy and the native side through
 * mRubber, and release either ends the native drag or, in posing mode, writes the position into
 * mPoints. setRubberId should be called before touches arrive, and setSize before layout, so the
 * matrix reflects the content.
 */
package com.quaveren.douniapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows control points over content of size mWidth x mHeight and lets touches move them while
 * dragging or posing mode is on. Positions are kept in content coordinates, and mMatrix maps them
 * onto the view.
 */
public class DragPointView extends View{
    private static final String TAG = "DragPointView";

    /**
     * 0xFFFFFFFF is -1 as an int, so it can never equal a list index; it is the default
     * mPointerMap returns for a pointer that grabbed nothing.
     */
    private final int INVALID_INDEX = 0xFFFFFFFF;

    /**
     * Content size from setSize; while either is zero or less, onMeasure measures like a plain
     * View and leaves the matrices alone.
     */
    private int mWidth;
    private int mHeight;

    // 最大的点的数量
    private int mMaxPointCount = 10;

    // 当前的点
    private ArrayList<AddPointView.DNPoint> mPoints = new ArrayList<AddPointView.DNPoint>();

    /**
     * This is the list that is drawn and hit-tested. Touches move its entries at once, while
     * mPoints changes only on release in posing mode.
     */
    private ArrayList<AddPointView.DNPoint> mPointsCopy = new ArrayList<AddPointView.DNPoint>();

    private int mCurrentPointIndex;
    private boolean mIsDragging;
    private boolean mIsPosing;

    private int mFixedPointColor = Color.parseColor("#F27D51");
    private int mElasticPointColor = Color.parseColor("#FDC765");
    private int mSuperelasticPointColor = Color.parseColor("#5EC9DB");

    /**
     * Maps content coordinates to view pixels, and mInverseMatrix is kept as its inverse; both are
     * rebuilt in onMeasure and in updateMatrix.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mInverseMatrix = new Matrix();

    private float mBitmapSize;
    private float mStrokeWidth;
    private float mPointRadius;
    private float mFixedPointCenterRadius;

    private Paint mFixedPointPaint;
    private Paint mFixedPointCenterPaint;
    private Paint mElasticPointPaint;
    private Paint mSuperelasticPointPaint;

    /**
     * Pointer id to index in mPointsCopy, holding only pointers that landed on a point.
     */
    private SparseIntArray mPointerMap = new SparseIntArray();

    /**
     * Handle passed as the first argument to every native call.
     */
    private long mRubber;

    public DragPointView(Context context) {
        super(context);
        init();
    }

    public DragPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragPointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBitmapSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());

        mStrokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        // Keeps the stroked ring inside the bitmap box: with 24dp and a 4dp stroke the radius is
        // 10dp, and half the stroke reaches out to 12dp.
        mPointRadius = mBitmapSize / 2 - mStrokeWidth / 2;

        mFixedPointCenterRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        mFixedPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFixedPointPaint.setColor(mFixedPointColor);
        mFixedPointPaint.setStyle(Paint.Style.STROKE);
        mFixedPointPaint.setStrokeWidth(mStrokeWidth);

        // Copies colour, stroke and anti-aliasing from the ring paint, then switches to FILL for
        // the solid centre dot.
        mFixedPointCenterPaint = new Paint(mFixedPointPaint);
        mFixedPointCenterPaint.setStyle(Paint.Style.FILL);

        mElasticPointPaint = new Paint(mFixedPointPaint);
        mElasticPointPaint.setColor(mElasticPointColor);

        mSuperelasticPointPaint = new Paint(mFixedPointPaint);
        mSuperelasticPointPaint.setColor(mSuperelasticPointColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (mWidth <= 0 || mHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int viewWidth, viewHeight;
            float scale;
            // Cross products compare aspect ratios without division. For content 1000x500 in
            // 600x800, 800000 >= 300000, so width limits: 600x300 with scale 0.6. The integer
            // divisions truncate.
            if (mWidth * height >= mHeight * width) {
                viewWidth = width;
                viewHeight = mHeight * width / mWidth;
                scale = (float)viewWidth / mWidth;
            } else {
                viewHeight = height;
                viewWidth = mWidth * height / mHeight;
                scale = (float)viewHeight / mHeight;
            }
            setMeasuredDimension(viewWidth, viewHeight);

            // 更新matrix
            mMatrix.reset();
            mMatrix.preScale(scale, scale);
            mMatrix.invert(mInverseMatrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn outside dragging or posing mode.
        if (mIsDragging || mIsPosing) {
            // One buffer is reused for every point, since mapPoints overwrites it in place.
            float pos[] = new float[2];

            for (AddPointView.DNPoint point : mPointsCopy) {
                pos[0] = point.position.x;
                pos[1] = point.position.y;

                mMatrix.mapPoints(pos);

                // FIXED gets a ring plus a centre dot; the other two types get a ring in their own
                // colour, and any other type draws nothing.
                switch (point.type) {
                    case FIXED:
                        canvas.drawCircle(pos[0], pos[1], mPointRadius, mFixedPointPaint);
                        canvas.drawCircle(pos[0], pos[1], mFixedPointCenterRadius, mFixedPointCenterPaint);
                        break;
                    case ELASTIC:
                        canvas.drawCircle(pos[0], pos[1], mPointRadius, mElasticPointPaint);
                        break;
                    case SUPERELASTIC:
                        canvas.drawCircle(pos[0], pos[1], mPointRadius, mSuperelasticPointPaint);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false on the down event means the rest of that gesture is not delivered here.
        if (!mIsDragging && !mIsPosing) {
            return false;
        }

        int action = event.getActionMasked();
        // The action index names the pointer that went down or up; its id stays stable across
        // events while its index may change.
        int actionIndex = event.getActionIndex();
        int id = event.getPointerId(actionIndex);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                float pos[] = getRealPos(event, actionIndex);

                // Grab the first point within 30 units of the touch
                for (int i = 0; i < mPointsCopy.size(); ++i) {
                    PointF point = mPointsCopy.get(i).position;

                    float dx = pos[0] - point.x;
                    float dy = pos[1] - point.y;
                    // The 30 is in content units, so on screen it scales with the matrix: at scale
                    // 0.6 it is 18 pixels. Only the first point in list order within range is
                    // taken.
                    if (Math.sqrt(dx * dx + dy * dy) < 30) {
                        mPointerMap.append(id, i);
                        // In posing mode the native side is not told about the grab; the new
                        // position is written to mPoints on release instead.
                        if (!mIsPosing) {
                            nStartDrag(mRubber, i);
                        }
                        break;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // Pointers that grabbed nothing get INVALID_INDEX and are ignored here.
                int index = mPointerMap.get(id, INVALID_INDEX);

                if (index != INVALID_INDEX) {
                    pos = getRealPos(event, actionIndex);

                    // Outside posing mode mPoints is not changed, so the copy below snaps the
                    // drawn point back to its mPoints position; in posing mode both lists end at
                    // the release position.
                    if (!mIsPosing) {
                        nEndDrag(mRubber, index);
                    } else {
                        mPoints.get(index).position.set(pos[0], pos[1]);
                    }

                    mPointsCopy.get(index).position.set(mPoints.get(index).position);
                    mPointerMap.delete(id);

                    invalidate();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries every active pointer, so each grabbed pointer is looked
                // up by id to find its current index in this event.
                for (int i = 0; i < mPointerMap.size(); ++i) {
                    int key = mPointerMap.keyAt(i);
                    int value = mPointerMap.valueAt(i);
                    int index_p = event.findPointerIndex(key);
                    pos = getRealPos(event, index_p);

                    // Every move sends each grabbed point's position to the native side, in
                    // posing mode too.
                    nativeUpdatePoint(mRubber, value, pos[0], pos[1]);
                    mPointsCopy.get(value).position.set(pos[0], pos[1]);
                }

                // Redraws on every move, even when no pointer holds a point.
                invalidate();
                break;

            default:
                break;
        }

        return true;
    }

    // Maps a touch position from view coordinates back to content coordinates
    private float[] getRealPos(MotionEvent event, int index_p) {
        float[] realPos = new float[] { event.getX(index_p), event.getY(index_p) };

        mInverseMatrix.mapPoints(realPos);

        return realPos;
    }

    /**
     * Does not trim points already held when lowered.
     */
    public void setMaxPointCount(int maxPointCount) {
        mMaxPointCount = maxPointCount;
    }

    /**
     * The returned count lets callers detect a full list: when the limit is reached the point is
     * dropped and the size is unchanged. Only mPoints is changed.
     */
    public int addPoint(final AddPointView.DNPoint point) {
        if (mPoints.size() < mMaxPointCount) {
            mPoints.add(point);
            invalidate();
        }

        return mPoints.size();
    }

    public int getPointCount() {
        return mPoints.size();
    }

    /**
     * Removes the most recently added point; on an empty list nothing happens and 0 is returned.
     */
    public int undo() {
        if (mPoints.size() > 0) {
            mPoints.remove(mPoints.size() - 1);
            invalidate();
        }

        return mPoints.size();
    }

    public void updateMatrix(Matrix matrix) {
        // The caller's matrix object itself is stored, so later changes to it, or a reset in
        // onMeasure, affect both sides.
        mMatrix = matrix;

        mMatrix.invert(mInverseMatrix);
        invalidate();
    }

    /**
     * Returns the live list, so a caller's edits change this view's points directly.
     */
    public ArrayList<AddPointView.DNPoint> getPoints() {
        return mPoints;
    }

    public void setPoints(ArrayList<AddPointView.DNPoint> points) {
        if (points == null) {
            return;
        }

        // Both lists get their own copies through the DNPoint copy constructor, so touches move
        // mPointsCopy's points without touching mPoints until release. A null argument leaves both
        // lists as they were.
        mPointsCopy = new ArrayList<AddPointView.DNPoint>(points.size());
        mPoints = new ArrayList<AddPointView.DNPoint>(points.size());

        for (AddPointView.DNPoint point : points) {
            mPointsCopy.add(new AddPointView.DNPoint(point));
            mPoints.add(new AddPointView.DNPoint(point));
        }

        invalidate();
    }

    public void setSize(int width, int height) {
        // Requests layout only on a real change, which makes onMeasure rebuild the matrices.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            requestLayout();
        }
    }

    public void setRubberId(long addr) {
        mRubber = addr;
    }

    /**
     * Posing and dragging are independent flags: either one turns on drawing and touch, and when
     * both are set the posing branches win in onTouchEvent.
     */
    public void startPosing() {

        if (!mIsPosing) {
            mIsPosing = true;
            invalidate();
        }
    }

    public void endPosing() {
        if (mIsPosing) {
            mIsPosing = false;
            invalidate();
        }
    }

    public void startDragging() {
        if (!mIsDragging) {
            mIsDragging = true;
            invalidate();
        }
    }

    public void endDragging() {
        if (mIsDragging) {
            mIsDragging = false;
            invalidate();
        }
    }


    private native void nStartDrag(long ptr, int index);

    private native void nEndDrag(long ptr, int index);

    private native void nativeUpdatePoint(long ptr, int index, float x, float y);

    static {
        System.loadLibrary("Douni");
    }
}
