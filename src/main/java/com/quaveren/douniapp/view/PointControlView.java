/*
 * Stores a reference to a list of control points given through setCtrlPoints, adding no drawing,
 * measuring or touch handling of its own to View.
 */
package com.quaveren.douniapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PointControlView extends View {

    private ArrayList<AddPointView.DNPoint> mCtrlPts;

    public PointControlView(Context context) {
        this(context, null);
    }

    public PointControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setCtrlPoints(ArrayList<AddPointView.DNPoint> points) {
        mCtrlPts = points;
    }
}
