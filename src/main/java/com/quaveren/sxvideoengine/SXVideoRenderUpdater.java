package com.quaveren.sxvideoengine;

/**
 * The engine's nativeStartRender calls these while it renders a template to a video.
 */
public interface SXVideoRenderUpdater {
    void renderStart();
    void newFrameWillBeAvailable();
    void renderUpdate(float progress);
    void renderFinish(boolean success);
    void renderCancel();
}
