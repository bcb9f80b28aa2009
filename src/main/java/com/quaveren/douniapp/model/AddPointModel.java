/*
 * Holds a picture path together with its clip path, draw points and control points; setting a new
 * picture path discards the control points.
 */
package com.quaveren.douniapp.model;

import android.graphics.Path;

import com.quaveren.douniapp.view.AddPointView;

import java.util.ArrayList;

public class AddPointModel {

    private String picPath;
    /**
     * Marked transient, so default Java serialization skips it.
     */
    public transient Path clipPath;
    public float[] drawPts;
    public ArrayList<AddPointView.DNPoint> ctrlPts;

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
        ctrlPts = null;
    }
}
