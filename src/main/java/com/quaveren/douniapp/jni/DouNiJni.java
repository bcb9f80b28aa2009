/*
 * Declares the native entry points of the library loaded in the static block; each method takes a
 * native handle as a long, and initDNParams returns one.
 */
package com.quaveren.douniapp.jni;

public class DouNiJni {

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method here can run.
        System.loadLibrary("Douni");
    }

    public static native long initDNParams(long ptr_p, String extra, float[] data, float[] bg);

    public static native void setBackground(long ptr_p, String extra);

    public static native void startPosing(long ptr_p);

    public static native void endPosing(long ptr_p);

    public static native void setAnimationData(long ptr_p, long seq_p, String anim_p);

}
