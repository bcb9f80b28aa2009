/*
 * Stores a 200-float point buffer, its used length and a history list.
 */
package com.quaveren.douniapp.model;

import java.util.ArrayList;

public class DrawViewModel {
    public ArrayList<Integer> ptsHistory = new ArrayList<>();
    public float[] pts = new float[200];
    public int len;

}
