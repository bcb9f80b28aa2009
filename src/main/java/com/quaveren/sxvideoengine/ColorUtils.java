package com.quaveren.sxvideoengine;

import android.graphics.Color;

public class ColorUtils {

    /**
     * A colour written as #RRGGBBAA, returned as an ARGB int. For example, #FF000080 is red at
     * half alpha.
     */
    public static int parseRGBAColor(String text) {
        long rgba = Long.parseLong(text.substring(1), 16);
        return (int) ((rgba >>> 8) | ((rgba & 0xFF) << 24));
    }

    /**
     * Channels from 0 to 1.
     */
    public static int argb(float a, float r, float g, float b) {
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }
}
