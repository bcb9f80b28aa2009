/*
 * Renders a template to an MP4 file off the main thread and reports through SXRender's main-thread
 * callbacks. start spawns a thread that builds a muxer and a video encoder sized to the main
 * composition, adds an audio encoder when the audio file's duration can be read, then hands the
 * encoder surface and this object to the shared SXVideo render call. The native side calls back
 * through the SXVideoRenderUpdater methods: most are forwarded to the listener,
 * newFrameWillBeAvailable drains the video encoder, and renderFinish closes and releases the
 * encoders before posting the result.
 */
package com.quaveren.sxvideoengine;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;

public class SXTemplateRender extends SXRender implements Runnable, SXVideoRenderUpdater {

    private final SXTemplate mTemplate;
    private String mAudioPath;
    private String mOutputFile;

    private SXMediaMuxer mMuxer;
    private SXMediaVideoEncoder mVideoEncoder;
    private SXMediaAudioEncoder mAudioEncoder;

    public SXTemplateRender(SXTemplate template, String audioPath, String outputFile) {
        this.mTemplate = template;
        this.mAudioPath = audioPath;
        checkOutputFileName(outputFile);
    }

    private void checkOutputFileName(String outputFile) {
        // The check is case-insensitive, so output.MP4 passes; a bad name makes the constructor
        // throw before any thread starts.
        if (outputFile == null || !outputFile.toLowerCase().endsWith(".mp4")) {
            throw new IllegalArgumentException("output file must end with .mp4");
        }
        this.mOutputFile = outputFile;
    }

    @Override
    public void run() {
        try {
            mMuxer = new SXMediaMuxer(mOutputFile);
            mVideoEncoder = new SXMediaVideoEncoder(mMuxer, null,
                    mTemplate.mainCompWidth(), mTemplate.mainCompHeight());
            // Stays 0 when there is no audio or its duration cannot be read, and that value goes
            // to the native render call.
            long targetDuration = 0;
            // A null or empty path skips the audio encoder entirely.
            if (!TextUtils.isEmpty(mAudioPath)) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(mAudioPath);
                    targetDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mAudioEncoder = new SXMediaAudioEncoder(mMuxer, null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Reached on both paths, since the catch does not return.
                mediaMetadataRetriever.release();
            }
            mMuxer.prepare();

            // Passes this as the updater, so the callbacks below are invoked from the native
            // render.
            SXVideo.shared().nativeStartRender(mTemplate.getRenderContext(),
                    mVideoEncoder.getSurface(),
                    this, mAudioEncoder, mAudioPath, targetDuration,
                    mTemplate.mainCompWidth(), mTemplate.mainCompHeight());
        } catch (IOException e) {
            // A setup failure reaches the listener as a failed result, with no start callback
            // before it.
            e.printStackTrace();
            notifyUiResult(false);
        }
    }

    public void start() {
        // Each call spawns a new thread that executes run.
        new Thread(this, "render").start();
    }

    public void cancel() {
    }

    @Override
    public void renderStart() {
        notifyUiStart();
    }

    @Override
    public void newFrameWillBeAvailable() {
        if (mVideoEncoder != null) {
            // 视频帧要及时消耗掉，否则时间就不同步了
            mVideoEncoder.drain();
        }
    }

    @Override
    public void renderUpdate(float progress) {
        notifyUiProgress(progress);
    }

    @Override
    public void renderFinish(boolean success) {
        // 关闭 surface
        mVideoEncoder.signalEndOfInputStream();
        // Draining after the end-of-stream signal and before release collects what the encoder
        // still holds.
        mVideoEncoder.drain();
        mVideoEncoder.release();
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }
        // Posted after the encoders are released, so the listener hears of the result last.
        notifyUiResult(success);
    }

    @Override
    public void renderCancel() {
        notifyUiCancel();
    }

}
