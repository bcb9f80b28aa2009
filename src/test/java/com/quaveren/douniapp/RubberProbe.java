package com.quaveren.douniapp;

/**
 * Reads back the state that the rubber stand-in of stubs/native/douni keeps.
 */
final class RubberProbe {
    static {
        System.loadLibrary("Douni");
    }

    private RubberProbe() {
    }

    static native String describe(long rubber);
}
