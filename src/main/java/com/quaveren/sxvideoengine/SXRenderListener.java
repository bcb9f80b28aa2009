/*
 * Main-thread callbacks for a render's start, percent progress, result and cancel.
 */
package com.quaveren.sxvideoengine;

public interface SXRenderListener {
    void onStart();
    void onUpdate(int progress);
    void onFinish(boolean success);
    void onCancel();
}
