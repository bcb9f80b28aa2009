package com.quaveren.sxvideoengine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 video encoded from an input surface, which the engine renders its frames to.
 */
public class SXMediaVideoEncoder extends SXMediaEncoder {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;

    private final int mWidth;
    private final int mHeight;
    private Surface mSurface;

    public SXMediaVideoEncoder(SXMediaMuxer muxer, Object listener, int width, int height) {
        super(muxer);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // About 0.25 bits a pixel a frame
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * FRAME_RATE / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mSurface = mCodec.createInputSurface();
        mCodec.start();
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void signalEndOfInputStream() {
        mEndOfStream = true;
        mCodec.signalEndOfInputStream();
    }

    @Override
    public void release() {
        super.release();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
